/*
 * Hosts the web app in a WebView and wires it to the app-wide bridge. Page calls arrive on
 * PageInterface, run on an IO coroutine and return to the page as reply scripts. The bridge
 * reaches back through four callbacks set in onCreate: confirm dialogs, player and multiview
 * launches, and events. Requests to the bridge's host are answered by LocalImages instead of the
 * network. onDestroy clears those callbacks and cancels the scope, so an operation that needs this
 * activity fails once it is gone.
 */
package app.ixbevex.android

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.webkit.JavascriptInterface
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

import app.ixbevex.android.bridge.Bridge
import app.ixbevex.android.bridge.LocalImages

import eu.kanade.tachiyomi.util.system.setDefaultSettings

import kotlin.coroutines.resume

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

/**
 * The launcher: a WebView showing the web app, whose operations reach [Bridge] through the
 * JavaScript interface `IxbeVex`, and whose images come from [LocalImages] on [Bridge.BASE].
 * Replies reach the page as `ixbevex.reply(id, {result}|{error})`, events as `ixbevex.event(json)`.
 */
class MainActivity : Activity() {
    private lateinit var web: WebView
    /**
     * SupervisorJob keeps one failed page call from cancelling the others; onDestroy cancels the
     * whole scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val app = application as App
        val images = LocalImages(app.bridge, app.store)
        web = WebView(this)
        web.setDefaultSettings()
        web.webViewClient = object : WebViewClient() {
            // Only the bridge's own host is served from LocalImages; returning null lets the
            // WebView fetch every other URL itself.
            override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? =
                if (request.url.host == Uri.parse(Bridge.BASE).host) images.serve(request.url) else null
        }
        web.addJavascriptInterface(PageInterface(app), "IxbeVex")

        // Bridge operations run on IO (see call), but the dialog must be built on the main thread,
        // hence the switch.
        app.bridge.confirm = { title, body -> withContext(Dispatchers.Main) { ask(title, body) } }
        app.bridge.player = { episodeId, startMs ->
            startActivity(
                Intent(this, PlayerActivity::class.java)
                    .putExtra(PlayerActivity.EPISODE, episodeId)
                    .putExtra(PlayerActivity.START_MS, startMs),
            )
        }
        app.bridge.multiview = { episodeIds, startMs ->
            startActivity(
                Intent(this, MultiviewActivity::class.java)
                    .putExtra(MultiviewActivity.EPISODES, episodeIds)
                    .putExtra(MultiviewActivity.START_MS, startMs),
            )
        }
        // Events can come from any thread, while evaluateJavascript needs the UI thread; event is
        // inserted as JSON text without quoting.
        app.bridge.events = { event -> runOnUiThread { toPage("ixbevex.event($event)") } }

        setContentView(web)
        web.loadUrl(WEB_APP)
    }

    /**
     * Suspends until the user taps a button or backs out. isActive guards each resume because
     * resuming a continuation twice throws.
     */
    private suspend fun ask(title: String, body: String): Boolean = suspendCancellableCoroutine { answer ->
        val dialog = AlertDialog.Builder(this)
            .setTitle(title)
            .setMessage(body)
            .setPositiveButton("Add") { _, _ -> if (answer.isActive) answer.resume(true) }
            .setNegativeButton("Cancel") { _, _ -> if (answer.isActive) answer.resume(false) }
            .setOnCancelListener { if (answer.isActive) answer.resume(false) }
            .show()
        // If the waiting call is cancelled, as when onDestroy cancels the scope, the dialog is
        // dismissed too.
        answer.invokeOnCancellation { dialog.dismiss() }
    }

    private fun toPage(script: String) = web.evaluateJavascript(script, null)

    /** What the page calls; each method runs on a WebView thread. */
    inner class PageInterface(private val app: App) {
        @JavascriptInterface
        fun call(id: String, op: String, args: String) {
            scope.launch(Dispatchers.IO) {
                val reply: JsonObject = try {
                    // Blank args count as an empty object; anything that is not a JSON object
                    // throws and becomes an error reply.
                    val a = Json.parseToJsonElement(args.ifBlank { "{}" }).jsonObject
                    buildJsonObject { put("result", app.bridge.call(op, a)) }
                } catch (e: Exception) {
                    // Every failure, parsing included, becomes {error}; an exception without a
                    // message is reported by its class's simple name.
                    buildJsonObject { put("error", e.message ?: e.javaClass.simpleName) }
                }
                // JsonPrimitive quotes and escapes the id, so id c1 with a null result gives
                // ixbevex.reply("c1", {"result":null}).
                withContext(Dispatchers.Main) { toPage("ixbevex.reply(${JsonPrimitive(id)}, $reply)") }
            }
        }

        @JavascriptInterface
        fun openSite(url: String) =
            startActivity(Intent(this@MainActivity, SiteActivity::class.java).putExtra(SiteActivity.URL, url))

        @JavascriptInterface
        fun openLicenses() = startActivity(Intent(this@MainActivity, LicensesActivity::class.java))
    }

    override fun onDestroy() {
        val bridge = (application as App).bridge
        // With the callbacks cleared, operations that need the activity fail; the tests expect
        // addStore to be refused with "Open the app to add a repository".
        bridge.confirm = null
        bridge.player = null
        bridge.multiview = null
        bridge.events = null
        // Cancelling before destroying the WebView stops pending replies, which switch to Main
        // before they touch the page.
        scope.cancel()
        web.destroy()
        super.onDestroy()
    }

    companion object {
        /** The web app's origin, the one LocalImages allows in its CORS header. */
        const val WEB_APP = "https://webui.example/"
    }
}
