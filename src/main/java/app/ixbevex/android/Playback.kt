/*
 * Works out whether a video URL is an HLS or DASH manifest, a web page or a plain file, and builds
 * a Media3 MediaSource to play it. The headers from requestHeaders feed both steps. probeVideo
 * runs first, and its VideoKind is passed into videoSource. videoSource sends every request
 * through the source's OkHttp client with those headers and attaches the video's subtitle tracks.
 */
package app.ixbevex.android

import android.net.Uri

import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.source.MediaSource

import eu.kanade.tachiyomi.animesource.model.Video
import eu.kanade.tachiyomi.animesource.online.AnimeHttpSource

import java.io.IOException

import okhttp3.OkHttpClient
import okhttp3.Request

@Throws(IOException::class)
internal fun probeVideo(client: OkHttpClient, url: String, headers: Map<String, String>): VideoKind {
    val path = url.substringBefore('?')
    if (path.contains(".m3u8")) return VideoKind.HLS
    if (path.contains(".mpd")) return VideoKind.DASH

    val request = Request.Builder().url(url).apply {
        // The caller's headers go first, and the Range header is set after them, so it replaces
        // any Range the caller supplied.
        headers.forEach { (name, value) -> header(name, value) }
    }.header("Range", "bytes=0-2047").build()

    client.newCall(request).execute().use { response ->
        val type = response.header("Content-Type").orEmpty().lowercase()
        // peekBody reads at most 2048 bytes without consuming the body. Only the first 512
        // characters after leading whitespace are tested.
        val body = response.peekBody(2048).string().trimStart().take(512)
        // Checks run in order, so a body starting "#EXTM3U" is HLS even if it also mentions
        // "<MPD". Anything unrecognised, including an empty body, counts as FILE.
        return when {
            type.contains("mpegurl") || body.startsWith("#EXTM3U") -> VideoKind.HLS
            type.contains("dash+xml") || body.contains("<MPD") -> VideoKind.DASH
            type.contains("text/html") || body.startsWith("<!doctype", true) || body.startsWith("<html", true) ->
                VideoKind.PAGE
            else -> VideoKind.FILE
        }
    }
}

internal fun videoSource(
    src: AnimeHttpSource,
    video: Video,
    headers: Map<String, String>,
    kind: VideoKind,
): MediaSource {
    // Default request properties apply to every request this factory makes, including manifest
    // segments.
    val dataSourceFactory = OkHttpDataSource.Factory(src.client).setDefaultRequestProperties(headers)
    val item = MediaItem.Builder().setUri(video.videoUrl).apply {
        // A MIME type is forced only for manifests. FILE and PAGE leave the format for the factory
        // to infer from the URL.
        when (kind) {
            VideoKind.HLS -> setMimeType(MimeTypes.APPLICATION_M3U8)
            VideoKind.DASH -> setMimeType(MimeTypes.APPLICATION_MPD)
            else -> Unit
        }
        setSubtitleConfigurations(
            video.subtitleTracks.map { track ->
                MediaItem.SubtitleConfiguration.Builder(Uri.parse(track.url))
                    .setMimeType(subtitleMime(track.url))
                    .setLanguage(track.lang)
                    .setLabel(track.lang)
                    .build()
            },
        )
    }.build()
    return DefaultMediaSourceFactory(dataSourceFactory).createMediaSource(item)
}

private fun subtitleMime(url: String): String = when (url.substringBefore('?').substringAfterLast('.').lowercase()) {
    "ass", "ssa" -> MimeTypes.TEXT_SSA
    "srt" -> MimeTypes.APPLICATION_SUBRIP
    else -> MimeTypes.TEXT_VTT
}

/**
 * Uses the video's own headers, or the source's defaults when it has none. A header that repeats
 * keeps only its last value.
 */
internal fun Video.requestHeaders(src: AnimeHttpSource): Map<String, String> =
    (headers ?: src.headers).toMultimap().mapValues { (_, values) -> values.last() }
