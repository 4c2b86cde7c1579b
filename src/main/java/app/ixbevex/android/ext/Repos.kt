/*
 * Fetches an extension repository's metadata and index over HTTPS and turns each index entry into
 * a RepoExtension. A caller normalizes a URL with baseOf, passes the result to fetchRepo, and then
 * passes the returned Repo to fetchIndex. Both build request URLs by appending file names to that
 * base, so the base must end in '/'. fetchIndex reads either an object-shaped index (parseV2) or
 * an array-shaped one (parseLegacy), and falls back to index.min.json only when index.json is not
 * served.
 */
package app.ixbevex.android.ext

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.longOrNull
import okhttp3.OkHttpClient
import okhttp3.Request

/** The package prefix of anime (animeextension) bundles. */
const val ANIME_PREFIX = "eu.kanade.tachiyomi.animeextension."

object Repos {
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Normalize a repo URL to its bundle directory: `…/repo/` is returned as-is; a full
     * `…/repo/index.json` (or `.min.json`) style URL trims back to `…/repo/`, so both an index
     * URL and the bare repo root work.
     */
    fun baseOf(url: String): String {
        val u = url.trim().substringBefore('#').substringBefore('?')
        require(u.startsWith("https://")) { "Repository URLs must start with https://" }
        return if (u.endsWith("/")) u else u.substringBeforeLast('/') + "/"
    }

    /**
     * Returns null on any non-2xx status so that callers can fall back or use defaults. Network
     * failures from execute still throw, and use closes the response in every case.
     */
    private fun get(client: OkHttpClient, url: String): String? =
        client.newCall(Request.Builder().url(url).build()).execute()
            .use { if (it.isSuccessful) it.body.string() else null }

    fun fetchRepo(client: OkHttpClient, base: String): Repo {
        val doc = get(client, base + "repo.json")
            ?.let { json.parseToJsonElement(it).jsonObject["meta"]?.jsonObject }
        val name = doc?.get("name")?.jsonPrimitive?.content
            ?: base.removePrefix("https://").substringBefore('/')
        val key = doc?.get("signingKeyFingerprint")?.jsonPrimitive?.content
        return Repo(baseUrl = base, name = name, signingKey = key)
    }

    fun fetchIndex(client: OkHttpClient, repo: Repo): List<RepoExtension> {
        val base = repo.baseUrl
        get(client, base + "index.json")?.let { body ->
            val el = json.parseToJsonElement(body)
            if (el is JsonArray) { // legacy array format
                return el.map { parseLegacy(it.jsonObject, base) }
            }
            // An object index without extensionList.extensions yields an empty list, and
            // index.min.json is not tried.
            val list = el.jsonObject["extensionList"]?.jsonObject
                ?.get("extensions")?.jsonArray ?: JsonArray(emptyList())
            return list.map { parseV2(it.jsonObject, base) }
        }
        // Reached only when index.json returned no successful body. If this request also fails, an
        // IllegalStateException is thrown.
        val min = get(client, base + "index.min.json")
            ?: error("No index found in $base")
        return json.parseToJsonElement(min).jsonArray.map { parseLegacy(it.jsonObject, base) }
    }

    private fun str(o: JsonObject, k: String): String? = o[k]?.jsonPrimitive?.content

    /** Language segment of a package name: the first segment after the extension prefix. */
    private fun langOf(pkg: String): String = pkg
        .removePrefix("eu.kanade.tachiyomi.extension.")
        .removePrefix(ANIME_PREFIX)
        .substringBefore('.')

    private fun parseV2(o: JsonObject, base: String): RepoExtension {
        // A missing packageName, resources or apkUrl, or a source without an id, throws a
        // NullPointerException and aborts the whole index.
        val pkg = str(o, "packageName")!!
        val resources = o["resources"]!!.jsonObject
        val sources = (o["sources"]?.jsonArray ?: JsonArray(emptyList())).map { s ->
            val so = s.jsonObject
            RepoSource(
                id = so["id"]!!.jsonPrimitive.content.toLong(),
                name = str(so, "name") ?: "",
                lang = str(so, "language") ?: "",
                homeUrl = str(so, "homeUrl"),
            )
        }
        // versionCode accepts either a JSON number or a numeric string. An absent extensionLib
        // gives a lib of 0.0.
        return RepoExtension(
            pkg = pkg,
            name = str(o, "name") ?: pkg,
            lang = langOf(pkg),
            versionCode = o["versionCode"]!!.jsonPrimitive.let { it.longOrNull ?: it.content.toLong() },
            versionName = str(o, "versionName") ?: "",
            lib = (str(o, "extensionLib") ?: "0").toDouble(),
            nsfw = str(o, "contentWarning") == "CONTENT_WARNING_NSFW",
            apkUrl = str(resources, "apkUrl")!!,
            iconUrl = str(resources, "iconUrl") ?: "",
            sources = sources,
            repo = base,
        )
    }

    private fun parseLegacy(o: JsonObject, base: String): RepoExtension {
        val pkg = str(o, "pkg")!!
        val version = str(o, "version") ?: ""
        val sources = (o["sources"]?.jsonArray ?: JsonArray(emptyList())).map { s ->
            val so = s.jsonObject
            RepoSource(
                id = so["id"]!!.jsonPrimitive.content.toLong(),
                name = str(so, "name") ?: "",
                lang = str(so, "lang") ?: "",
                homeUrl = str(so, "baseUrl"),
            )
        }
        // The name loses its "Tachiyomi: " or "Aniyomi: " prefix, and lang prefers the entry's own
        // field over the package name. lib is the version without its last segment, so "1.4.12"
        // gives 1.4 and an unparsable value gives 0.0. nsfw is true only when the flag equals 1.
        return RepoExtension(
            pkg = pkg,
            name = (str(o, "name") ?: pkg).removePrefix("Tachiyomi: ").removePrefix("Aniyomi: "),
            lang = str(o, "lang") ?: langOf(pkg),
            versionCode = o["code"]!!.jsonPrimitive.long,
            versionName = version,
            lib = version.substringBeforeLast('.').toDoubleOrNull() ?: 0.0,
            nsfw = o["nsfw"]?.jsonPrimitive?.int == 1,
            apkUrl = base + "apk/" + str(o, "apk"),
            iconUrl = base + "icon/" + pkg + ".png",
            sources = sources,
            repo = base,
        )
    }
}
