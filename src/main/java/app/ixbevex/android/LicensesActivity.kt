/*
 * Shows the open-source license page. It reads the bundled aboutlibraries JSON, renders it into
 * one HTML string and loads that into a WebView that fills the screen. Libraries are listed by
 * name. The license ids gathered while listing them drive a second section of collapsible license
 * texts.
 */
package app.ixbevex.android

import android.app.Activity
import android.os.Bundle
import android.text.Html
import android.webkit.WebView
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class LicensesActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val web = WebView(this)
        setContentView(web)
        // With no base URL, the HTML is loaded as UTF-8 data.
        web.loadDataWithBaseURL(null, page(), "text/html", "utf-8", null)
    }

    private fun page(): String {
        val raw = resources.openRawResource(R.raw.aboutlibraries)
            .bufferedReader().use { it.readText() }
        val root = Json.parseToJsonElement(raw).jsonObject
        // With no "licenses" object, every license name falls back to its raw id and the texts
        // section is empty.
        val catalog = root["licenses"]?.jsonObject ?: JsonObject(emptyMap())

        fun esc(s: String?) = Html.escapeHtml(s ?: "")
        fun str(o: JsonObject, k: String) = o[k]?.jsonPrimitive?.content

        val libs = root["libraries"]?.jsonArray.orEmpty()
            .map { it.jsonObject }
            .sortedBy { str(it, "name")?.lowercase() }
        // A sorted set removes ids shared by several libraries and orders the license texts by id.
        val used = sortedSetOf<String>()
        val libsHtml = libs.joinToString("") { lib ->
            val ids = lib["licenses"]?.jsonArray.orEmpty()
                .map { it.jsonPrimitive.content }
            // This side effect fills the set that bodiesHtml reads, so libsHtml must be built
            // first.
            used.addAll(ids)
            val names = ids.joinToString(", ") { id ->
                catalog[id]?.jsonObject?.let { str(it, "name") } ?: id
            }
            val site = str(lib, "website")
            val title = esc(str(lib, "name") ?: str(lib, "uniqueId"))
            val name = if (site != null) "<a href=\"${esc(site)}\">$title</a>" else title
            val version = esc(str(lib, "artifactVersion"))
            val coord = esc(str(lib, "uniqueId"))
            "<li><b>$name</b> $version" +
                "<br><small>$coord · ${esc(names.ifEmpty { "see the project" })}</small></li>"
        }
        val bodiesHtml = used.joinToString("") { id ->
            val lic = catalog[id]?.jsonObject ?: return@joinToString ""
            val lname = esc(str(lic, "name") ?: id)
            // The full text is used when present, otherwise the URL. If both are missing, the
            // block is empty.
            val body = esc(str(lic, "content") ?: str(lic, "url"))
            "<details><summary>$lname</summary><pre>$body</pre></details>"
        }
        return """<!doctype html><meta name="viewport" content="width=device-width,initial-scale=1">
            <style>body{font:15px/1.5 sans-serif;margin:16px;color:#e5e5e5;background:#141414}a{color:#ff6f91}
            li{margin:.6em 0}small{color:#a3a3a3}pre{white-space:pre-wrap;font-size:12px}summary{font-weight:600;margin:.4em 0}</style>
            <h2>Open-source licenses</h2>
            <p>IxbeVex for Android ${esc(BuildConfig.VERSION_NAME)} includes software from
            <a href="https://github.com/mihonapp/mihon">Mihon</a> (Copyright the Mihon open source project and Tachiyomi contributors)
            and <a href="https://github.com/aniyomiorg/aniyomi">Aniyomi</a> (Copyright the Aniyomi open source project),
            licensed under the Apache License, Version 2.0, with changes described in the app's NOTICE.</p>
            <h3>Libraries</h3><ul>$libsHtml</ul><h3>License texts</h3>$bodiesHtml"""
    }
}
