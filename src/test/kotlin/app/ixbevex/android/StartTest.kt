package app.ixbevex.android

import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.webkit.WebResourceRequest
import androidx.media3.ui.PlayerView
import app.ixbevex.android.bridge.Bridge
import eu.kanade.tachiyomi.network.JavaScriptEngine
import eu.kanade.tachiyomi.network.NetworkHelper
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get

class StartTest : AppTest() {
    private val web get() = main.get().window.decorView.findViewWebView()

    @Test
    fun appStartsJoinedToThePage() {
        assertNotNull(Injekt.get<Json>())
        assertNotNull(Injekt.get<NetworkHelper>().client)
        assertNotNull(Injekt.get<JavaScriptEngine>())
        assertEquals(MainActivity.WEB_APP, shadowOf(web).lastLoadedUrl)
        val about = call("about").jsonObject
        assertEquals(listOf("IxbeVex for Android", "0.2.6", "10"), listOf("name", "version", "revision").map { about[it]!!.jsonPrimitive.content })
        assertEquals("Unknown operation nope", error("nope"))
    }

    @Test
    fun playerLayoutHoldsEveryViewItLooksUp() {
        val root = LayoutInflater.from(main.get()).inflate(R.layout.player, null)
        listOf(R.id.status, R.id.seek_hint).forEach { assertNotNull(root.findViewById<View>(it)) }
        val player = root.findViewById<PlayerView>(R.id.player_view)!!
        listOf(R.id.title, R.id.episode, R.id.remaining, R.id.back, R.id.rewind, R.id.forward, R.id.tracks, R.id.speed, R.id.quality, R.id.next)
            .forEach { assertNotNull(player.findViewById<View>(it)) }
    }

    @Test
    fun pageOpensScreensAndLoadsImages() {
        val page = shadowOf(web).getJavascriptInterface("IxbeVex") as MainActivity.PageInterface
        page.openSite("https://example.org/")
        shadowOf(main.get()).nextStartedActivity.let {
            assertEquals(SiteActivity::class.java.name, it.component!!.className)
            assertEquals("https://example.org/", it.getStringExtra(SiteActivity.URL))
        }
        page.openLicenses()
        assertEquals(LicensesActivity::class.java.name, shadowOf(main.get()).nextStartedActivity.component!!.className)

        val client = shadowOf(web).webViewClient
        fun request(url: String) = object : WebResourceRequest {
            override fun getUrl() = Uri.parse(url)
            override fun isForMainFrame() = false
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        assertEquals(404, client.shouldInterceptRequest(web, request("${Bridge.BASE}/nothing"))!!.statusCode)
        assertNull(client.shouldInterceptRequest(web, request("https://webui.example/app.js")))
    }
}
