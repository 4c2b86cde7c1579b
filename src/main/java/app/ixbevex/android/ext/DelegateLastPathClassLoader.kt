/*
 * Extends PathClassLoader but reverses its parent-first lookup, so classes and resources from its
 * own dex path win over the parent's, with only the boot loader consulted before them.
 */
package app.ixbevex.android.ext

import dalvik.system.PathClassLoader
import java.net.URL
import java.util.Collections
import java.util.Enumeration

internal class DelegateLastPathClassLoader(
    dexPath: String,
    librarySearchPath: String?,
    parent: ClassLoader
) : PathClassLoader(dexPath, librarySearchPath, parent) {
    /**
     * May be null, in which case each boot-loader step below is skipped.
     */
    private val bootClassLoader: ClassLoader? = Any::class.java.classLoader

    // Lookup order: already loaded, boot class loader, own dex path, then parent.
    override fun loadClass(name: String, resolve: Boolean): Class<*> {
        findLoadedClass(name)?.let { return it }
        bootClassLoader?.let {
            try {
                // Trying boot first means dex-path classes can never shadow the types the boot
                // loader provides.
                return it.loadClass(name)
            } catch (_: ClassNotFoundException) {
            }
        }
        return try {
            findClass(name)
        } catch (e: ClassNotFoundException) {
            try {
                parent.loadClass(name)
            } catch (_: ClassNotFoundException) {
                // Rethrows the own-path failure, not the parent's, when neither loader finds the
                // class.
                throw e
            }
        }
    }

    override fun getResource(name: String): URL? {
        bootClassLoader?.getResource(name)?.let { return it }
        return findResource(name) ?: parent?.getResource(name)
    }

    override fun getResources(name: String): Enumeration<URL> {
        val resources = mutableListOf<URL>()
        // Concatenated in order boot, own path, parent, and duplicates across loaders are kept.
        bootClassLoader?.getResources(name)?.let { resources.addAll(it.toList()) }
        findResources(name)?.let { resources.addAll(it.toList()) }
        parent?.getResources(name)?.let { resources.addAll(it.toList()) }
        return Collections.enumeration(resources)
    }
}
