/*
 * Turns named requests from the single-page UI into calls on installed extension sources and the
 * local MangaStore, and answers each with JSON. `call` chooses the branch by operation name.
 * Browsing and detail requests fetch from a source, write the results into the store, and return
 * the store's rows, so the UI always works with store ids. Anime sources are detected with isAnime
 * before any manga path runs, and they take parallel anime branches. The callback fields are set
 * from outside; requests that need a null callback fail with BridgeError, and page lists fetched
 * here are kept in `pages` for the page URLs and pageCount.
 */
package app.ixbevex.android.bridge

import app.ixbevex.android.BuildConfig
import app.ixbevex.android.MultiviewActivity
import app.ixbevex.android.ext.ANIME_PREFIX
import app.ixbevex.android.ext.ExtensionManager
import eu.kanade.tachiyomi.animesource.AnimeSource
import eu.kanade.tachiyomi.animesource.ConfigurableAnimeSource
import eu.kanade.tachiyomi.animesource.online.AnimeHttpSource
import eu.kanade.tachiyomi.source.CatalogueSource
import eu.kanade.tachiyomi.source.ConfigurableSource
import eu.kanade.tachiyomi.source.Source
import eu.kanade.tachiyomi.source.model.Filter
import eu.kanade.tachiyomi.source.model.FilterList
import eu.kanade.tachiyomi.source.model.Page
import eu.kanade.tachiyomi.source.model.SManga
import eu.kanade.tachiyomi.source.online.HttpSource
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import java.net.URLEncoder
import java.util.concurrent.ConcurrentHashMap

/**
 * Maps the SPA's operations onto extension sources and the local store.
 */
