// Stand-in for the extension source API that extensions are compiled against: written from the app's calls.
package eu.kanade.tachiyomi.source.model

/** A manga; [url] and [title] throw on read until set. */
interface SManga {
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

        fun create(): SManga = SMangaImpl()
    }
}

class SMangaImpl : SManga {
    override lateinit var url: String
    override lateinit var title: String
    override var thumbnail_url: String? = null
    override var author: String? = null
    override var artist: String? = null
    override var description: String? = null
    override var genre: String? = null
    override var status: Int = SManga.UNKNOWN
    override var initialized: Boolean = false
}

/** A chapter; [url] and [name] throw on read until set. */
interface SChapter {
    var url: String
    var name: String
    var date_upload: Long
    var chapter_number: Float
    var scanlator: String?

    companion object {
        fun create(): SChapter = SChapterImpl()
    }
}

class SChapterImpl : SChapter {
    override lateinit var url: String
    override lateinit var name: String
    override var date_upload: Long = 0
    override var chapter_number: Float = -1f
    override var scanlator: String? = null
}

/** What Source.getMangaUpdate returns. */
class SMangaUpdate(val manga: SManga, val chapters: List<SChapter>)

data class MangasPage(val mangas: List<SManga>, val hasNextPage: Boolean)

/** A chapter page; an empty [imageUrl] is resolved by HttpSource.getImageUrl. */
class Page(val index: Int, val url: String = "", var imageUrl: String? = null)
