package app.ixbevex.android.ext

import android.app.Application
import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.util.Log

import eu.kanade.tachiyomi.animesource.AnimeSource
import eu.kanade.tachiyomi.animesource.AnimeSourceFactory
import eu.kanade.tachiyomi.network.NetworkHelper
import eu.kanade.tachiyomi.source.Source
import eu.kanade.tachiyomi.source.SourceFactory

import java.io.File
import java.io.FileOutputStream
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap

import kotlin.math.roundToInt

import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

import okhttp3.Request

import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get

/**
 * Extension runtime: repositories, install, and loading of extension APK classes.
 * Supported library versions and the signature pinning are checked before any class
 * from the APK is loaded.
 */
class ExtensionManager(private val app: Application) {
    private val json = Json { ignoreUnknownKeys = true }
    /**
     * This holds two JSON lists, "repos" and "installed".
     */
    private val prefs = app.getSharedPreferences("ixbevex_extensions", Context.MODE_PRIVATE)
    private val dir = File(app.filesDir, "exts").apply { mkdirs() }

    /**
     * This map is keyed by package name and holds only extensions that loaded successfully.
     */
    private val installed = ConcurrentHashMap<String, Installed>()
    /**
     * An empty list means nothing has been fetched yet or a repo was added, so install refreshes
     * it.
     */
    @Volatile var available: List<RepoExtension> = emptyList()
        private set

    private val client get() = Injekt.get<NetworkHelper>().client

    /** Sources of all loaded extensions, by id. */
    val sources: Map<Long, Source> get() =
        installed.values.flatMap { it.sources }.associateBy { it.id }

    val animeSources: Map<Long, AnimeSource> get() =
        installed.values.flatMap { it.animeSources }.associateBy { it.id }

    fun installedList(): List<Installed> = installed.values.sortedBy { it.name.lowercase() }

    // ---- repositories ----

    fun repos(): List<Repo> =
        prefs.getString("repos", null)?.let { json.decodeFromString(ListSerializer(Repo.serializer()), it) }
            ?: emptyList()

    private fun saveRepos(list: List<Repo>) {
        prefs.edit().putString("repos", json.encodeToString(ListSerializer(Repo.serializer()), list)).apply()
    }

    /** Add a repository by its URL; validates it has an index. */
    fun addRepo(url: String): Repo {
        val base = Repos.baseOf(url)
        val repo = Repos.fetchRepo(client, base)
        // Validate the index up front so a dead repo fails here, not silently later.
        Repos.fetchIndex(client, repo)
        // An entry with the same base is replaced and the new one goes last. Clearing available
        // makes the next install refetch.
        saveRepos(repos().filterNot { it.baseUrl == base } + repo)
        available = emptyList()
        return repo
    }

    fun removeRepo(url: String) {
        val base = Repos.baseOf(url)
        saveRepos(repos().filterNot { it.baseUrl == base })
        // Only cached entries are filtered here, so no network call is made.
        available = available.filterNot { it.repo == base }
    }

    /** Refresh the merged available list from every repository; unreachable repos are skipped. */
    fun refreshAvailable(): List<RepoExtension> {
        // A repo whose index fails contributes nothing rather than aborting the refresh.
        available = repos().flatMap { repo ->
            runCatching { Repos.fetchIndex(client, repo) }.getOrElse { emptyList() }
        }
        return available
    }

    // ---- install records & loading ----

    @Serializable
    private data class Record(
        val pkg: String,
        val repo: String,
        /** Signing fingerprint the extension was installed under; updates must match it. */
        val fingerprint: String,
        val icon: String? = null, // icon URL from the repository index
    )

    /**
     * Duplicate package entries collapse, and the last one wins.
     */
    private fun records(): Map<String, Record> =
        prefs.getString("installed", null)
            ?.let { json.decodeFromString(ListSerializer(Record.serializer()), it) }
            ?.associateBy { it.pkg }
            ?: emptyMap()

