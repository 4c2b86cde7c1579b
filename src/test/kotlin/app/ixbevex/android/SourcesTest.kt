/*
 * Drives the operations the page calls over the bridge against fixture manga and anime sources,
 * whose HTTP replies are canned path by path. go() installs the fixtures and records the ids of
 * the English manga and anime sources. seed() builds on that by resolving and fetching manga /m1
 * and anime /a1, and the reading, library and image tests start from its two results. Images are
 * read back by sending app-host paths through MainActivity's WebView, and the store's merge rules
 * are checked on the store itself.
 */
package app.ixbevex.android

import app.ixbevex.android.bridge.Bridge
import eu.kanade.tachiyomi.source.model.SChapter
import eu.kanade.tachiyomi.source.model.SManga
import kotlinx.serialization.json.*
import org.junit.Assert.*
import org.junit.Test

class SourcesTest : AppTest() {
    /**
     * Ids of the English manga and anime sources, as JSON text; only go() sets them, so a test
     * must call go() or seed() before reading them.
     */
    lateinit var en: String
    lateinit var an: String
    /**
     * s gives a field's text or null when it is absent, while get and list throw on a missing key.
     */
    fun JsonElement.s(k: String) = jsonObject[k]?.jsonPrimitive?.content
    operator fun JsonElement.get(k: String) = jsonObject[k]!!
    fun JsonElement.list(k: String) = jsonObject[k]!!.jsonArray
    /**
     * Joins the fields with single spaces and writes null for a missing one, which is how
     * expectations such as "Fixture fr ... null" read.
     */
    fun JsonElement.sum(vararg k: String) = k.joinToString(" ") { s(it).toString() }
    fun byId(id: Any?) = call("getManga", """{"id":$id}""")
    fun resolve(s: String, u: String) = call("resolve", """{"sourceId":"$s","url":"$u","title":"t"}""")

    fun go() = install().also {
        // Keys are name and lang with no space between them, so "Fixture" and "en" become
        // "Fixtureen". A missing fixture source fails here on the !!.
        call("listSources").jsonArray.associate { it.s("name") + it.s("lang") to it.s("id")!! }.run { en = get("Fixtureen")!!; an = get("Fixture Animeen")!! }
    }

    /**
     * Each chapter x gets url /x, name x, number "1.5" and date "42". The genre has a blank entry
     * and padding, and status 2 is later read back as COMPLETED.
     */
    fun serveManga(vararg c: String) = serve("/en/manga?url=/m1", """{"url":"/x","title":"One","thumbnail":"$base/t.jpg",
        "genre":"Action, ,Drama ","status":2,"chapters":[${c.joinToString(",") { """{"url":"/$it","name":"$it","number":"1.5","date":"42"}""" }}]}""")

    /** Fetches manga m1 (chapters c1..c3, c1 of two pages) and anime a1 (E1, E2). */
    fun seed(): List<JsonElement> {
        go()
        serveManga("c1", "c2", "c3")
        serve("/anime/details?url=/a1", """{"url":"/x","title":"A1","status":1,"thumbnail":"$base/t.jpg"}""")
        serve("/anime/episodes?url=/a1", """[{"url":"/e1","name":"E1"},{"url":"/e2","name":"E2"}]""")
        // Page 0 carries its image URL directly. Page 1 has only a url, so its image comes from a
        // further request to /en/p1.
        serve("/en/pages?url=/c1", """[{"imageUrl":"$base/i0"},{"url":"/p1"}]""")
        serve("/en/p1", """{"imageUrl":"$base/i1"}""")
        // Each url is resolved to an id and then fetched by that id, giving [manga result, anime
        // result].
        return listOf(en to "/m1", an to "/a1").map { (s, u) -> call("fetchMangaAndChapters", """{"id":${resolve(s, u)}}""") }
    }

    fun img(path: String, code: Int): String {
        // The !! makes a path that is not intercepted fail. Every answer, 404 and 502 included,
        // must carry the web UI's origin in Access-Control-Allow-Origin.
        val r = main.get().window.decorView.findViewWebView().intercept(Bridge.BASE + path)!!
        assertEquals("$code https://webui.example", "${r.statusCode} ${r.responseHeaders["Access-Control-Allow-Origin"]}")
        return "${r.mimeType} ${r.data.reader().readText()}"
    }

    @Test
    fun listSources() {
        install()
        val rows = call("listSources").jsonArray
        assertEquals(
            setOf("Fixture en $base/en true true null", "Fixture fr $base/fr false true null",
                "Fixture Anime en $base/anime true false true", "Fixture Hosters en $base/anime true false true"),
            rows.map { it.sum("name", "lang", "homeUrl", "supportsLatest", "isConfigurable", "isAnime") }.toSet(),
        )
        // Ids must reach the page as JSON strings, not numbers.
        assertTrue(rows.all { it["id"].jsonPrimitive.isString })
    }

