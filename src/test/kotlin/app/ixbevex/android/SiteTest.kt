/*
 * Tests SiteActivity and LicensesActivity under Robolectric. SiteActivity is expected to load the
 * URL it is given in a WebView with a mobile user agent, and to finish at once when it gets no web
 * URL. A cookie set in CookieManager must then reach requests that the fixture manga source makes.
 * Back first steps through the WebView's history and closes the screen only when none is left. The
 * licence page must list each library once, sorted without regard to case, under two licence
 * groups.
 */
package app.ixbevex.android

import android.content.Intent
import android.webkit.CookieManager
import android.webkit.WebView
import eu.kanade.tachiyomi.extension.en.fixture.FixtureManga
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class SiteTest : AppTest() {
    /**
     * setup() runs create, start and resume, so a finish decided in onCreate shows in isFinishing
     * on the returned controller; a null url puts a null extra.
     */
    private fun site(url: String?) = Robolectric.buildActivity(
        SiteActivity::class.java, Intent(app, SiteActivity::class.java).putExtra(SiteActivity.URL, url),
    ).setup()

    @Test
    fun siteOpensWithMobileAgentAndSharesCookies() {
        val screen = site("$base/en/")
        val web = screen.get().window.decorView.findViewWebView()
        assertEquals("$base/en/", shadowOf(web).lastLoadedUrl)
        assertTrue(web.settings.userAgentString.contains("Mobile Safari"))

        CookieManager.getInstance().setCookie("$base/en/", "challenge=passed")
        // The cookie is set before pause, and a request that the source makes after the pause must
        // carry it in its Cookie header.
        screen.pause()
        serve("/en/popular?page=1", """{"items":[],"next":false}""")
        runBlocking { FixtureManga("en").getPopularManga(1) }
        assertEquals("challenge=passed", seen.last().headers["Cookie"])

        // After two entries are pushed, the first back press only steps back in the WebView and
        // keeps the screen open; the second, with no history left, finishes it.
        shadowOf(web).pushEntryToHistory("$base/en/next")
        shadowOf(web).pushEntryToHistory("$base/en/")
        screen.get().onBackPressed()
        assertEquals(false, screen.get().isFinishing)
        screen.get().onBackPressed()
        assertTrue(screen.get().isFinishing)
    }

    @Test
    fun siteClosesWithoutAWebUrl() {
        assertTrue(site(null).get().isFinishing)
        // A file: URL is refused just as a missing one is.
        assertTrue(site("file:///etc/passwd").get().isFinishing)
    }

    @Test
    fun licencesListEachLibraryOnceSorted() {
        val screen = Robolectric.buildActivity(LicensesActivity::class.java).setup().get()
        val html = shadowOf(screen.window.decorView.findViewWebView()).lastLoadDataWithBaseURL.data
        val names = Regex("<b><a href=\"[^\"]+\">([^<]+)</a></b>").findAll(html).map { it.groupValues[1] }.toList()
        assertTrue(names.size > 10)
        // Order is compared on lowercased names, so case does not decide where a name sits.
        assertEquals(names.sortedBy { it.lowercase() }, names)
        assertEquals(names.distinct(), names)
        assertTrue(html.contains("Injekt</a></b> 1.16.1<br><small>uy.kohesive.injekt:injekt-core · MIT License"))
        listOf("xmlutil</a></b> 0.86.3", "kotlinx-serialization-protobuf ·").forEach { assertTrue(it, it in html) }
        assertEquals(listOf("Apache License 2.0", "MIT License"), Regex("<summary>([^<]+)</summary>").findAll(html).map { it.groupValues[1] }.toList())
    }
}
