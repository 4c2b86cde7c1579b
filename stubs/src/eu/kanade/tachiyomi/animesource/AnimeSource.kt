// Stand-in for the extension source API that extensions are compiled against: written from the app's calls.
package eu.kanade.tachiyomi.animesource

import eu.kanade.tachiyomi.animesource.model.AnimeFilterList
import eu.kanade.tachiyomi.animesource.model.AnimesPage
import eu.kanade.tachiyomi.animesource.model.SAnime
import eu.kanade.tachiyomi.animesource.model.SEpisode

/** An anime source that can be browsed and searched. */
interface AnimeSource {
    val id: Long
    val name: String
    val lang: String
    val supportsLatest: Boolean

    /** A fresh list with the source's default filter states. */
    fun getFilterList(): AnimeFilterList

    suspend fun getPopularAnime(page: Int): AnimesPage
    suspend fun getLatestUpdates(page: Int): AnimesPage
    suspend fun getSearchAnime(page: Int, query: String, filters: AnimeFilterList): AnimesPage
    suspend fun getAnimeDetails(anime: SAnime): SAnime
    suspend fun getEpisodeList(anime: SAnime): List<SEpisode>
}

interface AnimeSourceFactory {
    fun createSources(): List<AnimeSource>
}

/** Marks an anime source that has user preferences. */
interface ConfigurableAnimeSource
