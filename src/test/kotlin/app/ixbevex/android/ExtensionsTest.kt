/*
 * Drives repository and extension management through the page's operations, as MainActivity
 * receives them, against a fixture repository served by the harness. rows flattens listExtensions
 * into one string per extension, so a whole listing is checked in one assertion. patch sends a
 * single updateExtension flag. The tests cover repositories, listing with and without refresh,
 * install, update and uninstall, refused installs, older index formats and reloading after a
 * restart.
 */
package app.ixbevex.android

import app.ixbevex.android.ext.ExtensionManager
import java.io.File
import java.net.URLEncoder
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Test

class ExtensionsTest : AppTest() {
    private val add get() = """{"indexUrl":"$base/repo/index.json"}"""
    private val ok = """{"result":null}"""

    private fun patch(p: String, pkg: String = MANGA) =
        send("updateExtension", """{"pkgName":"$pkg","patch":{"$p":true}}""").toString()

    /** pkgName name versionName, then isInstalled hasUpdate isNsfw isObsolete as 1/0. */
    private fun rows(refresh: Boolean) = call("listExtensions", """{"refresh":$refresh}""").jsonArray.map { r ->
        val o = r.jsonObject
        // Flags are read from the JSON text, so a missing flag counts as 0; an installed extension
        // with an update gives 1100.
        listOf("pkgName", "name", "versionName").joinToString(" ") { o[it]!!.jsonPrimitive.content } + " " +
            listOf("isInstalled", "hasUpdate", "isNsfw", "isObsolete").joinToString("") { if (o[it].toString() == "true") "1" else "0" }
    }

    private fun versions() = app.extensions.installedList().map { it.versionName }.sorted()

    @Test
    fun repositories() {
        serveRepo(ext("manga-1"))
        // Declining the confirm dialog gives the error Cancelled and stores nothing.
        assertEquals("Cancelled", error("addStore", add, false))
        assertEquals("[]", call("listStores").toString())
        assertEquals("Repository URLs must start with https://", error("addStore", """{"indexUrl":"http://x/"}""", true))
        call("addStore", add, true)
        serve("/other/index.json", "[]")
        call("addStore", """{"indexUrl":"$base/other/"}""", true)
        assertEquals(
            """[{"indexUrl":"$base/repo/","name":"Fixture Repo"},{"indexUrl":"$base/other/","name":"${base.drop(8)}"}]""",
            call("listStores").toString(),
        )
        // The repo.json fingerprint becomes the signing key; the other repository has none.
        assertEquals(listOf(fingerprint("keyA"), null), app.extensions.repos().map { it.signingKey })
        call("removeStore", add)
        assertEquals("""[{"indexUrl":"$base/other/","name":"${base.drop(8)}"}]""", call("listStores").toString())
        // Once MainActivity is destroyed, the bridge has no confirm callback and addStore is
        // refused.
        main.pause().stop().destroy()
        val refused = runCatching { runBlocking { app.bridge.call("addStore", buildJsonObject { put("indexUrl", base) }) } }
        assertEquals("Open the app to add a repository", refused.exceptionOrNull()?.message)
    }

    @Test
    fun listExtensions() {
        install()
        val t = "$ANIME.t"
        serveRepo(ext("manga-1"), ext("manga-2", code = 2), ext("manga-lib2", "$MANGA.x", 2, "1.2"), ext("anime-torrent", t, 2, "14"))
        // Without refresh, the newly served entries do not appear; only the two installed
        // extensions show, with no updates.
        assertEquals(listOf("$MANGA Fixture 1.4.1 1000", "$ANIME Fixture Anime 14.1 1000"), rows(false))
        // After refresh, MANGA has an update but its row keeps the installed 1.4.1. The torrent
        // package is listed as not installed. The lib 1.2 package is absent. ANIME, no longer in
        // the index, is obsolete.
        assertEquals(listOf("$MANGA Fixture 1.4.1 1100", "$t Fixture 14.2 0000", "$ANIME Fixture 14.1 1001"), rows(true))
        val icon = call("listExtensions").jsonArray[0].jsonObject["iconUrl"]!!.jsonPrimitive.content
        // Icons go through the app's /icon route, with the repository URL encoded as u.
        assertEquals("/icon?u=" + URLEncoder.encode("$base/repo/icon/$MANGA.png", "UTF-8"), icon)
    }

