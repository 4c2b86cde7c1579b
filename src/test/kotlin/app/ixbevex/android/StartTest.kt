/*
 * Checks the app's start: Json, NetworkHelper with a client and JavaScriptEngine must be
 * registered in Injekt. MainActivity must load the web app and answer about with name, version and
 * revision. The JavaScript interface named IxbeVex must start SiteActivity with the URL as an
 * extra, and LicensesActivity. Requests to the web app's own origin must not be answered by the
 * app.
 */
package app.ixbevex.android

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
    /**
     * A getter, so each use finds the WebView of the current main activity.
     */
    private val web get() = main.get().window.decorView.findViewWebView()

    @Test
    fun appStartsJoinedToThePage() {
        assertNotNull(Injekt.get<Json>())
        assertNotNull(Injekt.get<NetworkHelper>().client)
        assertNotNull(Injekt.get<JavaScriptEngine>())
        assertEquals(MainActivity.WEB_APP, shadowOf(web).lastLoadedUrl)
        val about = call("about").jsonObject
        assertEquals(listOf("IxbeVex for Android", "0.2.6", "10"), listOf("name", "version", "revision").map { about[it]!!.jsonPrimitive.content })
    }

    @Test
    fun pageOpensScreensAndLoadsImages() {
        val page = shadowOf(web).getJavascriptInterface("IxbeVex") as MainActivity.PageInterface
        page.openSite("https://example.org/")
        // nextStartedActivity takes the intent off the shadow's queue, so the next read sees the
        // following start.
        shadowOf(main.get()).nextStartedActivity.let {
            assertEquals(SiteActivity::class.java.name, it.component!!.className)
            assertEquals("https://example.org/", it.getStringExtra(SiteActivity.URL))
        }
        page.openLicenses()
        assertEquals(LicensesActivity::class.java.name, shadowOf(main.get()).nextStartedActivity.component!!.className)

        // Only the app's image host is answered; the page's own files give null.
        assertNull(web.intercept("https://webui.example/app.js"))
    }
}