    @Test
    fun sourceFilters() {
        go()
        // Renders a filter as its type without "Filter", its name and default, its values, and
        // then its children rendered the same way; this is how a Group shows its members.
        fun JsonElement.f(): String = s("__typename")!!.removeSuffix("Filter") + ":" + sum("name", "default") +
            (jsonObject["values"]?.jsonArray?.map { it.jsonPrimitive.content } ?: "") + (jsonObject["filters"]?.jsonArray?.map { it.f() } ?: "")
        // The manga id is sent as a quoted string and the anime id bare, so sourceId must be
        // accepted in both forms.
        for ((id, c, k) in listOf(Triple("\"$en\"", "Completed", "Manga, Manhwa"), Triple(an, "Dubbed", "TV, Movie"))) assertEquals(
            "Header:Pick null, Separator: null, CheckBox:$c false, TriState:Action IGNORE, Text:Title , Select:Kind 0[All, $k], " +
                "Sort:Order null[Name, Date], Group:Genres null[TriState:Drama IGNORE, CheckBox:$c false]",
            call("sourceFilters", """{"sourceId":$id}""").jsonArray.joinToString { it.f() },
        )
    }

    @Test
    fun browse() {
        go()
        val item = { u: String -> """{"items":[{"url":"$u","title":"T$u"}""" }
        serve("/en/popular?page=1", """${item("/m1")},{"url":"/m2","title":"T/m2"}],"next":true}""")
        serve("/en/latest?page=2", """${item("/m3")}],"next":false}""")
        // The f value shows every filter by position: Header and Separator 0, CheckBox true,
        // TriState INCLUDE as 1, Text t, Select 2, Sort index 1 descending as 1d, and the Group as
        // Drama EXCLUDE (2) with its CheckBox left false. The changes arrive out of position
        // order.
        serve("/en/search?page=1&q=a b&f=0,0,true,1,t,2,1d,2 false", """${item("/m1")}],"next":false}""")
        // The second item has no url, and only T/a1 is expected back, so such an item is dropped.
        serve("/anime/popular?page=1", """${item("/a1")},{"title":"none"}],"next":false}""")
        // Only TriState EXCLUDE and the Group's second child (CheckBox true) change here; the rest
        // keep their defaults: empty text, Select 0 and Sort null.
        serve("/anime/search?page=3&q=x&f=0,0,false,2,,0,null,0 true", """${item("/a2")}],"next":true}""")
        val got = listOf(
            en to """"POPULAR","page":1""",
            en to """"LATEST","page":2""",
            en to """"SEARCH","page":1,"query":"a b","filters":[{"position":2,"checkBoxState":true},{"position":4,"textState":"t"},""" +
                """{"position":5,"selectState":2},{"position":6,"sortState":{"index":1,"ascending":false}},""" +
                """{"position":3,"triState":"INCLUDE"},{"position":7,"groupChange":{"position":0,"triState":"EXCLUDE"}}]""",
            an to """"POPULAR","page":1""",
            an to """"SEARCH","page":3,"query":"x","filters":[{"position":3,"triState":"EXCLUDE"},""" +
                """{"position":7,"groupChange":{"position":1,"checkBoxState":true}}]""",
        ).map { (s, a) -> call("fetchSourceManga", """{"source":"$s","type":$a}""") }
        assertEquals(
            listOf("true [T/m1, T/m2]", "false [T/m3]", "false [T/m1]", "false [T/a1]", "true [T/a2]"),
            got.map { r -> "${r.s("hasNextPage")} ${r.list("mangas").map { byId(it.s("id")).s("title") }}" },
        )
    }

    @Test
    fun resolve() {
        go()
        val id = resolve(en, "/a")
        // The same source and url give the same id again, and getManga finds it. A different url
        // or a different source gives a new id, hence three.
        assertEquals(listOf(id, id), listOf(resolve(en, "/a"), byId(id)["id"]))
        assertEquals(3, setOf(id, resolve(en, "/b"), resolve(an, "/a")).size)
    }

    @Test
    fun fetchMangaAndChapters() {
        val (m, a) = seed()
        assertEquals(listOf("/m1 true One [c1, c2, c3]", "/a1 true A1 [E1, E2]"),
            listOf(m, a).map { "${it["manga"].sum("url", "initialized", "title")} ${it.list("chapters").map { c -> c.s("name") }}" })
        // A refetch that lists only c3 and c1 returns them in that order, keeps their earlier ids
        // and drops c2.
        serveManga("c3", "c1")
        val ids = m.list("chapters").map { it.s("id") }
        assertEquals(listOf("c3 ${ids[2]}", "c1 ${ids[0]}"),
            call("fetchMangaAndChapters", """{"id":${m["manga"].s("id")}}""").list("chapters").map { it.sum("name", "id") })
    }

