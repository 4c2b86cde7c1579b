/*
 * Robolectric harness: every test starts the app with MainActivity launched and an https
 * MockWebServer on localhost answering from the routes map. It plays the page's part by calling
 * the JavaScript interface directly. PageShadow records each script the app evaluates, so send can
 * find the reply carrying its call id. idleUntil drives the main looper on the fake clock while
 * other threads run in real time. The repository helpers build index entries and serve the fixture
 * APKs.
 */
package app.ixbevex.android

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.webkit.ValueCallback
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import java.io.File
import java.lang.reflect.Proxy
import java.net.URLDecoder
import java.security.KeyStore
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowWebView

/** Keeps every script the app hands its pages, so replies and events are read in order. */
@Implements(WebView::class)
class PageShadow : ShadowWebView() {
    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        // Recorded before delegating; the list is static, so startApp clears it for each test.
        scripts += script
        super.evaluateJavascript(script, callback)
    }

    companion object {
        /**
         * Copy-on-write lets the list be scanned while scripts are still being added.
         */
        val scripts = CopyOnWriteArrayList<String>()
    }
}

const val MANGA = "eu.kanade.tachiyomi.extension.en.fixture"
const val ANIME = "eu.kanade.tachiyomi.animeextension.en.fixture"
val FIXTURES = File("target/fixtures")

/** A key store that build/fixtures.groovy made (password "fixture"). */
fun fixtureKeys(name: String): KeyStore = KeyStore.getInstance("PKCS12").apply {
    File(FIXTURES, "$name.p12").inputStream().use { load(it, "fixture".toCharArray()) }
}

/** SHA-256 of a fixture key's certificate, as a repository lists it. */
fun fingerprint(key: String): String =
    MessageDigest.getInstance("SHA-256").digest(fixtureKeys(key).getCertificate(key).encoded).joinToString("") { "%02x".format(it) }

/** TLS for a server on localhost with the fixtures' certificate, which the JVM's trust store setting trusts. */
fun fixtureTls(): SSLSocketFactory {
    // The store's password also unlocks its keys; a null trust manager and random source take the
    // JVM defaults.
    val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(fixtureKeys("server"), "fixture".toCharArray()) }
    return SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }.socketFactory
}

