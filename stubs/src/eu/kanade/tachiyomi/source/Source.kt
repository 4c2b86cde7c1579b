// Stand-in for the extension source API that extensions are compiled against: written from the app's calls.
package eu.kanade.tachiyomi.source

import eu.kanade.tachiyomi.source.model.FilterList
import eu.kanade.tachiyomi.source.model.MangasPage
import eu.kanade.tachiyomi.source.model.Page
import eu.kanade.tachiyomi.source.model.SChapter
import eu.kanade.tachiyomi.source.model.SManga
import eu.kanade.tachiyomi.source.model.SMangaUpdate

interface Source {
    val id: Long
    val name: String

    /** Details and/or chapters, as the flags ask. */
    suspend fun getMangaUpdate(
        manga: SManga,
        chapters: List<SChapter>,
        fetchDetails: Boolean,
        fetchChapters: Boolean,
    ): SMangaUpdate

    suspend fun getPageList(chapter: SChapter): List<Page>
}

/** A source that can be browsed and searched. */
interface CatalogueSource : Source {
    val lang: String
    val supportsLatest: Boolean

    /** A fresh list with the source's default filter states. */
    fun getFilterList(): FilterList

    suspend fun getPopularManga(page: Int): MangasPage
    suspend fun getLatestUpdates(page: Int): MangasPage
    suspend fun getSearchManga(page: Int, query: String, filters: FilterList): MangasPage
}

interface SourceFactory {
    fun createSources(): List<Source>
}

/** Marks a source that has user preferences. */
interface ConfigurableSource