    @Test
    fun readLibrary() {
        val (m, a) = seed()
        // An unknown id answers JSON null, not an error.
        assertEquals(JsonNull, byId(999))
        val id = m["manga"].s("id")
        // Fetching c1's pages records its page count, so chaptersOf shows 2 for c1 and -1 for
        // chapters whose pages were never fetched.
        call("fetchChapterPages", """{"chapterId":${m.list("chapters")[0].s("id")}}""")
        assertEquals(
            listOf("COMPLETED [\"Action\",\"Drama\"]", "ONGOING []", "UNKNOWN []"),
            listOf(id, a["manga"].s("id"), resolve(en, "/new")).map { byId(it).let { g -> "${g.s("status")} ${g["genre"]}" } },
        )
        assertEquals(listOf("c1 42 1.5 2", "c2 42 1.5 -1", "c3 42 1.5 -1"),
            call("chaptersOf", """{"id":$id}""").jsonArray.map { it.sum("name", "uploadDate", "chapterNumber", "pageCount") })
    }

    @Test
    fun readChapter() {
        val (m, a) = seed()
        val c = m.list("chapters")[0].s("id")
        serve("/i0", "zero", "image/png")
        serve("/i1", "one", "image/webp")
        // Pages come back as paths on the app's image host, /page/<chapter id>/<index>, not as the
        // site's image URLs.
        assertEquals("[\"/page/$c/0\",\"/page/$c/1\"]", call("fetchChapterPages", """{"chapterId":$c}""")["pages"].toString())
        assertEquals(listOf("image/png zero", "image/webp one"), listOf(0, 1).map { img("/page/$c/$it", 200) })
        // Episodes share the chapter ids, but asking for an episode's pages fails with this
        // message.
        assertEquals("This is an episode: play it instead",
            error("fetchChapterPages", """{"chapterId":${a.list("chapters")[0].s("id")}}"""))
    }

    @Test
    fun images() {
        val (m, a) = seed().map { it["manga"] }
        serve("/t.jpg", "cover", "image/jpeg")
        serve("/repo/icon/$MANGA.png", "icon", "image/png")
        val ok = "image/jpeg cover"
        // The stored thumbnailUrl is already a path on the app's host. The two manga covers are
        // fetched with the manga source's home URL plus a slash as Referer; the others are fetched
        // with none.
        assertEquals(listOf("$ok $base/en/", "$ok $base/en/", "$ok null", "$ok null", "image/png icon null"),
            listOf(m.s("thumbnailUrl")!!, "/thumb/${m.s("id")}", "/icon?u=$base/t.jpg", "/thumb/${a.s("id")}", "/api/v1/extension/icon/$MANGA")
                .map { img(it, 200) + " " + seen.last().headers["Referer"] })
        // Unknown paths, a non-http url, an unknown manga or extension, and a missing upstream
        // file all answer 404.
        for (p in listOf("/nope", "/img?u=ftp://x", "/thumb/999", "/api/v1/extension/icon/none", "/icon?u=$base/gone")) img(p, 404)
        // An upstream that cannot be reached answers 502, with a body that names the host.
        assertTrue(img("/img?s=$en&u=https://localhost:1/x", 502).contains("localhost"))
    }

    @Test
    fun storeMerges() {
        val s = app.store
        fun m(t: String?, st: Int, au: String?, i: Boolean) =
            SManga.create().apply { url = "/u"; t?.let { title = it }; status = st; author = au; initialized = i }
        // A null title, status 0, null author and uninitialized entry leave the stored T 2 A true.
        // A blank title keeps T, while status 5 and an empty author replace the old values;
        // initialized stays true.
        val id = s.upsertManga(1, m("T", 2, "A", true)).id
        assertEquals(listOf("T 2 A true", "T 5  true"), listOf(m(null, 0, null, false), m(" ", 5, "", false))
            .map { s.upsertManga(1, it).run { "$title $status $author $initialized" } })
        fun c(vararg u: String) = u.map { x -> SChapter.create().apply { url = x; name = x } }
        // Manga 9 gets chapters first, so the check can show that setting another manga's chapters
        // leaves them alone.
        s.setChapters(9, c("z"))
        s.setChapters(id, c("a", "z"))
        val a = s.chapters(id)[0].id
        // Given b, a, b, the duplicate collapses and [a, b] comes back. Chapter a keeps its id, z
        // leaves this manga, and manga 9 still has z.
        assertEquals("[a, b] $a [z]", "${s.setChapters(id, c("b", "a", "b")).map { it.url }} ${s.chapters(id)[0].id} ${s.chapters(9).map { it.url }}")
    }

    @Test
    fun bridgeErrors() {
        go()
        assertEquals(
            listOf("Unknown operation nope", "Missing sourceId", "Source 5 is not installed on this device", "Source 7 cannot be browsed"),
            listOf(error("nope"), error("sourceFilters")) + listOf(5, 7).map { error("sourceFilters", """{"sourceId":"$it"}""") },
        )
    }
}