    @Test
    fun installUpdateUninstall() {
        install(MANGA)
        val old = app.extensions.sources.values.first().javaClass.classLoader
        // Each install loads its sources through a class loader of its own, and an update replaces
        // it.
        assertNotSame(app.classLoader, old)
        assertEquals(listOf(1L), app.extensions.installedList().map { it.versionCode })
        serveRepo(ext("manga-1"), ext("manga-2", code = 2))
        rows(true)
        assertEquals(ok, patch("update"))
        assertEquals(listOf(2L), app.extensions.installedList().map { it.versionCode })
        assertEquals(listOf("1.4.2"), versions())
        assertNotSame(old, app.extensions.sources.values.first().javaClass.classLoader)
        assertEquals(ok, patch("uninstall"))
        assertEquals("[]", call("listSources").toString())
        // Uninstalling removes both the sources and the stored file under exts.
        assertFalse(File(app.filesDir, "exts/$MANGA.ext").exists())
    }

    private fun refused(e: JsonObject, pkg: String = MANGA, key: String? = fingerprint("keyA")): String {
        serveRepo(e, key = key)
        rows(true)
        return send("updateExtension", """{"pkgName":"$pkg","patch":{"install":true}}""")["error"]!!.jsonPrimitive.content
    }

    @Test
    fun refusals() {
        install(*emptyArray())
        val sig = "The extension's signature does not match its repository"
        // The anime-1 APK, listed under the manga package, is refused by its package name.
        assertEquals("Package name mismatch", refused(ext("anime-1")))
        assertEquals(sig, refused(ext("manga-keyB", code = 2)))
        assertEquals("Extension lib 1.2 is not supported (needs 1.4, 1.6)", refused(ext("manga-lib2", code = 2, lib = "1.2")))
        assertEquals("Torrent sources are not supported", refused(ext("anime-torrent", ANIME, 2, "14"), ANIME))
        serveRepo(ext("manga-1"), key = null)
        call("addStore", add, true)
        assertEquals(ok, patch("install"))
        // With no fingerprint in repo.json, an update signed by a key other than the installed one
        // is still refused.
        assertEquals(sig, refused(ext("manga-keyB", code = 2), key = null))
        assertEquals("Extension lib 1.2 is not supported (needs 1.4, 1.6)", refused(ext("manga-lib2", code = 2, lib = "1.2"), key = null))
        // A fresh manager loading from disk sees only the first install, so refused packages left
        // nothing behind.
        assertEquals(listOf("1.4.1"), ExtensionManager(app).apply { loadAll() }.installedList().map { it.versionName })
    }

    @Test
    fun legacyIndexes() {
        serveRepo()
        // A legacy entry uses pkg, version, code, nsfw and apk. nsfw 1 sets isNsfw, and the name
        // loses its prefix up to the colon.
        serve("/repo/index.json", """[{"pkg":"$MANGA","name":"Tachiyomi: Old","version":"1.4.1","code":1,"nsfw":1,"apk":"manga-1.apk"}]""")
        call("addStore", add, true)
        assertEquals(listOf("$MANGA Old 1.4.1 0010"), rows(false))
        assertEquals(ok, patch("install"))
        routes.remove("/repo/index.json")
        serve("/repo/index.min.json", """[{"pkg":"$MANGA","version":"1.4.2","code":2,"apk":"manga-2.apk"}]""")
        // With index.min.json and no name, the package name stands in for the extension name.
        assertEquals(listOf("$MANGA $MANGA 1.4.1 1100"), rows(true))
        assertEquals(ok, patch("update"))
        assertEquals(listOf("1.4.2"), versions())
        routes.remove("/repo/index.min.json")
        // With neither index file present, addStore fails and names the directory.
        assertEquals("No index found in $base/repo/", error("addStore", add, true))
    }

    @Test
    fun restartLoadsWhatWasInstalled() {
        install()
        // A stray .ext file written by hand is deleted by loadAll, while the two real installs
        // load again.
        val orphan = File(app.filesDir, "exts/$MANGA.x.ext").apply { writeText("x") }
        val again = ExtensionManager(app).apply { loadAll() }
        assertEquals(listOf("1.4.1", "14.1"), again.installedList().map { it.versionName }.sorted())
        assertEquals(5, again.sources.size + again.animeSources.size)
        assertFalse(orphan.exists())
    }
}