    private fun saveRecords(map: Map<String, Record>) {
        prefs.edit().putString(
            "installed",
            json.encodeToString(ListSerializer(Record.serializer()), map.values.toList()),
        ).apply()
    }

    /** Load (and verify) every installed APK. Failures are per-extension, never fatal. */
    fun loadAll() {
        val recs = records()
        // Files without a matching record are removed. One failing extension does not stop the
        // rest.
        dir.listFiles { f -> f.name.endsWith(".ext") }?.forEach { file ->
            val rec = recs[file.name.removeSuffix(".ext")] ?: run {
                file.delete() // orphaned bytes with no record
                return@forEach
            }
            runCatching { load(file, rec) }.onFailure {
                Log.w("IxbeVex", "extension ${rec.pkg} failed to load", it)
            }
        }
    }

    /** Install or update one extension from the available list. Returns the loaded extension. */
    fun install(pkg: String): Installed {
        // The cached list is used when present. An empty list forces a fetch. The highest build is
        // installed, the one listExtensions offers.
        val ext = available.ifEmpty { refreshAvailable() }.filter { it.pkg == pkg }.maxByOrNull { it.versionCode }
            ?: error("$pkg is not in any of your repositories")
        val repo = repos().firstOrNull { it.baseUrl == ext.repo } ?: error("Repository removed")
        // The staged download is deleted in the finally block whether or not verification passes.
        val staged = File(app.cacheDir, "$pkg.apk")
        client.newCall(Request.Builder().url(ext.apkUrl).build()).execute().use { resp ->
            if (!resp.isSuccessful) error("Download failed: HTTP ${resp.code}")
            FileOutputStream(staged).use { out -> resp.body!!.byteStream().copyTo(out) }
        }
        try {
            val info = archiveInfo(staged) ?: error("Not a valid extension APK")
            check(info.packageName == pkg) { "Package name mismatch" }
            val fps = fingerprints(info)
            check(fps.isNotEmpty()) { "The extension is not signed" }
            // When the repo pins the signing key, the archive must match it (fresh
            // installs are protected too); repos without an index-level key fall back
            // to first-seen pinning against this extension's existing record.
            val existing = records()[pkg]
            val repoKey = repo.signingKey
            // With a repo key, only that key counts. Without one, a fresh install passes, and an
            // update must carry the recorded fingerprint.
            val unsigned = if (repoKey != null) repoKey !in fps
                else existing != null && existing.fingerprint !in fps
            check(!unsigned) { "The extension's signature does not match its repository" }
            // This applies even when the repo key matched, so an update must satisfy both the repo
            // key and the original record.
            existing?.let { check(it.fingerprint in fps) { "The update is signed by a different key" } }

            val dest = File(dir, "$pkg.ext")
            // The previous copy is set aside until the new one loads, so a failed update keeps it.
            val previous = File(dir, "$pkg.previous")
            // Own any previous copy first: a read-only file — even our own leftover from
            // a reinstall — cannot be replaced.
            if (dest.exists()) {
                dest.setWritable(true)
                dest.renameTo(previous)
            }
            staged.copyTo(dest)
            dest.setReadOnly() // ClassLoader refuses writable dex; also blocks tampering
            // Only the last fingerprint is kept. Later loads and updates require it among the
            // archive's fingerprints. A blank icon URL is stored as null.
            val rec = Record(pkg, repo.baseUrl, fps.last(), ext.iconUrl.ifEmpty { null })
            val loaded = try {
                load(dest, rec)
            } catch (t: Throwable) {
                // An update that fails to load puts the previous copy back under its record.
                if (previous.exists()) {
                    dest.setWritable(true)
                    dest.delete()
                    previous.renameTo(dest)
                }
                throw t
            }
            previous.delete()
            // The record is written only after a successful load. A fresh install that fails to
            // load leaves a file with no record, which loadAll deletes.
            saveRecords(records() + (pkg to rec))
            return loaded
        } finally {
            staged.delete()
        }
    }

