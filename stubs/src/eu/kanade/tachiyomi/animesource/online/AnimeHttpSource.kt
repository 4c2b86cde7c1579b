// Stand-in for the extension source API that extensions are compiled against: written from the app's calls.
package eu.kanade.tachiyomi.animesource.online

import eu.kanade.tachiyomi.animesource.AnimeSource
import eu.kanade.tachiyomi.animesource.model.Hoster
import eu.kanade.tachiyomi.animesource.model.SEpisode
import eu.kanade.tachiyomi.animesource.model.Video
import eu.kanade.tachiyomi.network.NetworkHelper
import eu.kanade.tachiyomi.source.online.DEFAULT_USER_AGENT
import eu.kanade.tachiyomi.source.online.sourceId
import okhttp3.Headers
import okhttp3.OkHttpClient
import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get

/**
 * An anime source on a website. It answers either [getVideoList] for an episode or, as a hoster
 * source, [getHosterList]; the app tells them apart by which one the source's classes declare.
 */
abstract class AnimeHttpSource : AnimeSource {
    protected val network: NetworkHelper by lazy { Injekt.get<NetworkHelper>() }

    abstract val baseUrl: String

    open val versionId: Int = 1

    override val id: Long by lazy { sourceId(name, lang, versionId) }

    open val headers: Headers by lazy { headersBuilder().build() }

    open val client: OkHttpClient get() = network.client

    protected open fun headersBuilder(): Headers.Builder =
        Headers.Builder().add("User-Agent", DEFAULT_USER_AGENT)

    open suspend fun getVideoList(episode: SEpisode): List<Video> = throw UnsupportedOperationException("Not used")

    open suspend fun getHosterList(episode: SEpisode): List<Hoster> = throw UnsupportedOperationException("Not used")

    /** The videos of a hoster that came without its list. */
    open suspend fun getVideoList(hoster: Hoster): List<Video> = throw UnsupportedOperationException("Not used")

    /** The url of a video that came without one. */
    open suspend fun getVideoUrl(video: Video): String = throw UnsupportedOperationException("Not used")

    /** A last step before playing; null keeps the video as it is. */
    open suspend fun resolveVideo(video: Video): Video? = video

    open fun sortVideos(list: List<Video>): List<Video> = list

    open fun sortHosters(list: List<Hoster>): List<Hoster> = list
}

/** A base for sources that parse HTML pages. */
abstract class ParsedAnimeHttpSource : AnimeHttpSource()
