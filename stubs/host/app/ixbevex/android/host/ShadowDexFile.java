// Stand-in for ART's class definition, which a JVM lacks: a Robolectric shadow (host stand-in).
package app.ixbevex.android.host;

import dalvik.system.DexFile;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Replaces only ART's native DexFile.defineClassNative: the named class is defined from the
 * .class entry of the same APK into the loader the framework passes, null when the APK lacks it.
 */
@Implements(value = DexFile.class, isInAndroidSdk = false)
public class ShadowDexFile {
    @Implementation
    protected static Class<?> defineClassNative(String name, ClassLoader loader, Object cookie, DexFile dexFile)
            throws Exception {
        // The cookie is ignored: the class is looked up by the DexFile's path alone, whereas ART
        // searches the dex files the cookie refers to.
        String binary = name.replace('/', '.');
        try (ZipFile apk = new ZipFile(dexFile.getName())) {
            ZipEntry entry = apk.getEntry(binary.replace('.', '/') + ".class");
            if (entry == null) return null;
            byte[] bytes;
            try (InputStream in = apk.getInputStream(entry)) {
                bytes = in.readAllBytes();
            }
            Method define = ClassLoader.class.getDeclaredMethod(
                    "defineClass", String.class, byte[].class, int.class, int.class);
            define.setAccessible(true);
            return (Class<?>) define.invoke(loader, binary, bytes, 0, bytes.length);
        }
    }
}