    fun uninstall(pkg: String) {
        // Removing the entry first stops its sources being returned before the file goes away.
        installed.remove(pkg)
        val file = File(dir, "$pkg.ext")
        // The file is unlocked before deletion, as in install.
        file.setWritable(true)
        file.delete()
        saveRecords(records() - pkg)
    }

    // ---- class loading ----

    private fun load(file: File, rec: Record): Installed {
        // The class loader refuses writable dex files; lock down any copy left writable.
        if (file.canWrite()) file.setReadOnly()
        val info = archiveInfo(file) ?: error("Unreadable extension")
        // The fingerprint is checked before any class from the file is loaded, so a file replaced
        // on disk is refused.
        check(rec.fingerprint in fingerprints(info)) { "Signature changed on disk" }

        val appInfo = info.applicationInfo ?: error("No application info")
        val meta = appInfo.metaData ?: error("Not an extension")
        val features = info.reqFeatures?.map { it.name }.orEmpty()
        // The anime feature is tested first, so an archive declaring both loads as anime.
        if ("tachiyomi.animeextension" in features) return loadAnime(info, meta, file, rec)
        check("tachiyomi.extension" in features) { "Not a Tachiyomi extension" }

        val libVersion = meta.getFloat("tachiyomix.extensionLib", 0f).takeIf { it > 0 }?.toDouble()
            ?: info.versionName!!.substringBeforeLast('.').toDouble()
        // The float meta value is not exact, so it is rounded to one decimal before comparing. For
        // example, 1.4f widens to 1.39999997…, times 10 rounds to 14, giving 1.4. A versionName of
        // "1.4.12" falls back to "1.4".
        val rounded = (libVersion * 10).roundToInt() / 10.0
        check(rounded in SUPPORTED_LIB_VERSIONS) {
            "Extension lib $rounded is not supported (needs ${SUPPORTED_LIB_VERSIONS.joinToString()})"
        }

        val classLoader = DelegateLastClassLoaderCompat(file.absolutePath, null, app.classLoader)
        val classNames = meta.getString("tachiyomi.extension.class")!!
            .split(";").map(String::trim).filter(String::isNotEmpty)
        val sources = classNames.flatMap { name ->
            val fqn = if (name.startsWith(".")) info.packageName + name else name
            // The class is not initialized here, only when the constructor runs.
            val instance = Class.forName(fqn, false, classLoader)
                .getDeclaredConstructor().newInstance()
            when (instance) {
                is Source -> listOf(instance)
                is SourceFactory -> instance.createSources()
                else -> error("Unknown source class $fqn")
            }
        }
        // The default -1 marks the key as absent. When present, only value 2 counts as NSFW.
        // Otherwise the older nsfw flag is read, where 1 means NSFW.
        val nsfw = meta.getInt("tachiyomix.contentWarning", -1)
            .let { if (it >= 0) it == 2 else meta.getInt("tachiyomi.extension.nsfw", 0) == 1 }
        val name = meta.getString("tachiyomix.name")
            ?: appInfo.loadLabel(app.packageManager).toString().removePrefix("Tachiyomi: ")

        val loaded = Installed(
            pkg = info.packageName,
            name = name,
            versionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode else info.versionCode.toLong(),
            versionName = info.versionName!!,
            nsfw = nsfw,
            sources = sources,
            repo = rec.repo,
            icon = rec.icon,
        )
        installed[loaded.pkg] = loaded
        return loaded
    }

