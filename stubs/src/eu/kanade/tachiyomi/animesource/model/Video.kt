// Stand-in for the extension source API that extensions are compiled against: written from the app's calls.
package eu.kanade.tachiyomi.animesource.model

import okhttp3.Headers

/** A subtitle or audio track. */
data class Track(val url: String, val lang: String)

/**
 * A playable stream. An empty or "null" [videoUrl] is resolved through the source's getVideoUrl;
 * [headers] replace the source's headers when set.
 */
data class Video(
    val videoUrl: String = "",
    val videoTitle: String = "",
    val headers: Headers? = null,
    val subtitleTracks: List<Track> = emptyList(),
    val audioTracks: List<Track> = emptyList(),
    /** Set by an extension whose stream is served by a local HTTP server. */
    val httpServer: Boolean = false,
) {
    fun usesHttpServer(): Boolean = httpServer
}

/** A video host; without a [videoList] its videos come from the source's getVideoList(hoster). */
class Hoster(
    val hosterUrl: String = "",
    val hosterName: String = "",
    videoList: List<Video>? = null,
    /** Videos are fetched only when the user picks this hoster. */
    val lazy: Boolean = false,
) {
    private val videos = videoList

    fun getVideoList(): List<Video>? = videos

    companion object {
        /** One hoster per video, in the given order. */
        fun toHosterList(videos: List<Video>): List<Hoster> =
            videos.map { Hoster(it.videoUrl, it.videoTitle, listOf(it)) }
    }
}