/**
 * The app as Robolectric starts it, with MainActivity launched and the web page's part played
 * through its JavaScript interface; an https site on this machine serves repositories and pages.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val app: App get() = RuntimeEnvironment.getApplication() as App
    val site = MockWebServer()
    /**
     * Keyed by the URL-decoded path and query, such as /anime/hoster?url=b; tests replace or
     * remove routes mid-test.
     */
    val routes = ConcurrentHashMap<String, MockResponse>()
    /**
     * Every request, answered or not, in arrival order.
     */
    val seen = CopyOnWriteArrayList<RecordedRequest>()
    lateinit var main: ActivityController<MainActivity>
    lateinit var base: String
    /**
     * Counter for call ids c1, c2 and so on, unique within a test.
     */
    private var calls = 0

    @Before
    fun startApp() {
        site.useHttps(fixtureTls())
        site.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                seen += request
                // Decoding lets a route written plainly match an encoded request; any other target
                // gets a 404 with the body missing.
                return routes[URLDecoder.decode(request.target, "UTF-8")] ?: MockResponse(404, body = "missing")
            }
        }
        site.start()
        base = "https://localhost:${site.port}"
        // The port changes per test, so the property is reset before the activity is built.
        System.setProperty("fixture.site", base)
        PageShadow.scripts.clear()
        // setup drives the launch intent through create, start and resume, so onCreate has wired
        // the bridge before any call.
        main = Robolectric.buildActivity(MainActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)).setup()
    }

    @After
    fun stopSite() = site.close()

    /** Runs the main looper on Robolectric's clock until [done], with real time for other threads. */
    fun idleUntil(timeoutMs: Long = 20_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            // Each pass advances the fake clock by 10 ms and runs what falls due. The sleep gives
            // IO threads real time, and the timeout is also measured in real time.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10))
            Thread.sleep(5)
        }
    }

    /** One operation as the page sends it; the reply as the page receives it: {result} or {error}. */
    fun send(op: String, args: String = "{}", answer: Boolean? = null): JsonObject {
        // Ids are unique within a test, so an earlier reply cannot match this prefix, which
        // includes the quotes MainActivity puts around the id.
        val id = "c${++calls}"
        val page = shadowOf(main.get().window.decorView.findViewWebView()).getJavascriptInterface("IxbeVex")
        (page as MainActivity.PageInterface).call(id, op, args)
        val prefix = "ixbevex.reply(\"$id\", "
        // The dialog must be answered before waiting on the reply, since the operation is
        // suspended on it.
        if (answer != null) {
            idleUntil { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
            ShadowAlertDialog.getLatestAlertDialog().getButton(
                if (answer) DialogInterface.BUTTON_POSITIVE else DialogInterface.BUTTON_NEGATIVE,
            ).performClick()
        }
        idleUntil { PageShadow.scripts.any { it.startsWith(prefix) } }
        // Removing the prefix and the closing parenthesis leaves the {result} or {error} object.
        return Json.parseToJsonElement(PageShadow.scripts.first { it.startsWith(prefix) }.removePrefix(prefix).removeSuffix(")")).jsonObject
    }

    /** The result of an operation that must succeed. */
    fun call(op: String, args: String = "{}", answer: Boolean? = null): JsonElement {
        val reply = send(op, args, answer)
        // The message includes the reply, so a failing operation shows its error.
        assertTrue("$op failed: $reply", "result" in reply)
        return reply["result"]!!
    }

    /**
     * For an operation that must fail; it throws if the reply carries a result instead.
     */
    fun error(op: String, args: String = "{}", answer: Boolean? = null): String =
        send(op, args, answer)["error"]!!.jsonPrimitive.content

    fun serve(path: String, body: String, type: String = "application/json") {
        routes[path] = MockResponse.Builder().body(body).setHeader("Content-Type", type).build()
    }

    fun serveFile(path: String, file: File, type: String = "application/octet-stream") {
        // Served as bytes rather than text, for APKs and other binary fixtures.
        routes[path] = MockResponse.Builder().body(Buffer().write(file.readBytes())).setHeader("Content-Type", type).build()
    }

    /** One index entry (v2) for a fixture APK. */
    fun ext(apk: String, pkg: String = MANGA, code: Int = 1, lib: String = "1.4") = buildJsonObject {
        put("packageName", pkg)
        put("name", if (pkg == ANIME) "Fixture Anime" else "Fixture")
        put("versionCode", code)
        put("versionName", "$lib.$code")
        put("extensionLib", lib)
        putJsonObject("resources") {
            put("apkUrl", "$base/repo/apk/$apk.apk")
            put("iconUrl", "$base/repo/icon/$pkg.png")
        }
    }

    /** A repository at /repo/ listing [entries], with repo.json when [name] is given. */
    fun serveRepo(vararg entries: JsonObject, name: String? = "Fixture Repo", key: String? = fingerprint("keyA")) {
        // repo.json is served only when name is given, and carries a fingerprint only when key is;
        // index.json is always replaced.
        if (name != null) serve("/repo/repo.json", buildJsonObject {
            putJsonObject("meta") { put("name", name); key?.let { put("signingKeyFingerprint", it) } }
        }.toString())
        serve("/repo/index.json", buildJsonObject {
            putJsonObject("extensionList") { put("extensions", buildJsonArray { entries.forEach { add(it) } }) }
        }.toString())
        // Every fixture APK is served whatever the entries list, so an entry can point one package
        // at another's APK.
        FIXTURES.listFiles { f -> f.name.endsWith(".apk") }!!.forEach { serveFile("/repo/apk/${it.name}", it) }
    }

    /** Adds the repository and installs the fixture extensions through the page's operations. */
    fun install(vararg pkgs: String = arrayOf(MANGA, ANIME)) {
        // The repository is added only when none exists, so a test can call install again without
        // a second addStore and dialog.
        if (app.extensions.repos().isEmpty()) {
            serveRepo(ext("manga-1"), ext("anime-1", ANIME, lib = "14"))
            call("addStore", """{"indexUrl":"$base/repo/index.json"}""", answer = true)
        }
        for (pkg in pkgs) call("updateExtension", """{"pkgName":"$pkg","patch":{"install":true}}""")
    }
}

/**
 * Searches depth first. A leaf that is not a WebView throws on the cast, which runCatching turns
 * into null. firstNotNullOf throws when no child holds a WebView.
 */
fun android.view.View.findViewWebView(): WebView =
    if (this is WebView) this else (this as android.view.ViewGroup).let { g ->
        (0 until g.childCount).firstNotNullOf { runCatching { g.getChildAt(it).findViewWebView() }.getOrNull() }
    }

/** [url] requested as the page's WebView requests it, answered by its client (MainActivity's). */
fun WebView.intercept(url: String): WebResourceResponse? = shadowOf(this).webViewClient.shouldInterceptRequest(this,
    Proxy.newProxyInstance(WebView::class.java.classLoader, arrayOf(WebResourceRequest::class.java)) { _, _, _ -> Uri.parse(url) } as WebResourceRequest)