    /**
     * Loader for anime extensions: `aniyomix.*` meta, anime sources. Torrent sources
     * are refused with a per-extension failure.
     */
    private fun loadAnime(info: PackageInfo, meta: Bundle, file: File, rec: Record): Installed {
        // A missing or zero int falls back to the versionName without its last part, so "14.3"
        // gives 14.0. A name that does not parse gives null, which fails the check below.
        val libVersion = meta.getInt("aniyomix.extensionLib").takeIf { it != 0 }?.toDouble()
            ?: info.versionName!!.substringBeforeLast('.').toDoubleOrNull()
        // A null version never matches, so the extension is refused.
        check(libVersion in SUPPORTED_ANIME_LIB_VERSIONS) {
            "Anime extension lib $libVersion is not supported " +
                "(needs ${SUPPORTED_ANIME_LIB_VERSIONS.joinToString()})"
        }
        val torrent = meta.getBoolean("aniyomix.torrent") ||
            meta.getInt("tachiyomi.animeextension.torrent") == 1
        check(!torrent) { "Torrent sources are not supported" }

        val classLoader = DelegateLastClassLoaderCompat(file.absolutePath, null, app.classLoader)
        val classNames = meta.getString("tachiyomi.animeextension.class")!!
            .split(";").map(String::trim).filter(String::isNotEmpty)
        val animeSources = classNames.flatMap { name ->
            val fqn = if (name.startsWith(".")) info.packageName + name else name
            val instance = Class.forName(fqn, false, classLoader)
                .getDeclaredConstructor().newInstance()
            when (instance) {
                is AnimeSource -> listOf(instance)
                is AnimeSourceFactory -> instance.createSources()
                else -> error("Unknown anime source class $fqn")
            }
        }
        val nsfw = meta.getInt("aniyomix.contentWarning") == 2 ||
            meta.getInt("tachiyomi.animeextension.nsfw") == 1
        val appInfo = info.applicationInfo!!
        val name = meta.getString("aniyomix.name")
            ?: appInfo.loadLabel(app.packageManager).toString().removePrefix("Aniyomi: ")
        val loaded = Installed(
            pkg = info.packageName,
            name = name,
            versionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode else info.versionCode.toLong(),
            versionName = info.versionName!!,
            nsfw = nsfw,
            sources = emptyList(),
            repo = rec.repo,
            icon = rec.icon,
            animeSources = animeSources,
        )
        installed[loaded.pkg] = loaded
        return loaded
    }

    private fun archiveInfo(file: File): PackageInfo? {
        // GET_META_DATA fills metaData, and GET_CONFIGURATIONS fills reqFeatures. The signature
        // flag depends on the API level.
        val flags = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            PackageManager.GET_SIGNING_CERTIFICATES else @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES) or
            PackageManager.GET_META_DATA or PackageManager.GET_CONFIGURATIONS
        val info = app.packageManager.getPackageArchiveInfo(file.absolutePath, flags) ?: return null
        // Point the archive's ApplicationInfo at the file so its label and resources resolve.
        info.applicationInfo?.apply {
            sourceDir = file.absolutePath
            publicSourceDir = file.absolutePath
        }
        return info
    }

    private fun fingerprints(info: PackageInfo): List<String> {
        val certs = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val signing = info.signingInfo ?: return emptyList()
            // A single signer reports its rotation history, so an archive signed with a rotated
            // key still lists the older fingerprint. Multiple signers have no history.
            if (signing.hasMultipleSigners()) signing.apkContentsSigners
            else signing.signingCertificateHistory
        } else {
            @Suppress("DEPRECATION") info.signatures
        } ?: return emptyList()
        return certs.map {
            // Each fingerprint is the lowercase hex of SHA-256 over the encoded certificate, 64
            // characters.
            MessageDigest.getInstance("SHA-256").digest(it.toByteArray())
                .joinToString("") { b -> "%02x".format(b) }
        }
    }

    class Installed(
        val pkg: String,
        val name: String,
        val versionCode: Long,
        val versionName: String,
        val nsfw: Boolean,
        val sources: List<Source>,
        val repo: String,
        val icon: String?,
        /** Anime sources — empty for manga extensions. */
        val animeSources: List<AnimeSource> = emptyList(),
    ) {
        /**
         * An anime extension that creates no sources reports false.
         */
        val isAnime: Boolean get() = animeSources.isNotEmpty()
    }

    companion object {
        /**
         * Versions are compared after rounding to one decimal.
         */
        val SUPPORTED_LIB_VERSIONS = listOf(1.4, 1.6)
        val SUPPORTED_ANIME_LIB_VERSIONS = listOf(14.0, 16.0, 17.0)
    }
}
