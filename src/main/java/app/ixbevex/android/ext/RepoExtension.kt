/*
 * Describes one serializable repository extension with its sources, flagging anime entries by
 * package prefix.
 */
package app.ixbevex.android.ext

import kotlinx.serialization.Serializable

@Serializable
data class RepoExtension(
    val pkg: String,
    val name: String,
    val lang: String,
    val versionCode: Long,
    val versionName: String,
    val lib: Double,
    val nsfw: Boolean,
    val apkUrl: String,
    val iconUrl: String,
    val sources: List<RepoSource>,
    val repo: String,
) {
    /**
     * Recomputed from pkg on each read; having no backing field, it is not serialized.
     */
    val isAnime: Boolean get() = pkg.startsWith(ANIME_PREFIX)
}
