/*
 * Shared helpers and tests for PlayerActivity. show installs the anime fixture, builds a show
 * whose episodes offer the given video lists, and returns episode ids in watch order. open runs a
 * page operation and builds the activity MainActivity asked to start. The tests cover headers and
 * subtitles, probing a URL's kind, fallback across a source's videos, seeking and advancing,
 * dropping a late video list, the pickers, and the checks each operation makes.
 */
package app.ixbevex.android

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.media3.ui.PlayerView
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import mockwebserver3.MockResponse
import okhttp3.OkHttpClient
import okio.Buffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** Shared by PlayerTest and MultiviewTest. */
abstract class PlayTest : AppTest() {
    /** A show whose episode i (watch order) offers [videos][i]; a 5 s µ-law WAV (no decoder: the player's clock runs it) at /v.wav, /w.wav. */
    fun show(vararg videos: String): List<Long> {
        install(ANIME)
        val wav = ByteBuffer.allocate(40044).order(ByteOrder.LITTLE_ENDIAN).put("RIFF".toByteArray()).putInt(40036)
            .put("WAVEfmt ".toByteArray()).putInt(16).putShort(7).putShort(1).putInt(8000).putInt(8000).putShort(1)
            .putShort(8).put("data".toByteArray()).putInt(40000).array()
        for (p in listOf("/v.wav", "/w.wav")) routes[p] = MockResponse.Builder().body(Buffer().write(wav)).setHeader("Content-Type", "audio/wav").build()
        serve("/page", "<html></html>", "text/html")
        // Text labelled video/mp4, so it passes as a file but fails to play.
        serve("/bad", "garbage".repeat(99), "video/mp4")
        val src = app.extensions.animeSources.values.first { it.name == "Fixture Anime" }.id
        serve("/anime/popular?page=1", """{"items":[{"url":"s"}],"next":false}""")
        serve("/anime/details?url=s", """{"url":"s","title":"Show"}""")
        // Episodes are served last first and their ids reversed back, so with three videos the
        // list is 2, 1, 0 and result index i is episode i.
        serve("/anime/episodes?url=s", videos.indices.reversed().joinToString(",", "[", "]") { """{"url":"$it","name":"Ep $it"}""" })
        videos.forEachIndexed { i, v -> serve("/anime/videos?url=$i", "[$v]") }
        val id = call("fetchSourceManga", """{"source":"$src","type":"POPULAR","page":1}""").jsonObject["mangas"]!!.jsonArray[0].jsonObject["id"]
        return call("fetchMangaAndChapters", """{"id":$id}""").jsonObject["chapters"]!!.jsonArray.map { it.jsonObject["id"]!!.jsonPrimitive.long }.reversed()
    }

    /**
     * v("/v.wav") gives {"url":"<base>/v.wav","title":"/v.wav"}; more is appended inside the
     * object.
     */
    fun v(path: String, more: String = "") = """{"url":"$base$path","title":"$path"$more}"""

    /** Runs [op]; the activity MainActivity starts for it. */
    fun <T : Activity> open(c: Class<T>, op: String, args: String): T {
        call(op, args)
        // Robolectric only records the intent MainActivity started, so the activity is built and
        // set up from it here.
        return Robolectric.buildActivity(c, shadowOf(main.get()).nextStartedActivity).setup().get()
    }

    /**
     * Matches an event whose chapterId is id followed by a comma and then rest, so id 1 does not
     * match chapterId 12.
     */
    fun reported(id: Long, rest: String = "") = PageShadow.scripts.any { it.matches(Regex("ixbevex.event\\(.*\"chapterId\":$id,$rest.*")) }
    val PlayerView.p get() = player!!
    /**
     * Advances only the fake clock; threads running in real time are not waited for.
     */
    fun tick(s: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(s))
}

class PlayerTest : PlayTest() {
    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun play(vararg videos: String) = open(PlayerActivity::class.java, "play", """{"chapterId":${show(*videos)[0]},"startMs":1000}""")
    private val PlayerActivity.p get() = findViewById<PlayerView>(R.id.player_view).p
    private val PlayerActivity.ep get() = intent.getLongExtra(PlayerActivity.EPISODE, 0)
    private fun PlayerActivity.click(id: Int) = findViewById<View>(id).performClick()
    private fun pick(i: Int) = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(i)

    @Test
    fun playsWithTheSourcesHeadersAndSubtitles() {
        serve("/s.srt", "1\n00:00:00,000 --> 00:00:01,000\nHi\n", "application/x-subrip")
        val a = play(v("/v.wav", ""","headers":{"X-T":"1"},"subtitles":[{"url":"$base/s.srt","lang":"en"}]"""))
        idleUntil { a.p.isPlaying }
        assertEquals("Show Ep 0", a.text(R.id.title) + " " + a.text(R.id.episode))
        // The source's headers go on every request for the file, and there is more than one such
        // request.
        assertTrue(seen.filter { it.target == "/v.wav" }.run { size > 1 && all { it.headers["X-T"] == "1" } })
        assertEquals("en", a.p.currentMediaItem!!.localConfiguration!!.subtitleConfigurations[0].language)
        idleUntil { a.text(R.id.remaining).isNotEmpty() }
        // 5 s of audio started at 1000 ms leaves 0:03 or 0:04, depending on when the label was
        // drawn.
        assertTrue(a.text(R.id.remaining).matches(Regex("0:0[34]")))
    }

