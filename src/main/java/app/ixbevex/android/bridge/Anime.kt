/*
 * Lets anime sources pass through code built for manga and lets a client play episodes and set
 * filters. Extension functions copy fields between anime, manga and stored-row types. videosOf
 * gets hosters from a source, either directly or by grouping its video list, then fetches each
 * non-lazy hoster's videos concurrently, fills in missing URLs and resolves them. animeFiltersJson
 * and applyAnimeChange form a round trip: the first describes each filter as JSON tagged with a
 * __typename, and the second writes changes back onto the same filter objects by list position,
 * recursing into groups.
 */
package app.ixbevex.android.bridge

import eu.kanade.tachiyomi.animesource.AnimeSource
import eu.kanade.tachiyomi.animesource.model.AnimeFilter
import eu.kanade.tachiyomi.animesource.model.AnimeFilterList
import eu.kanade.tachiyomi.animesource.model.Hoster
import eu.kanade.tachiyomi.animesource.model.SAnime
import eu.kanade.tachiyomi.animesource.model.SEpisode
import eu.kanade.tachiyomi.animesource.model.Video
import eu.kanade.tachiyomi.animesource.online.AnimeHttpSource
import eu.kanade.tachiyomi.animesource.online.ParsedAnimeHttpSource
import eu.kanade.tachiyomi.source.model.SChapter
import eu.kanade.tachiyomi.source.model.SManga

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/** SAnime → SManga; an unreadable url or title becomes "". */
fun SAnime.toSManga() = SManga.create().also {
    it.url = runCatching { url }.getOrDefault("")
    it.title = runCatching { title }.getOrDefault("")
    it.thumbnail_url = thumbnail_url
    it.author = author
    it.artist = artist
    it.description = description
    it.genre = genre
    it.status = status
    it.initialized = initialized
}

/**
 * The reverse of toSManga for a stored row, but the fields are copied as stored, with no fallback
 * for url or title.
 */
fun MangaStore.MangaRow.toSAnime() = SAnime.create().also {
    it.url = url
    it.title = title
    it.thumbnail_url = thumbnailUrl
    it.author = author
    it.artist = artist
    it.description = description
    it.genre = genre
    it.status = status
    it.initialized = initialized
}

/**
 * The episode number is carried in chapter_number.
 */
fun SEpisode.toSChapter() = SChapter.create().also {
    it.url = url
    it.name = name
    it.date_upload = date_upload
    it.chapter_number = episode_number
    it.scanlator = scanlator
}

/**
 * The row's number becomes episode_number, mirroring toSChapter.
 */
fun MangaStore.ChapterRow.toSEpisode() = SEpisode.create().also {
    it.url = url
    it.name = name
    it.date_upload = dateUpload
    it.episode_number = number
    it.scanlator = scanlator
}

/**
 * Resolve an episode to playable Videos.
 *
 * Sources either return videos directly or return hosters. We take whichever the
 * source implements — checked by whether the class declares the hoster methods —
 * expand non-lazy hosters to videos and resolve each through [resolveVideo].
 */
suspend fun videosOf(src: AnimeSource, episode: SEpisode): List<Video> = coroutineScope {
    // Only HTTP sources can produce videos; any other source makes error throw an
    // IllegalStateException.
    val source = src as? AnimeHttpSource
        ?: error("${src.name} cannot play videos")
    // The hosters chosen here are then fetched concurrently, one async child each; awaitAll keeps
    // hoster order, and the final list is sorted again after filtering.
    val hosters = when {
        // Video-list source: sort the videos, then group them into hosters.
        !hasHosters(source) -> Hoster.toHosterList(source.sortVideos(source.getVideoList(episode)))
        else -> source.sortHosters(source.getHosterList(episode))
    }
    // A hoster that fails contributes nothing instead of failing the whole episode.
    val videos = hosters
        .filter { !it.lazy } // lazy hosters are skipped here
        .map { hoster -> async { runCatching { videosOf(source, hoster) }.getOrDefault(emptyList()) } }
        .awaitAll()
        .flatten()
    // Keep only http URLs that don't need the local HTTP server.
    source.sortVideos(videos.filter { it.videoUrl.startsWith("http") && !it.usesHttpServer() })
}

/** Whether a class below AnimeHttpSource declares its own hoster methods. */
private fun hasHosters(source: AnimeHttpSource): Boolean {
    // Climbs from the concrete class and stops at ParsedAnimeHttpSource, AnimeHttpSource or Any,
    // so only hoster methods a source declares itself count, not the library's defaults.
    var c: Class<*>? = source.javaClass
    while (c != null && c != ParsedAnimeHttpSource::class.java &&
        c != AnimeHttpSource::class.java && c != Any::class.java
    ) {
        // declaredMethods lists only methods declared in c itself, which is why the loop climbs
        // the chain; matching by name means any overload counts.
        if (c.declaredMethods.any {
                it.name in setOf("getHosterList", "hosterListRequest", "hosterListParse")
            }
        ) {
            return true
        }
        c = c.superclass
    }
    // No class in the chain declared one, so the source takes the video-list path.
    return false
}

