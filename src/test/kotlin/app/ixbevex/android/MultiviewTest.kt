/*
 * Checks MultiviewActivity: how its panes are laid out, that only one pane is heard at a time, and
 * that each pane falls back, advances and reports on its own. Activities come either from
 * MainActivity's multiview operation or are built directly from episode ids.
 */
package app.ixbevex.android

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.media3.ui.PlayerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment

class MultiviewTest : PlayTest() {
    /**
     * Prints the layout tree; a vertical layout of two horizontal rows with two panes each gives
     * V(H(pp)H(pp)).
     */
    private fun shape(v: View): String = if (v is LinearLayout) (if (v.orientation == LinearLayout.VERTICAL) "V" else "H") +
        (0 until v.childCount).joinToString("", "(", ")") { shape(v.getChildAt(it)) } else "p"
    private val MultiviewActivity.root get() = findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
    /**
     * In a grid, pane 3 is row 3/2 = 1, column 3%2 = 1; with no rows, as in V(pp), it is the
     * root's child i.
     */
    private fun MultiviewActivity.pane(i: Int) = (root.getChildAt(i / 2) as? LinearLayout)?.getChildAt(i % 2) as? ViewGroup ?: root.getChildAt(i) as ViewGroup
    private fun multi(vararg ids: Long) = Robolectric.buildActivity(MultiviewActivity::class.java,
        Intent(app, MultiviewActivity::class.java).putExtra(MultiviewActivity.EPISODES, ids)).setup()

    @Test
    fun panesShareTheScreenAndTheSound() {
        val ids = show("", "", "", "", "")
        // Five episodes exist, but only four are sent.
        val m = open(MultiviewActivity::class.java, "multiview", ids.take(4).joinToString(",", """{"episodes":[""", "]}") { """{"id":$it}""" })
        assertEquals("V(H(pp)H(pp))", shape(m.root))
        val views = (0..3).map { m.pane(it).getChildAt(0) as PlayerView }
        assertEquals(listOf(1f, 0f, 0f, 0f), views.map { it.p.volume })
        // Hiding and then showing a pane's controller moves the sound to that pane.
        views[2].hideController(); views[2].showController()
        assertEquals(listOf(0f, 0f, 1f, 0f), views.map { it.p.volume })
        assertEquals("V(H(pp)H(p))", shape(multi(*ids.take(3).toLongArray()).get().root))
        // Five ids still give the four-pane layout.
        assertEquals("V(H(pp)H(pp))", shape(multi(*ids.toLongArray()).get().root))
        val two = multi(ids[0], ids[1])
        assertEquals("V(pp)", shape(two.get().root))
        RuntimeEnvironment.setQualifiers("+land")
        two.configurationChange()
        // Turning to landscape puts two panes side by side.
        assertEquals("H(pp)", shape(two.get().root))
    }

    @Test
    fun eachPaneFallsBackAdvancesAndReports() {
        // Episode 0 offers a web page before the WAV, episode 1 the WAV and episode 2 nothing; the
        // panes show episodes 0 and 2.
        val ids = show("${v("/page")},${v("/v.wav")}", v("/v.wav"), "")
        val m = open(MultiviewActivity::class.java, "multiview", """{"episodes":[{"id":${ids[0]},"startMs":1000},{"id":${ids[2]}}]}""")
        val a = (m.pane(0).getChildAt(0) as PlayerView).p
        fun status(i: Int) = (m.pane(i).getChildAt(1) as TextView).text.toString()
        idleUntil { a.isPlaying && status(1) == "No playable video found for this episode." }
        assert(a.currentPosition >= 1000)
        a.seekTo(a.duration)
        // Seeking to the end reports episode 0 and moves pane 0's label on to the next episode.
        idleUntil { reported(ids[0]) && (m.pane(0).getChildAt(2) as TextView).text == "Show · Ep 1" }
        idleUntil { status(0) == "No playable video found for this episode." }
        tick(11)
        // An episode that never played is not reported, even after 11 s on the fake clock.
        assertFalse(reported(ids[2]))
    }
}