    @Test
    fun probeTellsKinds() {
        serve("/a", "#EXTM3U")
        serve("/b", "x", "application/vnd.apple.mpegurl")
        serve("/c", "<MPD>")
        serve("/d", "x", "application/dash+xml")
        serve("/e", " <!DOCTYPE html>")
        serve("/f", "x", "text/html")
        assertEquals(
            "HLS DASH HLS HLS DASH DASH PAGE PAGE FILE",
            listOf("/x.m3u8?q", "/x.mpd", "/a", "/b", "/c", "/d", "/e", "/f", "/g").joinToString(" ") { probeVideo(OkHttpClient(), base + it, mapOf()).name },
        )
    }

    @Test
    fun fallsBackSeeksAndAdvances() {
        // Episode 0 tries a page and a 404 before the WAV, so current ends at 2; episode 1 offers
        // only unplayable entries, and episode 2 nothing.
        val a = play("${v("/page")},${v("/none")},${v("/v.wav")}", "${v("/bad")},${v("/page")}", "")
        idleUntil { a.p.isPlaying }
        assertTrue(a.current == 2 && a.p.currentPosition >= 1000)
        a.click(R.id.rewind)
        // Rewinding 10 s from just past 1000 ms stops at 0.
        assertEquals(0L, a.p.currentPosition)
        assertEquals(View.VISIBLE to "−10s", a.findViewById<View>(R.id.seek_hint).visibility to a.text(R.id.seek_hint))
        a.click(R.id.forward)
        // Forward passes the 5 s end, which reports a position from 5000 to 5099 and moves on to
        // Ep 1.
        idleUntil { reported(a.ep, "\"positionMs\":50\\d\\d,\"durationMs\":5000") && a.text(R.id.episode) == "Ep 1" }
        idleUntil { a.text(R.id.status).startsWith("This source sent a web page") }
        a.click(R.id.next)
        idleUntil { a.text(R.id.status) == "No playable video found for this episode." }
        // On the last episode the next button is hidden.
        assertEquals(View.GONE, a.findViewById<View>(R.id.next).visibility)
    }

    @Test
    fun aLateVideoListOfAnEpisodeLeftBehindIsDropped() {
        val ids = show(v("/v.wav"), v("/v.wav"), v("/w.wav"))
        // Episode 1's list answers after 2 s, and next is pressed before it arrives.
        routes["/anime/videos?url=1"] = routes["/anime/videos?url=1"]!!.newBuilder().headersDelay(2, TimeUnit.SECONDS).build()
        val a = open(PlayerActivity::class.java, "play", """{"chapterId":${ids[1]}}""")
        idleUntil { a.text(R.id.episode) == "Ep 1" }
        a.click(R.id.next)
        val t = System.currentTimeMillis()
        idleUntil { System.currentTimeMillis() - t > 3000 && a.p.currentMediaItem != null }
        // After more than 3 s only episode 2's video is loaded; the late list was not applied.
        assertEquals(listOf("/w.wav"), a.videos.map { it.videoTitle })
    }

    @Test
    fun pickersChangeQualitySpeedAndTracks() {
        val a = play("${v("/v.wav")},${v("/w.wav")}", "")
        idleUntil { a.p.isPlaying }
        // Item 1 of the quality list switches to /w.wav; item 4 of the speed list is 1.5x.
        a.click(R.id.quality); pick(1)
        idleUntil { a.p.isPlaying && a.p.currentMediaItem!!.localConfiguration!!.uri.path == "/w.wav" }
        a.click(R.id.speed); pick(4)
        assertEquals(1.5f to "Speed (1.5x)", a.p.playbackParameters.speed to a.text(R.id.speed))
        // Item 1 of the tracks menu opens the subtitle dialog.
        a.click(R.id.tracks); pick(1)
        assertEquals("Subtitles", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
        a.click(R.id.next)
        idleUntil { reported(a.ep) && a.text(R.id.status) == "No playable video found for this episode." }
        tick(11)
        // Every playback event names the first episode; moving to an episode with nothing to play
        // sends none for it.
        assertTrue(PageShadow.scripts.filter { "playback" in it }.all { "\"chapterId\":${a.ep}," in it })
    }

    @Test
    fun operationsCheckTheirEpisodes() {
        assertEquals("Unknown episode 9", error("play", """{"chapterId":9}"""))
        assertEquals("Nothing in Multiview", error("multiview", """{"episodes":[]}"""))
        val ids = show("", "", "", "", "")
        call("multiview", ids.joinToString(",", """{"episodes":[""", "]}") { """{"id":$it}""" })
        // Of five ids, only the first four reach MultiviewActivity.
        assertEquals(ids.take(4), shadowOf(main.get()).nextStartedActivity.getLongArrayExtra(MultiviewActivity.EPISODES)!!.toList())
        call("updateExtension", """{"pkgName":"$ANIME","patch":{"uninstall":true}}""")
        // After uninstalling, play names the missing source by its id.
        assertTrue(error("play", """{"chapterId":${ids[0]}}""").matches(Regex("Source \\d+ is not installed on this device")))
    }
}
