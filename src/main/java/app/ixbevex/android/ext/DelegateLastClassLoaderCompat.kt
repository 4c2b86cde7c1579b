/*
 * Returns a class loader that searches its own dex path before its parent: the platform
 * DelegateLastClassLoader when SDK_INT is 37 or higher, otherwise DelegateLastPathClassLoader.
 */
package app.ixbevex.android.ext

import android.os.Build
import dalvik.system.DelegateLastClassLoader

fun DelegateLastClassLoaderCompat(
    dexPath: String,
    librarySearchPath: String?,
    parent: ClassLoader
): ClassLoader = if (Build.VERSION.SDK_INT >= 37) {
    DelegateLastClassLoader(dexPath, librarySearchPath, parent)
} else {
    DelegateLastPathClassLoader(dexPath, librarySearchPath, parent)
}
