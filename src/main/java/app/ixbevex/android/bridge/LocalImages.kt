/*
 * Answers the WebView's image requests by routing on the first path segment to a fetcher that
 * returns an OkHttp Response, or null when the route or entity is unknown. serve turns a
 * successful Response into a streamed WebResourceResponse with CORS and a one-day private cache
 * header. It turns null into a 404 and any other outcome into a plain-text error. Covers and pages
 * are looked up in the store and in the bridge's loaded page lists. Fetches go through the
 * matching source's client when one exists, otherwise through the app-wide client.
 */
package app.ixbevex.android.bridge

import android.net.Uri
import android.webkit.WebResourceResponse

import eu.kanade.tachiyomi.animesource.online.AnimeHttpSource
import eu.kanade.tachiyomi.network.GET
import eu.kanade.tachiyomi.network.NetworkHelper
import eu.kanade.tachiyomi.source.online.HttpSource

import java.io.IOException
import java.io.InputStream

import kotlinx.coroutines.runBlocking

import okhttp3.Response

import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get

/**
 * Serves images to the WebView: library covers, reader pages, extension icons
 * and remote images, fetched through the owning source's client where there
 * is one.
 */
internal class LocalImages(
    private val bridge: Bridge,
    private val store: MangaStore,
) {

    /** Serves `/api/...`, `/icon/...`, `/img/...`, `/page/...` and `/thumb/...`. */
    fun serve(uri: Uri): WebResourceResponse = try {
        // For example, "/thumb/42" gives ["thumb", "42"].
        val segments = uri.pathSegments
        val response = when (segments.firstOrNull()) {
            "icon" -> icon(uri)
            "img" -> proxy(uri)
            "page" -> page(segments)
            "thumb" -> thumb(segments)
            "api" -> when {
                // The segment at index 1 is not checked. For "/api/v1/extension/icon/pkg", "pkg"
                // goes to bridge.extensionIcon, whose URL string is fetched without a source.
                segments.getOrNull(2) == "extension" && segments.getOrNull(3) == "icon" ->
                    segments.getOrNull(4)?.let { bridge.extensionIcon(it)?.let(::plain) }

                else -> null
            }
            else -> null
        }
        if (response == null) NOT_FOUND
        else if (response.isSuccessful) {
            // Parameters are dropped, so "image/png; charset=x" is served as "image/png". A body
            // with no type is labelled image/jpeg.
            val media = response.body.contentType()

            // The body is streamed as it arrives; its length is not known up front.
            val body: InputStream = response.body.byteStream()
            WebResourceResponse(
                if (media == null) "image/jpeg" else "${media.type}/${media.subtype}",
                null,
                200,
                "OK",
                headers(mapOf("Cache-Control" to "private, max-age=86400")),
                body,
            )
        } else {
            // The unused body is closed, and the source's status code is passed on with a text
            // message.
            response.close()
            error(response.code, "Source answered HTTP ${response.code}")
        }
    } catch (failure: Exception) {
        // Any exception becomes a 502 carrying its message, or the exception's class name when
        // there is no message. That includes a non-numeric or missing id segment and a network
        // failure.
        error(502, failure.message ?: failure.javaClass.simpleName)
    }

    /** A library entry's cover, fetched through its source when that is an HttpSource. */
    private fun thumb(segments: List<String>): Response? {
        // segments[1] must be a numeric library id. An unknown id gives null and so a 404.
        val manga = store.manga(segments[1].toLong()) ?: return null
        // An anime or uninstalled source has no HttpSource here, so the plain fetch serves it.
        val source = runCatching { bridge.source(manga.source) }.getOrNull() as? HttpSource
        val url = manga.thumbnailUrl ?: return null
        // The source's headers are sent with the fetch.
        return if (source != null) source.client.newCall(GET(url, source.headers)).execute()
        else plain(url)
    }

    /** One reader page, fetched through the source's own `getImage`. */
    private fun page(segments: List<String>): Response? {
        val id = segments[1].toLong()
        // bridge.pages must already hold this chapter's page list. An unknown chapter or an
        // out-of-range index gives a 404.
        val page = bridge.pages[id]?.getOrNull(segments[2].toInt()) ?: return null
        val chapter = store.chapter(id) ?: return null
        // The chapter's manga is expected to exist. If it does not, the resulting exception is
        // reported as a 502.
        val manga = store.manga(chapter.manga)!!
        // A source that is not an HttpSource gives a 404.
        val source = bridge.source(manga.source) as? HttpSource ?: return null

        // Sources that defer the image URL leave `imageUrl` empty; resolve it
        // before fetching.
        return runBlocking {
            // The resolved URL is written back into the shared Page, so later requests for the
            // same page skip this step. runBlocking holds the calling thread until the image
            // response arrives.
            if (page.imageUrl.isNullOrEmpty()) page.imageUrl = source.getImageUrl(page)
            source.getImage(page)
        }
    }

    /** Any URL given in `u`, fetched without a source. */
    private fun icon(uri: Uri): Response? {
        // No source headers are sent. A missing "u" gives a 404.
        val url = uri.getQueryParameter("u") ?: return null
        return plain(url)
    }

    /**
     * An http(s) URL given in `u`, fetched through the client and headers of
     * source `s` when there is one, otherwise without a source.
     */
    private fun proxy(uri: Uri): Response? {
        // Only http and https URLs are fetched. Anything else gives a 404.
        val url = uri.getQueryParameter("u")
            ?.takeIf { it.startsWith("https://") || it.startsWith("http://") }
            ?: return null

        // An unknown or failing source id falls back to the plain fetch.
        val source = uri.getQueryParameter("s")?.toLongOrNull()?.let {
            // The same "s" id is looked up as a manga source and as an anime source. The manga
            // source wins when both exist.
            runCatching { bridge.source(it) }.getOrNull() as? HttpSource
        }
        val anime = uri.getQueryParameter("s")?.toLongOrNull()?.let {
            runCatching { bridge.animeSource(it) }.getOrNull() as? AnimeHttpSource
        }
        return when {
            source != null -> source.client.newCall(GET(url, source.headers)).execute()
            anime != null -> anime.client.newCall(GET(url, anime.headers)).execute()
            else -> plain(url)
        }
    }

    /**
     * Uses the app-wide client with no extra headers. A network failure throws, and serve reports
     * it as a 502.
     */
    @Throws(IOException::class)
    private fun plain(url: String): Response =
        Injekt.get<NetworkHelper>().client.newCall(GET(url)).execute()

    /** Response headers: CORS for the web app's origin, plus `extra`. */
    private fun headers(extra: Map<String, String> = emptyMap()): Map<String, String> =
        mapOf("Access-Control-Allow-Origin" to "https://webui.example") + extra

    /**
     * A fresh response is built on each access because its message stream can be read only once.
     */
    private val NOT_FOUND: WebResourceResponse get() = error(404, "Not found")

    /**
     * The reason phrase is "Not Found" for 404 and "Bad Gateway" for every other code.
     */
    private fun error(code: Int, message: String): WebResourceResponse {
        return WebResourceResponse(
            "text/plain",
            "utf-8",
            code,
            if (code == 404) "Not Found" else "Bad Gateway",
            headers(),
            message.byteInputStream(),
        )
    }
}
