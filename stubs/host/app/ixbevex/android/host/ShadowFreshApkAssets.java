// Stand-in for the framework's APK loading, which reads the file afresh: a Robolectric shadow (host stand-in).
package app.ixbevex.android.host;

import java.io.IOException;
import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.res.android.ApkAssetsCache;
import org.robolectric.shadows.ShadowArscApkAssets9;

/**
 * Robolectric keeps every loaded APK by path for good, so a file replaced at the same path (a staged
 * download, an updated extension) would still parse as the first one. Only system (framework) loads
 * stay cached; the others are forgotten before loading, as on a device.
 */
@Implements(className = "android.content.res.ApkAssets", isInAndroidSdk = false)
public class ShadowFreshApkAssets extends ShadowArscApkAssets9 {
    /**
     * Only the API 30 and later signature is replaced; on older levels the parent shadow's
     * loading, cache included, runs unchanged.
     */
    @Implementation(minSdk = 30)
    protected static long nativeLoad(int format, String path, int flags, @ClassName("android.content.res.loader.AssetsProvider") Object assetsProvider) throws IOException {
        if ((flags & 1) == 0) ApkAssetsCache.put(path, false, 0, -1); // 1: PROPERTY_SYSTEM
        return ShadowArscApkAssets9.nativeLoad(format, path, flags, assetsProvider);
    }
}
