// The README's start command (an example, not a test): the app under Robolectric as Android starts it,
// with the web page's part played from standard input, one "operation {json}" a line.
package app.ixbevex.android

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import app.ixbevex.android.bridge.Bridge
import java.io.File
import java.net.URLDecoder
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import java.util.concurrent.TimeUnit
import kotlin.math.PI
import kotlin.math.sin
import kotlin.system.exitProcess
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import okio.Buffer
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/**
 * Runs Start as a JUnit test so that RobolectricTestRunner sets up Android. Each failure is
 * printed with its trace, and the exit code is 1 on any failure, else 0.
 */
fun main() {
    val result = JUnitCore.runClasses(Start::class.java)
    result.failures.forEach { println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

@RunWith(RobolectricTestRunner::class)
class Start {
    /**
     * Every screen opened so far, main first. pump adds each new one as it starts, and tap acts on
     * the newest that is not finishing.
     */
    private val screens = mutableListOf<Activity>()
    /**
     * The last printed description of each screen, so a screen is printed again only when what it
     * shows changes.
     */
    private val shown = mutableMapOf<Activity, String>()
    /**
     * How many of PageShadow.scripts have been printed.
     */
    private var printed = 0
    /**
     * The dialog last reported. asking is true while that dialog is a yes/no one waiting for the
     * next input line.
     */
    private var dialog: AlertDialog? = null
    private var asking = false

    @Test
    fun run() {
        // With the start.site property set to a port, the fixture site is started on it before the
        // app.
        System.getProperty("start.site")?.let { serve(it.toInt()) }
        val app = RuntimeEnvironment.getApplication() as App
        // Started with the launcher intent, as a home screen starts it.
        val main = Robolectric.buildActivity(MainActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)).setup()
        screens += main.get()
        val page = shadowOf(main.get().window.decorView.findViewWebView()).getJavascriptInterface("IxbeVex") as MainActivity.PageInterface
        var calls = 0
        pump(100)
        // Maven's exec forwards standard input but not its end: "quit" ends the session.
        System.`in`.bufferedReader().lineSequence().takeWhile { it.trim() != "quit" }.forEach { line ->
            when {
                line.startsWith("tap ") -> tap(line.substringAfter(' ').trim())
                line.startsWith("load ") -> load(main.get().window.decorView.findViewWebView(), line.substringAfter(' ').trim())
                // The order of these cases matters. tap and load are always commands, but while a
                // yes/no dialog waits, any other line answers it: a line starting with y means yes
                // and anything else means no.
                asking -> {
                    asking = false
                    dialog!!.getButton(if (line.trim().startsWith("y")) DialogInterface.BUTTON_POSITIVE else DialogInterface.BUTTON_NEGATIVE).performClick()
                }
                // A blank line only lets 5 seconds of clock pass.
                line.isBlank() -> pump(5_000)
                line.startsWith("openSite ") -> page.openSite(line.substringAfter(' ').trim())
                line.trim() == "openLicenses" -> page.openLicenses()
                else -> {
                    // Each page call gets the next number as its id, and the wait below looks for
                    // the reply that carries that id.
                    val id = "${++calls}"
                    // With no space in the line the argument is {}, so "listSources" sends
                    // listSources {}.
                    page.call(id, line.substringBefore(' ').trim(), line.substringAfter(' ', "{}"))
                    println("page -> $line")
                }
            }
            // After every line, up to 60 s of real time may pass. The wait ends early once the
            // reply for the latest call id has reached the page or a yes/no dialog waits.
            val end = System.currentTimeMillis() + 60_000
            while (System.currentTimeMillis() < end && PageShadow.scripts.none { it.startsWith("ixbevex.reply(\"$calls\"") } &&
                !asking) pump(10)
            pump(200)
        }
        // After quit or the end of input, 5 more seconds run before the test ends.
        pump(5_000)
    }

    /**
     * The example's site on https://localhost:[port]: a repository (legacy index, the fixture APKs, icons),
     * the pages the fixture sources read, a picture for covers and pages, and a tone handed out at its bitrate.
     */
    private fun serve(port: Int) {
        val site = "https://localhost:$port"
        val files = mutableMapOf<String, ByteArray>()
        // Bodies are keyed by path plus query, the form the dispatcher looks up after
        // URL-decoding.
        fun put(target: String, body: String) = files.put(target, body.toByteArray())
        put("/repo/repo.json", """{"meta":{"name":"Fixture Repo","signingKeyFingerprint":"${fingerprint("keyA")}"}}""")
        put("/repo/index.json", """[{"pkg":"$MANGA","name":"Fixture","version":"1.4.1","code":1,"apk":"manga-1.apk","nsfw":0},""" +
            """{"pkg":"$ANIME","name":"Fixture","version":"14.1","code":1,"apk":"anime-1.apk","nsfw":0}]""")
        for (apk in listOf("manga-1", "anime-1")) files["/repo/apk/$apk.apk"] = File(FIXTURES, "$apk.apk").readBytes()
        val png = File("src/main/res/mipmap/ic_launcher.png").readBytes()
        // The launcher icon's bytes serve as both extension icons, the cover and the page.
        for (target in listOf("/repo/icon/$MANGA.png", "/repo/icon/$ANIME.png", "/cover.png", "/page.png")) files[target] = png
        put("/en/popular?page=1", """{"items":[{"url":"/m1","title":"One","thumbnail":"$site/cover.png","genre":"Action, Drama","status":1}],"next":false}""")
        put("/en/manga?url=/m1", """{"url":"/m1","title":"One","author":"A. Writer","chapters":[{"url":"/c1","name":"Chapter 1","number":"1"}]}""")
        put("/en/pages?url=/c1", """[{"imageUrl":"$site/page.png"}]""")
        put("/anime/popular?page=1", """{"items":[{"url":"/a1","title":"Show","thumbnail":"$site/cover.png"}],"next":false}""")
        put("/anime/details?url=/a1", """{"url":"/a1","title":"Show","status":2}""")
        // Episodes are listed 2 first, then 1.
        put("/anime/episodes?url=/a1", """[{"url":"/e2","name":"Episode 2"},{"url":"/e1","name":"Episode 1"}]""")
        for (e in listOf("e1", "e2")) put("/anime/videos?url=/$e", """[{"url":"$site/tone.wav","title":"High"},{"url":"$site/tone.wav?low","title":"Low"}]""")
        // 40 seconds of a 440 Hz tone, 8 kHz mono 16-bit PCM.
        val wav = ByteBuffer.allocate(44 + 640_000).order(ByteOrder.LITTLE_ENDIAN).put("RIFF".toByteArray()).putInt(36 + 640_000)
            .put("WAVEfmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(8000).putInt(16000).putShort(2).putShort(16)
            .put("data".toByteArray()).putInt(640_000)
        // 320,000 samples (40 s × 8,000) of 2 bytes fill the 640,000-byte data chunk after the
        // 44-byte header. The RIFF size is the file minus 8 (36 + 640,000), the byte rate is
        // 16,000 = 8,000 × 2, and an amplitude of 8000 fits a signed 16-bit sample.
        repeat(320_000) { wav.putShort((8000 * sin(2 * PI * 440 * it / 8000)).toInt().toShort()) }
        files["/tone.wav"] = wav.array()
        // Both qualities are the same bytes; only their titles differ.
        files["/tone.wav?low"] = wav.array()
        val server = MockWebServer()
        server.useHttps(fixtureTls())
        // HTTP/1.1: a player that drops a throttled stream then closes its connection without a logged HTTP/2 reset.
        server.protocolNegotiationEnabled = false
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                // Decoding first lets a target sent with %20 find a key written with a space.
                val body = files[URLDecoder.decode(request.target, "UTF-8")]
                println("site <- ${request.method} ${request.target}${if (body != null) "" else " (404)"}")
                if (body == null) return MockResponse(404)
                // The type is matched anywhere in the target, so /tone.wav?low is still audio/wav;
                // anything else is sent as JSON.
                val type = mapOf(".png" to "image/png", ".wav" to "audio/wav").entries.firstOrNull { it.key in request.target }?.value
                // A seek asks for the rest of the file from a byte on: it is sent from there.
                val from = request.headers["Range"]?.substringAfter("bytes=")?.substringBefore('-')?.toIntOrNull() ?: 0
                return MockResponse.Builder().body(Buffer().write(body, from, body.size - from)).setHeader("Content-Type", type ?: "application/json")
                    .apply { if (from > 0) code(206).setHeader("Content-Range", "bytes $from-${body.size - 1}/${body.size}") }
                    .apply { if (type == "audio/wav") throttleBody(16_000, 1, TimeUnit.SECONDS) }.build()
            }
        }
        server.start(port)
        System.setProperty("fixture.site", site)
        println("site: $site/ (repository $site/repo/)")
    }

    /** Sends [path] on the app's image host through MainActivity's WebView client, as the page's <img> would. */
    private fun load(web: WebView, path: String) {
        val r = web.intercept(Bridge.BASE + path)
        // The body is read to the end only to count its bytes.
        println("load $path: " + (r?.let { "${it.statusCode} ${it.mimeType}, ${it.data.readBytes().size} bytes, " +
            "Access-Control-Allow-Origin: ${it.responseHeaders["Access-Control-Allow-Origin"]}" } ?: "not the app's host"))
    }

    /** Clicks what a user would: the item of the open list dialog that starts with [label], else the visible view with that text. */
    private fun tap(label: String) {
        val open = ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing }
        // In a list dialog a prefix is enough: the first item starting with the label is clicked.
        val item = open?.items()?.indexOfFirst { it.startsWith(label) }?.takeIf { it >= 0 }
        if (item != null) return shadowOf(open).clickOnItem(item)
        // Otherwise the view is searched in the open dialog's window, or else in the newest screen
        // that is not finishing; last throws when every screen is finishing.
        val view = (open?.window ?: screens.last { !it.isFinishing }.window).decorView.find(label)
        if (view != null) view.performClick() else println("nothing to tap: $label")
    }

    /** The items of a list dialog; null for any other dialog. */
    private fun AlertDialog.items() = listView?.adapter?.let { a -> (0 until a.count).map { a.getItem(it).toString() } }

    /**
     * Searches depth-first and returns the first visible view whose text or content description
     * equals the label exactly. A hidden view and everything under it are skipped.
     */
    private fun View.find(label: String): View? = when {
        visibility != View.VISIBLE -> null
        (this as? TextView)?.text?.toString() == label || contentDescription?.toString() == label -> this
        this is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).find(label) }
        else -> null
    }

    /** Runs Robolectric's clock for [ms], printing what reaches the page and what each screen shows. */
    private fun pump(ms: Long) {
        // The clock moves in 10 ms steps, so pump(5) runs no step at all.
        repeat((ms / 10).toInt()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            // A short real sleep gives other threads time between steps.
            Thread.sleep(2)
            while (printed < PageShadow.scripts.size) println("page <- ${PageShadow.scripts[printed++]}")
            // A dialog is reported once: only a showing dialog other than the one already kept
            // counts.
            ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it !== dialog && it.isShowing }?.let {
                dialog = it
                // A list (Quality, Speed, Audio / Subtitles) is answered with tap; other dialogs with yes or no.
                val items = it.items()
                asking = items == null
                println("dialog: ${shadowOf(it).title} / ${items ?: shadowOf(it).message} (${if (asking) "answer yes or no" else "tap an item"})")
            }
            // asking also ends when the dialog closes by any other path, such as a tap or the app
            // dismissing it.
            if (dialog?.isShowing != true) asking = false
            // Every tenth step, that is every 100 ms of clock, started activities are built and
            // each screen is compared with its last description. The list is copied because start
            // adds to screens while it is iterated.
            if (it % 10 == 9) screens.toList().forEach { screen ->
                shadowOf(screen).nextStartedActivity?.let { start(it) }
                val now = if (screen.isFinishing) "closed" else describe(screen.window.decorView)
                if (shown.put(screen, now) != now) println("${screen.javaClass.simpleName}: $now")
            }
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun start(intent: Intent) {
        // The class comes from the intent's component; an intent without one fails on the !!.
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        screens += Robolectric.buildActivity(type, intent).setup().get()
    }

    private fun describe(view: View): String = when {
        view.visibility != View.VISIBLE -> ""
        // A WebView is shown as its last loaded URL, or else as its loaded HTML: style blocks,
        // tags and runs of whitespace each become a space, and the text is trimmed and cut to 400
        // characters.
        view is WebView -> shadowOf(view).let { web ->
            web.lastLoadedUrl ?: web.lastLoadDataWithBaseURL?.data?.replace(Regex("<style[^<]*</style>|<[^>]+>|\\s+"), " ")?.trim()?.take(400).orEmpty()
        }
        view is TextView -> view.text.toString()
        // A container joins its children's non-blank descriptions with " | "; a hidden view hides
        // its whole subtree.
        view is ViewGroup -> (0 until view.childCount).map { describe(view.getChildAt(it)) }.filter { it.isNotBlank() }.joinToString(" | ")
        else -> ""
    }
}
