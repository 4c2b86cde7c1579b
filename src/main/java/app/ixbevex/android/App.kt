/*
 * Registers shared singletons in Injekt when the process starts: the Application and Context,
 * JSON, ProtoBuf and XML serializers, a network helper and a JavaScript engine. It then builds the
 * extension manager, manga store and bridge that other code reads from this App instance.
 * Registration runs before those three are built, so any Injekt lookup made afterwards finds the
 * entries. Extensions load on a background thread, so the bridge exists before loading has
 * finished.
 */
package app.ixbevex.android

import android.app.Application
import android.content.Context
import app.ixbevex.android.bridge.Bridge
import app.ixbevex.android.bridge.MangaStore
import app.ixbevex.android.ext.ExtensionManager
import eu.kanade.tachiyomi.network.JavaScriptEngine
import eu.kanade.tachiyomi.network.NetworkHelper
import kotlinx.serialization.json.Json
import kotlinx.serialization.protobuf.ProtoBuf
import nl.adaptivity.xmlutil.serialization.XML
import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.addSingleton
import uy.kohesive.injekt.api.addSingletonFactory

class App : Application() {
    /**
     * Assigned once in onCreate; reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var extensions: ExtensionManager
        private set
    lateinit var store: MangaStore
        private set
    lateinit var bridge: Bridge
        private set

    override fun onCreate() {
        super.onCreate()
        Injekt.addSingleton<Application>(this@App)
        Injekt.addSingleton<Context>(this@App)
        Injekt.addSingletonFactory {
            Json {
                ignoreUnknownKeys = true
                // When encoding, null properties are left out; when decoding, a missing nullable
                // field becomes null.
                explicitNulls = false
            }
        }
        Injekt.addSingletonFactory { ProtoBuf }
        Injekt.addSingletonFactory {
            XML {
                // policyBuilder() is internal to xmlutil; defaultPolicy builds the same policy.
                defaultPolicy { ignoreUnknownChildren() }
            }
        }
        Injekt.addSingletonFactory { NetworkHelper(this@App) }
        Injekt.addSingletonFactory { JavaScriptEngine(this@App) }

        extensions = ExtensionManager(this@App)
        store = MangaStore(this@App)
        // The bridge gets the same manager and store instances that this App exposes.
        bridge = Bridge(extensions, store)
        // Load extensions off the main thread
        Thread { extensions.loadAll() }.start()
    }
}
