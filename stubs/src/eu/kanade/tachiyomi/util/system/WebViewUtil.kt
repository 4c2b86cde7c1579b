// Stand-in for the extension source API that extensions are compiled against: written from the app's calls.
package eu.kanade.tachiyomi.util.system

import android.annotation.SuppressLint
import android.webkit.WebView

/** Turns on what sites need: JavaScript and DOM storage. */
@SuppressLint("SetJavaScriptEnabled")
fun WebView.setDefaultSettings() {
    // The library's version also sets viewport, overview, zoom and cache settings.
    settings.javaScriptEnabled = true
    settings.domStorageEnabled = true
}

fun WebView.setUserAgent(ua: String) {
    settings.userAgentString = ua
}
