package app.ixbevex.android

import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Test

class ExtensionsTest : AppTest() {
    @Test
    fun installLoadsTheApksClasses() {
        install()
        val rows = call("listSources").jsonArray.map { it.jsonObject }
        assertEquals(4, rows.size)
        val source = app.extensions.sources.values.first()
        assertNotSame(app.classLoader, source.javaClass.classLoader)
    }
}
