// Stand-in for the extension source API that extensions are compiled against: written from the app's calls.
package eu.kanade.tachiyomi.source.online

import eu.kanade.tachiyomi.network.GET
import eu.kanade.tachiyomi.network.NetworkHelper
import eu.kanade.tachiyomi.source.CatalogueSource
import eu.kanade.tachiyomi.source.model.Page
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Headers
import okhttp3.OkHttpClient
import okhttp3.Response
import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get

/** A catalogue source on a website, fetched through the app's shared client. */
abstract class HttpSource : CatalogueSource {
    protected val network: NetworkHelper by lazy { Injekt.get<NetworkHelper>() }

    abstract val baseUrl: String

    open val versionId: Int = 1

    override val id: Long by lazy { sourceId(name, lang, versionId) }

    open val headers: Headers by lazy { headersBuilder().build() }

    open val client: OkHttpClient get() = network.client

    protected open fun headersBuilder(): Headers.Builder =
        Headers.Builder().add("User-Agent", DEFAULT_USER_AGENT)

    /** The image url of a page whose imageUrl the page list left empty. */
    open suspend fun getImageUrl(page: Page): String = throw UnsupportedOperationException("Not used")

    /** Fetches [Page.imageUrl]; the caller closes the response. */
    open suspend fun getImage(page: Page): Response = withContext(Dispatchers.IO) {
        // Any status code comes back as a response here, while the library's getImage throws on an
        // unsuccessful response.
        client.newCall(GET(page.imageUrl!!, headers)).execute()
    }
}

internal const val DEFAULT_USER_AGENT =
    "Mozilla/5.0 (Linux; Android 10; K) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/149.0.0.0 Mobile Safari/537.36"

/** First 8 bytes of MD5("name/lang/versionId"), made positive. */
internal fun sourceId(name: String, lang: String, versionId: Int): Long {
    val bytes = MessageDigest.getInstance("MD5").digest("${name.lowercase()}/$lang/$versionId".toByteArray())
    val id = (0 until 8).fold(0L) { acc, i -> (acc shl 8) or (bytes[i].toLong() and 0xff) }
    return id and Long.MAX_VALUE
}
