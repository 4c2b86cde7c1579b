/*
 * Checks two bridge helpers against fixture sources and routes served by the harness.
 * applyAnimeChange applies one page-sent change to a filter list, addressed by position. videosOf
 * gathers an episode's videos, either from hosters or from a plain video list.
 */
package app.ixbevex.android

import app.ixbevex.android.bridge.applyAnimeChange
import app.ixbevex.android.bridge.videosOf
import eu.kanade.tachiyomi.animeextension.en.fixture.FixtureAnime
import eu.kanade.tachiyomi.animeextension.en.fixture.FixtureHosters
import eu.kanade.tachiyomi.animesource.model.AnimeFilter
import eu.kanade.tachiyomi.animesource.model.SEpisode
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Test

class AnimeTest : AppTest() {
    private val episode = SEpisode.create().apply { url = "/e1"; name = "One" }

    @Test
    fun filterChangesReachTheirFilterOnly() {
        val filters = FixtureAnime().getFilterList()
        fun change(json: String) = applyAnimeChange(filters, Json.parseToJsonElement(json).jsonObject)
        // Each change names its filter by list position, and states follow AnimeFilter, so EXCLUDE
        // lands as 2 and INCLUDE as 1.
        change("""{"position":2,"checkBoxState":true}""")
        change("""{"position":3,"triState":"EXCLUDE"}""")
        change("""{"position":7,"groupChange":{"position":0,"triState":"INCLUDE"}}""")
        // A groupChange reaches the group's child at its own position; the group-level
        // checkBoxState beside it leaves the group's list as it was.
        change("""{"position":7,"groupChange":{"position":1,"checkBoxState":true},"checkBoxState":false}""")
        // A text filter ignores the extra checkBoxState and keeps "t".
        change("""{"position":4,"textState":"t","checkBoxState":true}""")
        change("""{"position":5,"selectState":2}""")
        change("""{"position":6,"sortState":{"index":1,"ascending":false}}""")
        // Neither a groupChange on a non-group filter nor position 42, past the end, changes
        // anything or throws.
        change("""{"position":3,"groupChange":{"position":0,"triState":"INCLUDE"}}""")
        change("""{"position":42,"checkBoxState":true}""")
        val group = (filters[7] as AnimeFilter.Group<*>).state.map { (it as AnimeFilter<*>).state }
        assertEquals(listOf(true, 2, "t", 2, AnimeFilter.Sort.Selection(1, false), listOf(1, true)), filters.slice(2..6).map { it.state } + listOf(group))
        change("""{"position":3,"triState":"SOMETIMES"}""")
        // An unknown tri-state name resets the filter to 0 rather than failing.
        assertEquals(0, filters[3].state)
    }

    @Test
    fun videosOfAHosterSource() {
        // Hoster A brings its videos inline, Lazy is never fetched, B is fetched by its URL, and
        // Broken gets the harness's 404 without failing the list.
        serve("/anime/hosters?url=/e1", """[
            {"name":"A","url":"a","videos":[{"url":"$base/a.mp4","title":"a"},{"url":"","title":"blank"}]},
            {"name":"Lazy","url":"lazy","lazy":true},
            {"name":"B","url":"b"},
            {"name":"Broken","url":"broken"}]""")
        serve("/anime/hoster?url=b", """[{"url":"$base/b.mp4","title":"keep b"},{"url":"$base/s.mp4","title":"s","httpServer":true},{"url":"ftp://x/y","title":"ftp"}]""")
        serve("/anime/resolve?title=blank", """{"url":"$base/blank.mp4"}""")
        val videos = runBlocking { videosOf(FixtureHosters(), episode) }
        // Both of A's videos come back with resolved titles, and only the blank one costs a
        // request; B's videos keep their titles, minus the httpServer entry and the ftp URL.
        assertEquals(
            listOf("a (resolved)" to "$base/a.mp4", "blank (resolved)" to "$base/blank.mp4", "keep b" to "$base/b.mp4"),
            videos.map { it.videoTitle to it.videoUrl },
        )
        // Only the set of requests is asserted, not their order.
        assertEquals(listOf("/anime/hosters?url=/e1", "/anime/hoster?url=b", "/anime/hoster?url=broken", "/anime/resolve?title=blank").sorted(),
            seen.map { it.target }.sorted())
    }

    @Test
    fun videosOfAVideoListSource() {
        serve("/anime/videos?url=/e1", """[{"url":"$base/1.m3u8","title":"1080p"},{"url":"$base/2.mp4","title":"720p"},{"url":"$base/3.mp4","title":"local","httpServer":true}]""")
        // The httpServer video is dropped from a plain list too.
        assertEquals(listOf("1080p", "720p"), runBlocking { videosOf(FixtureAnime(), episode) }.map { it.videoTitle })
    }
}
