/*
 * Shows a source's website in a WebView started from an intent carrying a URL. onCreate checks the
 * URL, sets up the view and loads the page. The back key moves through the page history, pause
 * flushes cookies, and destroy releases the WebView.
 */
package app.ixbevex.android

import android.app.Activity
import android.os.Bundle
import android.webkit.CookieManager
import android.webkit.WebView
import android.webkit.WebViewClient

import eu.kanade.tachiyomi.util.system.setDefaultSettings
import eu.kanade.tachiyomi.util.system.setUserAgent

/**
 * Opens a source's own website in a plain WebView so the user can deal with
 * whatever it asks for, such as a challenge or a login. Cookies are accepted,
 * including third-party ones, and flushed to disk on pause.
 */
class SiteActivity : Activity() {

    private lateinit var web: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing URL, or one that is not http or https, closes the activity at once, before web
        // is assigned.
        val url = intent.getStringExtra(URL)?.takeIf { it.startsWith("https://") || it.startsWith("http://") }
        if (url == null) {
            finish()
            return
        }

        web = WebView(this)
        web.setDefaultSettings()

        // Present a fixed mobile Chrome user agent instead of the WebView's own.
        web.setUserAgent(
            "Mozilla/5.0 (Linux; Android 10; K) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/149.0.0.0 Mobile Safari/537.36",
        )
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // another app.
        web.webViewClient = WebViewClient()

        CookieManager.getInstance().setAcceptThirdPartyCookies(web, true)

        setTitle(url)
        setContentView(web)
        web.loadUrl(url)
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Back steps through the page history first and leaves the activity only when there is
        // nothing to go back to.
        if (web.canGoBack()) web.goBack() else super.onBackPressed()
    }

    override fun onPause() {
        // Write the cookies set by the site to disk.
        CookieManager.getInstance().flush()
        super.onPause()
    }

    override fun onDestroy() {
        // The check is needed because the early finish in onCreate leaves web unassigned.
        if (::web.isInitialized) web.destroy()
        super.onDestroy()
    }

    companion object {
        /**
         * The intent extra key under which callers pass the page URL.
         */
        const val URL = "url"
    }
}
