package app.ixbevex.android

/**
 * What a video URL points at: an HLS or DASH manifest, a plain media file,
 * or a web page.
 */
internal enum class VideoKind { HLS, DASH, FILE, PAGE }
