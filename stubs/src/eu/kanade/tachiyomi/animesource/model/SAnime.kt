// Stand-in for the extension source API that extensions are compiled against: written from the app's calls.
package eu.kanade.tachiyomi.animesource.model

/** An anime; [url] and [title] throw on read until set. */
interface SAnime {
    var url: String
    var title: String
    var thumbnail_url: String?
    var author: String?
    var artist: String?
    var description: String?
    var genre: String?
    var status: Int
    var initialized: Boolean

    companion object {
        const val UNKNOWN = 0
        const val ONGOING = 1
        const val COMPLETED = 2
        const val LICENSED = 3
        const val PUBLISHING_FINISHED = 4
        const val CANCELLED = 5
        const val ON_HIATUS = 6

        fun create(): SAnime = SAnimeImpl()
    }
}

class SAnimeImpl : SAnime {
    override lateinit var url: String
    override lateinit var title: String
    override var thumbnail_url: String? = null
    override var author: String? = null
    override var artist: String? = null
    override var description: String? = null
    override var genre: String? = null
    override var status: Int = SAnime.UNKNOWN
    override var initialized: Boolean = false
}

/** An episode; [url] and [name] throw on read until set. */
interface SEpisode {
    var url: String
    var name: String
    var date_upload: Long
    var episode_number: Float
    var scanlator: String?

    companion object {
        fun create(): SEpisode = SEpisodeImpl()
    }
}

class SEpisodeImpl : SEpisode {
    override lateinit var url: String
    override lateinit var name: String
    override var date_upload: Long = 0
    override var episode_number: Float = -1f
    override var scanlator: String? = null
}

data class AnimesPage(val animes: List<SAnime>, val hasNextPage: Boolean)