/**
 * Videos the hoster already carries are used as they are; only when it has none is the source
 * asked for that hoster's videos.
 */
private suspend fun videosOf(src: AnimeHttpSource, h: Hoster): List<Video> {
    // A blank or literal "null" URL is fetched through getVideoUrl before resolving.
    val videos = h.getVideoList() ?: src.getVideoList(h)
    // When resolveVideo returns null, the unresolved video is kept, so each video put in yields
    // exactly one video out.
    return videos.map { v ->
        val resolved = if (v.videoUrl == "null" || v.videoUrl.isEmpty()) v.copy(videoUrl = src.getVideoUrl(v)) else v
        src.resolveVideo(resolved) ?: resolved
    }
}

/** Serializes an anime filter list to JSON. */
fun animeFiltersJson(list: AnimeFilterList): JsonArray = buildJsonArray {
    // Filters keep their list order, which is the position applyAnimeChange later uses to address
    // them.
    for (f in list) add(animeFilterJson(f))
}

private fun animeFilterJson(f: AnimeFilter<*>): JsonObject = buildJsonObject {
    put("name", f.name)
    // A filter that matches none of these branches is written with only its name.
    when (f) {
        is AnimeFilter.Header -> put("__typename", "HeaderFilter")
        is AnimeFilter.Separator -> put("__typename", "SeparatorFilter")
        is AnimeFilter.CheckBox -> {
            put("__typename", "CheckBoxFilter")
            put("default", f.state)
        }
        is AnimeFilter.TriState -> {
            put("__typename", "TriStateFilter")
            // State 1 gives INCLUDE, 2 gives EXCLUDE and anything else, such as 0, gives IGNORE;
            // applyAnimeChange maps the same strings back.
            put(
                "default",
                when (f.state) {
                    1 -> "INCLUDE"
                    2 -> "EXCLUDE"
                    else -> "IGNORE"
                },
            )
        }
        is AnimeFilter.Text -> {
            put("__typename", "TextFilter")
            put("default", f.state)
        }
        is AnimeFilter.Select<*> -> {
            put("__typename", "SelectFilter")
            // Select values are written through toString, and default is the selected index into
            // this array.
            put("values", buildJsonArray { for (v in f.values) add(v.toString()) })
            put("default", f.state)
        }
        is AnimeFilter.Sort -> {
            put("__typename", "SortFilter")
            // Only the sort values are written; the current selection is not.
            put("values", buildJsonArray { for (v in f.values) add(v) })
        }
        is AnimeFilter.Group<*> -> {
            put("__typename", "GroupFilter")
            putJsonArray("filters") {
                // Only children that are filters are written, each through the same function, so
                // nested groups become nested arrays.
                for (child in f.state.filterIsInstance<AnimeFilter<*>>()) add(animeFilterJson(child))
            }
        }
    }
}

/** Applies a JSON filter change to the filter at its position; group changes recurse into the group. */
fun applyAnimeChange(filters: List<AnimeFilter<*>>, c: JsonObject) {
    // A missing position key throws NullPointerException, while an index outside the list drops
    // the change silently.
    val f = filters.getOrNull(c["position"]!!.jsonPrimitive.int) ?: return
    val groupChange = c["groupChange"]
    // A non-null groupChange wins over any state keys in the same object; if the target is not a
    // group, the change is dropped.
    if (groupChange != null && groupChange !is JsonNull) {
        if (f is AnimeFilter.Group<*>) applyAnimeChange(f.state.filterIsInstance<AnimeFilter<*>>(), groupChange.jsonObject)
        return
    }
    // Each state key takes effect only when the filter has the matching type; keys of any other
    // type are silently ignored.
    c["checkBoxState"]?.takeIf { it !is JsonNull }?.let { if (f is AnimeFilter.CheckBox) f.state = it.jsonPrimitive.boolean }
    c["triState"]?.takeIf { it !is JsonNull }?.let {
        if (f is AnimeFilter.TriState) {
            // An unknown string such as "FOO" sets state 0, which serializes as IGNORE.
            f.state = when (it.jsonPrimitive.content) {
                "INCLUDE" -> 1
                "EXCLUDE" -> 2
                else -> 0
            }
        }
    }
    c["textState"]?.takeIf { it !is JsonNull }?.let { if (f is AnimeFilter.Text) f.state = it.jsonPrimitive.content }
    // The index is not checked against the select's values here.
    c["selectState"]?.takeIf { it !is JsonNull }?.let { if (f is AnimeFilter.Select<*>) f.state = it.jsonPrimitive.int }
    // Both index and ascending must be present, or the !! throws.
    c["sortState"]?.takeIf { it !is JsonNull }?.let {
        // {"index":1,"ascending":false} selects the second value, descending.
        if (f is AnimeFilter.Sort) f.state = it.jsonObject.let { s ->
            AnimeFilter.Sort.Selection(s["index"]!!.jsonPrimitive.int, s["ascending"]!!.jsonPrimitive.boolean)
        }
    }
}
