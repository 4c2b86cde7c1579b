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
import java.io.File
import java.net.URLDecoder
import java.time.Duration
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

fun main() {
    val result = JUnitCore.runClasses(Start::class.java)
    result.failures.forEach { println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

@RunWith(RobolectricTestRunner::class)
class Start {
    private val screens = mutableListOf<Activity>()
    private val shown = mutableMapOf<Activity, String>()
    private var printed = 0
    private var dialog: AlertDialog? = null
    private var asking = false

    @Test
    fun run() {
        System.getProperty("start.site")?.let { serve(File(it)) }
        val app = RuntimeEnvironment.getApplication() as App
        val main = Robolectric.buildActivity(MainActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)).setup()
        screens += main.get()
        val page = shadowOf(main.get().window.decorView.findViewWebView()).getJavascriptInterface("IxbeVex") as MainActivity.PageInterface
        var calls = 0
        pump(100)
        // Maven's exec forwards standard input but not its end: "quit" ends the session.
        System.`in`.bufferedReader().lineSequence().takeWhile { it.trim() != "quit" }.forEach { line ->
            when {
                asking -> {
                    asking = false
                    dialog!!.getButton(if (line.trim().startsWith("y")) DialogInterface.BUTTON_POSITIVE else DialogInterface.BUTTON_NEGATIVE).performClick()
                }
                line.isBlank() -> pump(5_000)
                line.startsWith("openSite ") -> page.openSite(line.substringAfter(' ').trim())
                line.trim() == "openLicenses" -> page.openLicenses()
                else -> {
                    val id = "${++calls}"
                    page.call(id, line.substringBefore(' ').trim(), line.substringAfter(' ', "{}"))
                    println("page -> $line")
                }
            }
            val end = System.currentTimeMillis() + 60_000
            while (System.currentTimeMillis() < end && PageShadow.scripts.none { it.startsWith("ixbevex.reply(\"$calls\"") } &&
                !asking) pump(10)
            pump(200)
        }
        pump(5_000)
    }

    /** Serves [dir] over https on localhost:8443, one file per request target, as the fixture sources' site. */
    private fun serve(dir: File) {
        val server = MockWebServer()
        server.useHttps(fixtureTls())
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val file = File(dir, URLDecoder.decode(request.target, "UTF-8").removePrefix("/"))
                println("site <- ${request.method} ${request.target}${if (file.isFile) "" else " (404)"}")
                return if (file.isFile) MockResponse.Builder().body(Buffer().write(file.readBytes())).build() else MockResponse(404)
            }
        }
        server.start(8443)
        System.setProperty("fixture.site", "https://localhost:8443")
        println("site: https://localhost:8443/ (repository https://localhost:8443/repo/)")
    }

    /** Runs Robolectric's clock for [ms], printing what reaches the page and what each screen shows. */
    private fun pump(ms: Long) {
        repeat((ms / 10).toInt()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(2)
            while (printed < PageShadow.scripts.size) println("page <- ${PageShadow.scripts[printed++]}")
            ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it !== dialog && it.isShowing }?.let {
                dialog = it
                asking = true
                println("dialog: ${shadowOf(it).title} / ${shadowOf(it).message} (answer yes or no)")
            }
            if (it % 10 == 9) screens.toList().forEach { screen ->
                shadowOf(screen).nextStartedActivity?.let { start(it) }
                val now = if (screen.isFinishing) "closed" else describe(screen.window.decorView)
                if (shown.put(screen, now) != now) println("${screen.javaClass.simpleName}: $now")
            }
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun start(intent: Intent) {
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        screens += Robolectric.buildActivity(type, intent).setup().get()
    }

    private fun describe(view: View): String = when {
        view.visibility != View.VISIBLE -> ""
        view is WebView -> shadowOf(view).let { web ->
            web.lastLoadedUrl ?: web.lastLoadDataWithBaseURL?.data?.replace(Regex("<style[^<]*</style>|<[^>]+>|\\s+"), " ")?.trim()?.take(400).orEmpty()
        }
        view is TextView -> view.text.toString()
        view is ViewGroup -> (0 until view.childCount).map { describe(view.getChildAt(it)) }.filter { it.isNotBlank() }.joinToString(" | ")
        else -> ""
    }
}
