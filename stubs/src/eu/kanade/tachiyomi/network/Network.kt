// Stand-in for the extension source API that extensions are compiled against: written from the app's calls.
package eu.kanade.tachiyomi.network

import android.content.Context
import android.webkit.CookieManager
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.Headers
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

fun GET(url: String, headers: Headers = Headers.headersOf()): Request =
    Request.Builder().url(url).headers(headers).build()

/** Holds the one HTTP client shared by the app and every source. */
class NetworkHelper(@Suppress("UNUSED_PARAMETER") context: Context) {
    /** Shares cookies with WebViews, so a site visited in the app lets its sources in. */
    val client: OkHttpClient = OkHttpClient.Builder().cookieJar(WebViewCookieJar()).build()
}

private class WebViewCookieJar : CookieJar {
    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        val manager = CookieManager.getInstance()
        for (cookie in cookies) manager.setCookie(url.toString(), cookie.toString())
    }

    override fun loadForRequest(url: HttpUrl): List<Cookie> =
        CookieManager.getInstance().getCookie(url.toString())
            ?.split(";")
            ?.mapNotNull { Cookie.parse(url, it.trim()) }
            .orEmpty()
}

/** Registered for extensions that ask for it; the app calls nothing on it, so it is empty. */
class JavaScriptEngine(@Suppress("UNUSED_PARAMETER") context: Context)