class Bridge(
    private val extensions: ExtensionManager,
    private val store: MangaStore,
) {
    /** Asks the UI something the bridge needs a decision on, e.g. trusting a new
     *  repository, and suspends until the user answers. */
    @Volatile var confirm: (suspend (title: String, body: String) -> Boolean)? = null

    /** Hands an episode to the player. */
    @Volatile var player: ((episodeId: Long, startMs: Long) -> Unit)? = null

    /** Hands several episodes to the multi-view player. */
    @Volatile var multiview: ((episodeIds: LongArray, startMs: LongArray) -> Unit)? = null

    /** Receives events for the SPA as JSON text. */
    @Volatile var events: ((String) -> Unit)? = null

    /**
     * Returns null and drops the event when no listener is set.
     */
    fun emit(event: JsonObject): Unit? = events?.invoke(event.toString())

    /** Page lists returned by fetchChapterPages, keyed by chapter id. */
    val pages = ConcurrentHashMap<Long, List<Page>>()

    /** An extension's icon, from the installed extension or else the repository. */
    fun extensionIcon(pkg: String): String? =
        extensions.installedList().firstOrNull { it.pkg == pkg }?.icon
            ?: extensions.available.firstOrNull { it.pkg == pkg }?.iconUrl

    /** Runs one operation.
     *  @throws BridgeError on an unknown operation or missing argument. */
    suspend fun call(op: String, a: JsonObject): JsonElement = when (op) {
        // ---- our own code: extensions, manga identity ----
        "listSources" -> listSources()
        "sourceFilters" -> {
            // Source ids reach the UI as strings, since listSources writes them with toString, so
            // they are parsed back here; a non-numeric value makes toLong throw.
            val sourceId = str(a, "sourceId").toLong()
            // Anime is checked first because the anime and manga source maps are separate and
            // catalogue() only looks in the manga one.
            if (isAnime(sourceId)) animeFiltersJson(animeSource(sourceId).getFilterList())
            else filtersJson(catalogue(sourceId).getFilterList())
        }
        "fetchSourceManga" -> fetchSourceManga(a)
        "resolve" -> JsonPrimitive(
            store.upsertManga(
                str(a, "sourceId").toLong(),
                SManga.create().apply { url = str(a, "url"); title = str(a, "title") },
            ).id,
        )
        "listExtensions" -> listExtensions(a["refresh"]?.jsonPrimitive?.booleanOrNull == true)
        "listStores" -> buildJsonArray {
            for (repo in extensions.repos()) add(buildJsonObject {
                // The repository's baseUrl is reported under the same indexUrl key that addStore
                // and removeStore read.
                put("indexUrl", repo.baseUrl)
                put("name", repo.name)
            })
        }
        "addStore" -> {
            val url = str(a, "indexUrl")
            // The callback is read once into a local, so a later change to the volatile field
            // cannot affect this request; with no UI attached, adding a repository fails rather
            // than skipping the question.
            val trusted = confirm
                ?: throw BridgeError("Open the app to add a repository")
            // This suspends until the user answers, and a refusal throws before addRepo runs, so
            // the repository list stays unchanged.
            if (!trusted(
                    "Add this repository?",
                    "$url\n\nExtensions from it will run on this phone. Only add repositories you trust.",
                )
            ) throw BridgeError("Cancelled")
            extensions.addRepo(url)
            JsonNull
        }
        "removeStore" -> { extensions.removeRepo(str(a, "indexUrl")); JsonNull }
        "updateExtension" -> {
            val pkg = str(a, "pkgName")
            val patch = a["patch"]!!.jsonObject
            // Uninstall takes precedence when several flags are true; install and update both go
            // through install().
            if (patch.flag("uninstall")) extensions.uninstall(pkg)
            else if (patch.flag("install") || patch.flag("update")) extensions.install(pkg)
            JsonNull
        }

        // ---- extension code: runs in the app process ----
        "fetchMangaAndChapters" -> fetchMangaAndChapters(a["id"]!!.jsonPrimitive.long)
        "fetchChapterPages" -> fetchChapterPages(a["chapterId"]!!.jsonPrimitive.long)

        // ---- local store ----
        "getManga" -> store.manga(a["id"]!!.jsonPrimitive.long)?.let { manga(it) } ?: JsonNull
        "chaptersOf" -> buildJsonArray {
            // Reads stored chapters only, with no source call; use fetchMangaAndChapters to
            // refresh them.
            for (ch in store.chapters(a["id"]!!.jsonPrimitive.long)) add(chapter(ch))
        }

        // ---- app version ----
        "about" -> buildJsonObject {
            put("name", "IxbeVex for Android")
            put("version", BuildConfig.VERSION_NAME)
            // VERSION_CODE is an integer and is sent as text.
            put("revision", BuildConfig.VERSION_CODE.toString())
        }

        // ---- playback ----
        "play" -> {
            // Episodes are stored as chapter rows, so the UI sends the episode id under chapterId.
            val episodeId = a["chapterId"]!!.jsonPrimitive.long
            val ch = store.chapter(episodeId) ?: throw BridgeError("Unknown episode $episodeId")
            val manga = store.manga(ch.manga) ?: throw BridgeError("Unknown episode $episodeId")
            // The returned source is discarded; the call is made only so a missing extension
            // raises BridgeError before the player opens.
            animeSource(manga.source) // throws if the extension vanished
            val handle = player ?: throw BridgeError("Open the app to play")
            // A missing startMs starts playback at 0.
            handle(episodeId, a["startMs"]?.jsonPrimitive?.long ?: 0L)
            JsonNull
        }
        "multiview" -> {
            // Episodes beyond MultiviewActivity.MAX are dropped before validation, so only the
            // kept ones are checked.
            val picks = a["episodes"]!!.jsonArray.map { it.jsonObject }.take(MultiviewActivity.MAX)
            if (picks.isEmpty()) throw BridgeError("Nothing in Multiview")
            // Every pick is validated before the handler runs, so one unknown episode or missing
            // source stops the whole batch.
            for (p in picks) {
                val episodeId = p["id"]!!.jsonPrimitive.long
                val ch = store.chapter(episodeId) ?: throw BridgeError("Unknown episode $episodeId")
                val manga = store.manga(ch.manga) ?: throw BridgeError("Unknown episode $episodeId")
                animeSource(manga.source) // throws if the extension vanished
            }
            val handle = multiview ?: throw BridgeError("Open the app to play")
            // The two arrays line up by index; for example, picks [{id:5},{id:9,startMs:3000}]
            // give ids [5,9] and starts [0,3000].
            handle(
                LongArray(picks.size) { picks[it]["id"]!!.jsonPrimitive.long },
                LongArray(picks.size) { picks[it]["startMs"]?.jsonPrimitive?.long ?: 0L },
            )
            JsonNull
        }

        else -> throw BridgeError("Unknown operation $op")
    }

    /** The rows for every extension, released or not.
     *
     *  @param refresh fetch the repositories again instead of reading the cache. */
    private fun listExtensions(refresh: Boolean): JsonArray {
        // `available` is cached from the last fetch; an empty cache is fetched again too.
        val available = if (refresh || extensions.available.isEmpty()) extensions.refreshAvailable()
                        else extensions.available
        // Installed extensions are indexed by package so that each repository build can find its
        // installed copy.
        val installed = extensions.installedList().associateBy { it.pkg }
        // A repository can list the same package more than once: keep the highest version.
        val listed = available.groupBy { it.pkg }.mapValues { (_, builds) ->
            builds.maxBy { it.versionCode }
        }
        return buildJsonArray {
            // Builds on a library version this app doesn't load are left off.
            for (a in listed.values) {
                // Anime and manga extensions are checked against separate lists of supported
                // library versions.
                val library = if (a.isAnime) ExtensionManager.SUPPORTED_ANIME_LIB_VERSIONS
                              else ExtensionManager.SUPPORTED_LIB_VERSIONS
                if (a.lib !in library) continue
                val i = installed[a.pkg]
                add(buildJsonObject {
                    put("pkgName", a.pkg)
                    put("name", a.name)
                    put("lang", a.lang)
                    // An installed extension shows its installed version, not the repository's.
                    put("versionName", i?.versionName ?: a.versionName)
                    put("iconUrl", iconPath(a.iconUrl))
                    put("isInstalled", i != null)
                    // An update exists only when the repository's versionCode is higher; for
                    // example, repository 12 against installed 10 gives true, and 10 against 12
                    // gives false.
                    put("hasUpdate", i != null && a.versionCode > i.versionCode)
                    put("isNsfw", a.nsfw)
                    put("isObsolete", false)
                    put("isAnime", a.isAnime)
                })
            }
            // Installed but dropped from every repository: shown as obsolete.
            for (i in installed.values.filter { it.pkg !in listed }) {
                add(buildJsonObject {
                    put("pkgName", i.pkg)
                    put("name", i.name)
                    // The language is taken from the package name:
                    // "eu.kanade.tachiyomi.extension.en.foo" gives "en", and anime packages lose
                    // ANIME_PREFIX first.
                    put("lang", i.pkg.removePrefix("eu.kanade.tachiyomi.extension.")
                        .removePrefix(ANIME_PREFIX).substringBefore('.'))
                    put("versionName", i.versionName)
                    put("iconUrl", iconPath(i.icon))
                    put("isInstalled", true)
                    put("hasUpdate", false)
                    put("isNsfw", i.nsfw)
                    put("isObsolete", true)
                    put("isAnime", i.isAnime)
                })
            }
        }
    }

    /** Every source the installed extensions provide. */
    private fun listSources(): JsonArray = buildJsonArray {
        for (i in extensions.installedList()) {
            // Only manga sources that can be browsed are listed; plain Source instances without a
            // catalogue are left out.
            for (s in i.sources.filterIsInstance<CatalogueSource>()) add(buildJsonObject {
                // The 64-bit id is sent as text; sourceFilters and fetchSourceManga parse it back
                // with toLong.
                put("id", s.id.toString())
                put("name", s.name)
                put("lang", s.lang)
                put("iconUrl", iconPath(i.icon))
                put("homeUrl", (s as? HttpSource)?.baseUrl)
                put("supportsLatest", s.supportsLatest)
                put("isConfigurable", s is ConfigurableSource)
                put("isNsfw", i.nsfw)
                putJsonObject("extension") { put("pkgName", i.pkg) }
            })
            // Anime rows carry isAnime true; manga rows leave the key out.
            for (s in i.animeSources) add(buildJsonObject {
                put("id", s.id.toString())
                put("name", s.name)
                put("lang", s.lang)
                put("iconUrl", iconPath(i.icon))
                put("homeUrl", (s as? AnimeHttpSource)?.baseUrl)
                put("supportsLatest", s.supportsLatest)
                put("isConfigurable", s is ConfigurableAnimeSource)
                put("isNsfw", i.nsfw)
                put("isAnime", true)
                putJsonObject("extension") { put("pkgName", i.pkg) }
            })
        }
    }

    /** One page of a source's popular, latest or search listing, saved to the store. */
    private suspend fun fetchSourceManga(a: JsonObject): JsonObject {
        // This request names the id "source", unlike sourceFilters, which uses "sourceId".
        val sourceId = str(a, "source").toLong()
        if (isAnime(sourceId)) return fetchSourceAnime(sourceId, a)
        val source = catalogue(sourceId)
        val page = a["page"]!!.jsonPrimitive.int
        // A missing or JSON null query becomes the empty string.
        val query = a["query"]?.takeIf { it !is JsonNull }?.jsonPrimitive?.content ?: ""
        // Any type other than POPULAR or LATEST is treated as a search.
        val result = when (str(a, "type")) {
            "POPULAR" -> source.getPopularManga(page)
            "LATEST" -> source.getLatestUpdates(page)
            else -> {
                val filters = source.getFilterList()
                // The UI's filter changes are applied, in order, to the list getFilterList returns
                // for this request, and that list is then passed to the search.
                a["filters"]?.jsonArray?.forEach { applyChange(filters, it.jsonObject) }
                source.getSearchManga(page, query, filters)
            }
        }
        return buildJsonObject {
            put("hasNextPage", result.hasNextPage)
            putJsonArray("mangas") {
                // Each result is upserted, so the returned rows carry store ids that later
                // requests use.
                for (m in result.mangas) add(manga(store.upsertManga(sourceId, m)))
            }
        }
    }

    /** The anime counterpart of [fetchSourceManga]; entries without a url are skipped. */
    private suspend fun fetchSourceAnime(sourceId: Long, a: JsonObject): JsonObject {
        val source = animeSource(sourceId)
        val page = a["page"]!!.jsonPrimitive.int
        val query = a["query"]?.takeIf { it !is JsonNull }?.jsonPrimitive?.content ?: ""
        val result = when (str(a, "type")) {
            "POPULAR" -> source.getPopularAnime(page)
            "LATEST" -> source.getLatestUpdates(page)
            else -> {
                val filters = source.getFilterList()
                a["filters"]?.jsonArray?.forEach { applyAnimeChange(filters, it.jsonObject) }
                source.getSearchAnime(page, query, filters)
            }
        }
        return buildJsonObject {
            put("hasNextPage", result.hasNextPage)
            putJsonArray("mangas") {
                // Entries left with an empty url after conversion are not stored or returned.
                for (s in result.animes.map { it.toSManga() }.filter { it.url.isNotEmpty() }) {
                    add(manga(store.upsertManga(sourceId, s)))
                }
            }
        }
    }

    /** The show's details and its episode list, through the source API. */
    private suspend fun fetchAnimeAndEpisodes(row: MangaStore.MangaRow): JsonObject {
        val source = animeSource(row.source)
        // Details and episodes are two separate source calls, both built from the stored row.
        val anime = source.getAnimeDetails(row.toSAnime())
        val episodes = source.getEpisodeList(row.toSAnime())
        // The stored url replaces the one in the fetched details, and the row is marked
        // initialized.
        val updated = anime.toSManga().apply { url = row.url; initialized = true }
        val saved = store.upsertManga(row.source, updated)
        // The UI receives the rows setChapters returns, not the episodes the source sent.
        val kept = store.setChapters(row.id, episodes.map { it.toSChapter() })
        return buildJsonObject {
            put("manga", manga(saved))
            putJsonArray("chapters") {
                for (ep in kept) add(chapter(ep))
            }
        }
    }

    /**
     * Refreshes one title's details and chapter list from its source, stores both, and returns the
     * stored rows; anime titles go to fetchAnimeAndEpisodes.
     */
    private suspend fun fetchMangaAndChapters(id: Long): JsonObject {
        // The id is a store id, as returned by resolve or the browsing requests.
        val row = store.manga(id) ?: throw BridgeError("Unknown title $id")
        if (isAnime(row.source)) return fetchAnimeAndEpisodes(row)
        val source = source(row.source)
        // The chapters already stored are passed to the source together with the current row.
        val result = source.getMangaUpdate(
            row.toSManga(),
            store.chapters(id).map { it.toSChapter() },
            true,
            true,
        )
        // The stored url replaces the one in the source's result, and the row is marked
        // initialized.
        val updated = result.manga.apply { url = row.url; initialized = true }
        val saved = store.upsertManga(row.source, updated)
        val kept = store.setChapters(id, result.chapters)
        return buildJsonObject {
            put("manga", manga(saved))
            putJsonArray("chapters") { for (c in kept) add(chapter(c)) }
        }
    }

    /** Pages through the source's getPageList, kept in [pages] by chapter id. */
    private suspend fun fetchChapterPages(chapterId: Long): JsonObject {
        val ch = store.chapter(chapterId) ?: throw BridgeError("Unknown chapter $chapterId")
        val manga = store.manga(ch.manga)!!
        // Episodes have no page list; they go through play instead.
        if (isAnime(manga.source)) throw BridgeError("This is an episode: play it instead")
        val source = source(manga.source)
        val list = source.getPageList(ch.toSChapter())
        // This replaces any earlier list for the chapter, and chapter() then reports its size as
        // pageCount.
        pages[chapterId] = list
        return buildJsonObject {
            // Relative URLs, served by this app.
            putJsonArray("pages") { for (i in list.indices) add("/page/$chapterId/$i") }
        }
    }

    // ---- helpers ----

    /** Extension icon relative to our host; empty when there is none. */
    private fun iconPath(url: String?): String =
        url?.takeIf { it.isNotEmpty() }?.let { "/icon?u=${URLEncoder.encode(it, "UTF-8")}" }.orEmpty()

    /**
     * Converts a stored title into the JSON shape the UI expects.
     */
    private fun manga(m: MangaStore.MangaRow) = buildJsonObject {
        put("id", m.id); put("url", m.url); put("title", m.title)
        // A non-empty thumbnail becomes a relative /img path carrying the source id and the
        // URL-encoded original; a null or empty thumbnail stays null.
        put("thumbnailUrl", m.thumbnailUrl?.takeIf { it.isNotEmpty() }?.let { "/img?s=${m.source}&u=${URLEncoder.encode(it, "UTF-8")}" })
        put("author", m.author); put("artist", m.artist); put("description", m.description)
        // The genre text is split on commas and blanks are dropped: "Action, ,Drama" gives
        // ["Action","Drama"], and a null genre gives an empty array.
        putJsonArray("genre") { m.genre?.split(",")?.map { g -> g.trim() }?.filter { g -> g.isNotEmpty() }?.forEach { g -> add(g) } }
        // Any code missing from STATUS, 0 included, is sent as UNKNOWN.
        put("status", STATUS[m.status] ?: "UNKNOWN")
        put("initialized", m.initialized)
    }

    /**
     * Converts a stored chapter or episode row into the JSON shape the UI expects.
     */
    private fun chapter(c: MangaStore.ChapterRow) = buildJsonObject {
        put("id", c.id)
        put("url", c.url)
        put("name", c.name)
        // The upload date is sent as text.
        put("uploadDate", c.dateUpload.toString())
        put("chapterNumber", c.number)
        put("scanlator", c.scanlator)
        put("sourceOrder", c.sourceOrder)
        // pageCount is -1 until fetchChapterPages has stored this chapter's pages in this Bridge.
        put("pageCount", pages[c.id]?.size ?: -1)
    }

    /**
     * Looks up an installed manga source; an unknown id raises BridgeError instead of returning
     * null.
     */
    fun source(id: Long): Source =
        extensions.sources[id] ?: throw BridgeError("Source $id is not installed on this device")

    /**
     * Looks up an installed anime source; an unknown id raises BridgeError instead of returning
     * null.
     */
    fun animeSource(id: Long): AnimeSource =
        extensions.animeSources[id] ?: throw BridgeError("Source $id is not installed on this device")

    /**
     * An id found in neither map counts as manga and then fails in source().
     */
    private fun isAnime(id: Long) = extensions.animeSources.containsKey(id)

    /**
     * A source that exists but cannot be browsed raises its own error message.
     */
    private fun catalogue(id: Long): CatalogueSource =
        source(id) as? CatalogueSource ?: throw BridgeError("Source $id cannot be browsed")

    /**
     * Serializes a source's filters in order, because applyChange addresses them by position.
     */
    private fun filtersJson(list: FilterList) = buildJsonArray {
        for (f in list) add(filterJson(f))
    }

    /**
     * Describes one filter with a __typename and its current state as "default"; Sort filters send
     * only their values.
     */
    private fun filterJson(f: Filter<*>): JsonObject = buildJsonObject {
        put("name", f.name)
        when (f) {
            is Filter.Header -> put("__typename", "HeaderFilter")
            is Filter.Separator -> put("__typename", "SeparatorFilter")
            is Filter.CheckBox -> { put("__typename", "CheckBoxFilter"); put("default", f.state) }
            is Filter.TriState -> {
                put("__typename", "TriStateFilter")
                // Any TriState value other than include or exclude is reported as IGNORE.
                put("default", when (f.state) { Filter.TriState.STATE_INCLUDE -> "INCLUDE"; Filter.TriState.STATE_EXCLUDE -> "EXCLUDE"; else -> "IGNORE" })
            }
            is Filter.Text -> { put("__typename", "TextFilter"); put("default", f.state) }
            is Filter.Select<*> -> {
                put("__typename", "SelectFilter")
                putJsonArray("values") { for (v in f.values) add(v.toString()) }
                // For Select, the default is the index of the chosen value, not its text.
                put("default", f.state)
            }
            is Filter.Sort -> { put("__typename", "SortFilter"); putJsonArray("values") { for (v in f.values) add(v) } }
            is Filter.Group<*> -> {
                put("__typename", "GroupFilter")
                putJsonArray("filters") {
                    // Group children are serialized recursively, so the nested positions match
                    // what applyChange walks.
                    for (i in f.state.filterIsInstance<Filter<*>>()) add(filterJson(i))
                }
            }
        }
    }

    /** The SPA sends one leaf change plus its path through groups: walk the path
     *  down and edit the filter it reaches. */
    private fun applyChange(filters: List<Filter<*>>, change: JsonObject) {
        // A position outside the list is ignored without error.
        val f = filters.getOrNull(change["position"]!!.jsonPrimitive.int) ?: return
        val group = change["groupChange"]
        if (group != null && group !is JsonNull) {
            // Nested changes walk one group level per step; for example, {position:2,
            // groupChange:{position:0, checkBoxState:true}} checks the first box in the third
            // filter's group, and a non-group at that position is ignored.
            if (f is Filter.Group<*>) applyChange(f.state.filterIsInstance<Filter<*>>(), group.jsonObject)
            return
        }
        // A state is applied only when the filter at the position has the matching type;
        // mismatched keys are ignored.
        change["checkBoxState"]?.takeIf { it !is JsonNull }?.let {
            if (f is Filter.CheckBox) f.state = it.jsonPrimitive.boolean
        }
        change["triState"]?.takeIf { it !is JsonNull }?.let {
            // Unrecognized strings reset the filter to ignore.
            if (f is Filter.TriState) f.state = when (it.jsonPrimitive.content) {
                "INCLUDE" -> Filter.TriState.STATE_INCLUDE
                "EXCLUDE" -> Filter.TriState.STATE_EXCLUDE
                else -> Filter.TriState.STATE_IGNORE
            }
        }
        change["textState"]?.takeIf { it !is JsonNull }?.let { if (f is Filter.Text) f.state = it.jsonPrimitive.content }
        // The select state is the index of the chosen value, as sent by filterJson.
        change["selectState"]?.takeIf { it !is JsonNull }?.let { if (f is Filter.Select<*>) f.state = it.jsonPrimitive.int }
        change["sortState"]?.takeIf { it !is JsonNull }?.let {
            // {"index":1,"ascending":false} selects the second value, descending.
            if (f is Filter.Sort) f.state = it.jsonObject.let { s ->
                Filter.Sort.Selection(s["index"]!!.jsonPrimitive.int, s["ascending"]!!.jsonPrimitive.boolean)
            }
        }
    }

    /**
     * Reads a required argument as text, so a number is accepted too; a missing key raises
     * BridgeError.
     */
    private fun str(obj: JsonObject, k: String) = obj[k]?.jsonPrimitive?.content ?: throw BridgeError("Missing $k")

    /**
     * Reads an optional flag: a missing key, a null or a non-boolean value all count as false.
     */
    private fun JsonObject.flag(k: String) = get(k)?.jsonPrimitive?.booleanOrNull == true

    companion object {
        const val BASE = "https://app.ixbevex.internal"

        // Status codes to the names the SPA receives.
        private val STATUS = mapOf(
            1 to "ONGOING",
            2 to "COMPLETED",
            3 to "LICENSED",
            4 to "PUBLISHING_FINISHED",
            5 to "CANCELLED",
            6 to "ON_HIATUS",
        )
    }
}
