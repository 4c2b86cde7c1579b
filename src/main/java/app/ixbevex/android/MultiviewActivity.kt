/*
 * Plays several episodes at once in one full-screen window, one pane per episode id from the
 * intent, and stops at MAX panes. Each pane owns an ExoPlayer that it builds when created. It
 * resolves its episode and video list on the IO dispatcher, checks each video before playing it,
 * and moves on to the next video or the next episode when needed. The activity lays the pane roots
 * out in a grid and gives the sound to one pane. A main-thread ticker reports every pane's
 * position every ten seconds, and onStop and onDestroy report once more before pausing or
 * releasing.
 */
package app.ixbevex.android

import android.app.Activity
import android.content.res.Configuration
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView

import eu.kanade.tachiyomi.animesource.model.Video
import eu.kanade.tachiyomi.animesource.online.AnimeHttpSource

import app.ixbevex.android.bridge.toSEpisode
import app.ixbevex.android.bridge.videosOf

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Watches up to [MAX] episodes at once inside a single window.
 *
 * Each pane loads its episode's video through the extension host and plays it
 * with its own player and its own playback reporting.
 */
class MultiviewActivity : Activity() {

    /**
     * Runs on the main thread with a SupervisorJob, so a failed load in one pane does not cancel
     * the others; onDestroy cancels all of it.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val ticker = Handler(Looper.getMainLooper())
    /**
     * The order of panes is the order of the intent's episodes; this sets their layout order and
     * makes the first pane the one that starts with sound.
     */
    private val panes = ArrayList<Pane>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Without an episode id array there is nothing to show, so the activity closes at once.
        val episodes = intent.getLongArrayExtra(EPISODES)
        if (episodes == null) {
            finish()
            return
        }
        // A missing start array becomes all zeros, and a short one is padded by getOrElse: with
        // three episodes and [5000], the starts are 5000, 0, 0.
        val startsAt = intent.getLongArrayExtra(START_MS) ?: LongArray(episodes.size)
        if (episodes.isEmpty()) {
            finish()
            return
        }

        // Only the first MAX ids are used; given six ids, the last two are dropped.
        episodes.take(MAX).forEachIndexed { index, episode ->
            panes += Pane(episode, startsAt.getOrElse(index) { 0L })
        }

        // The panes must exist before this call, because layoutPanes reads their roots.
        setContentView(layoutPanes())

        // The first pane starts with the sound.
        listen(panes.first())

        hideBars()

        // Record watch time for every pane, not only the one with sound.
        ticker.post(object : Runnable {
            override fun run() {
                // report() sends nothing for a pane whose duration is not yet known.
                panes.forEach { it.report() }
                // The runnable reposts itself, so reports continue until onDestroy removes its
                // callbacks.
                ticker.postDelayed(this, 10_000)
            }
        })
    }

    /** Up to two panes share one line; more are laid out in rows of two. */
    private fun layoutPanes(): View {
        // Orientation only matters for one or two panes: portrait stacks them, landscape puts them
        // side by side.
        val portrait =
            resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
        val roots = panes.map { it.root }

        return if (roots.size <= 2) {
            row(portrait, roots)
        } else {
            // With three panes the chunks are [a, b] and [c], giving two rows stacked top to
            // bottom; c alone fills the width of its row.
            val rows = roots.chunked(2).map { row(vertical = false, it) }
            row(vertical = true, rows)
        }
    }

    /** Splits [views] either side by side or top to bottom, sharing the space. */
    private fun row(vertical: Boolean, views: List<View>): LinearLayout =
        LinearLayout(this).apply {
            orientation = if (vertical) LinearLayout.VERTICAL else LinearLayout.HORIZONTAL
            setBackgroundColor(Color.BLACK)

            // Each view is detached from its old parent first, because a view can have only one
            // parent and the pane roots move between layouts when the layout is rebuilt.
            views.forEach { view ->
                (view.parent as? ViewGroup)?.removeView(view)

                // Zero size with weight 1 on the split axis gives each view an equal share, and
                // the cross axis fills the parent.
                val lp = LinearLayout.LayoutParams(0, 0, 1f)
                if (vertical) lp.width = ViewGroup.LayoutParams.MATCH_PARENT
                else lp.height = ViewGroup.LayoutParams.MATCH_PARENT
                // The 2-pixel margins leave thin black gaps between the panes.
                lp.setMargins(2, 2, 2, 2)

                addView(view, lp)
            }
        }

    /** Rebuilds the layout for the new orientation. */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Only the containers are new; the same pane roots and players move into them, so playback
        // carries on.
        setContentView(layoutPanes())
    }

    /** Points the sound at one pane and leaves the others muted. */
    private fun listen(pane: Pane) {
        // Panes are compared by identity, so only the chosen pane gets full volume.
        panes.forEach { it.player.volume = if (it === pane) 1f else 0f }
    }

    override fun onStop() {
        super.onStop()
        // Each position is reported before pausing, so the last watch point is recorded.
        panes.forEach {
            it.report()
            it.player.pause()
        }
    }

    override fun onDestroy() {
        // report() reads the player, so it must run before release().
        panes.forEach {
            it.report()
            it.player.release()
        }
        // A null token removes every pending callback, which ends the ticker loop.
        ticker.removeCallbacksAndMessages(null)
        scope.cancel()
        super.onDestroy()
    }

    @Suppress("DEPRECATION")
    private fun hideBars() {
        // API 30 and later use the insets controller; older versions fall back to the deprecated
        // visibility flags, hence the suppression.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.insetsController?.run {
                systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                hide(WindowInsets.Type.systemBars())
            }
        } else {
            window.decorView.systemUiVisibility = (
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    or View.SYSTEM_UI_FLAG_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                )
        }
    }

    /** One episode playing in one pane, with its own player. */
    private inner class Pane(episode: Long, startMs: Long) {
        /**
         * Properties are set up in declaration order, so view exists before player attaches to it,
         * and init, running last, sees every field.
         */
        val view = PlayerView(this@MultiviewActivity).apply {
            keepScreenOn = true
            setShutterBackgroundColor(Color.BLACK)
            setShowBuffering(PlayerView.SHOW_BUFFERING_WHEN_PLAYING)
        }

        /** Shown while loading, and again if this pane fails. */
        val status = TextView(this@MultiviewActivity).apply {
            gravity = Gravity.CENTER
            setTextColor(Color.WHITE)
            textSize = 14f
            setPadding(24, 24, 24, 24)
            text = "Loading video…"
        }

        /** Title of the episode in this pane. */
        val label = TextView(this@MultiviewActivity).apply {
            setTextColor(Color.WHITE)
            textSize = 12f
            setShadowLayer(4f, 0f, 1f, Color.BLACK)
            setPadding(16, 12, 16, 12)
        }

        /**
         * The child order sets the stacking: video at the bottom, the status text over it, then
         * the title pinned to the top-start corner.
         */
        val root = FrameLayout(this@MultiviewActivity).apply {
            setBackgroundColor(Color.BLACK)
            addView(view)
            addView(status)
            addView(label, FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.TOP or Gravity.START,
            ))
        }

        val player: ExoPlayer = ExoPlayer.Builder(this@MultiviewActivity)
            .setSeekBackIncrementMs(10_000)
            .setSeekForwardIncrementMs(10_000)
            .build()
            .also { view.player = it }

        /**
         * Set only once a load resolves; play() does nothing until then.
         */
        private var source: AnimeHttpSource? = null

        /**
         * Also serves as a token: a load whose id no longer matches this value is stale and stops.
         */
        var episodeId: Long = episode

        private var videos: List<Video> = emptyList()
        /**
         * Index into videos of the video being tried; play() uses it to drop stale probes.
         */
        private var current = 0
        /**
         * The id of the chapter whose sourceOrder is one higher, or null at the end of the list,
         * in which case the pane stops when playback ends.
         */
        private var next: Long? = null

        init {
            // Showing a pane's controls also shows its title and gives it the sound.
            view.setControllerVisibilityListener(PlayerView.ControllerVisibilityListener { visibility ->
                label.visibility = visibility
                if (visibility == View.VISIBLE) listen(this@Pane)
            })

            player.addListener(object : Player.Listener {
                override fun onPlaybackStateChanged(state: Int) {
                    // The status overlay is hidden only once the player is ready.
                    if (state == Player.STATE_READY) status.visibility = View.GONE
                    if (state == Player.STATE_ENDED) {
                        // The finished episode is reported before load() changes episodeId and
                        // clears the media.
                        report()
                        next?.let { load(it, 0) }
                    }
                }

                override fun onPlayerError(error: PlaybackException) {
                    // A playback error moves on to the next video at the current position.
                    tryNext(player.currentPosition, "Could not play this video (${error.errorCodeName}).")
                }
            })

            // Building a pane starts its loading right away.
            load(episode, startMs)
        }

        /** Loads episode [id] into this pane and remembers the episode after it. */
        fun load(id: Long, startMs: Long) {
            // Set first, so a load still running for an earlier id sees the mismatch and gives up.
            this.episodeId = id
            videos = emptyList()
            // The previous episode's media leaves the player, so report() stays silent until the
            // new video is ready.
            player.stop()
            player.clearMediaItems()
            status.visibility = View.VISIBLE
            status.text = "Loading video…"

            val app = application as App
            scope.launch {
                try {
                    val (src, episode, title) = withContext(Dispatchers.IO) {
                        // error() throws, and the catch below shows its message in the status
                        // text.
                        val chapter = app.store.chapter(id) ?: error("Unknown episode")
                        val manga = app.store.manga(chapter.manga) ?: error("Unknown title")
                        val animeSource = app.bridge.animeSource(manga.source) as? AnimeHttpSource
                            ?: error("This source cannot play videos")
                        // A chapter with sourceOrder 7 is followed by the one with sourceOrder 8,
                        // if it exists.
                        val following = app.store.chapters(manga.id)
                            .firstOrNull { it.sourceOrder == chapter.sourceOrder + 1 }
                        next = following?.id
                        Triple(animeSource, chapter.toSEpisode(), "${manga.title} · ${chapter.name}")
                    }
                    // This is checked again after each suspension, because load() may have been
                    // called for another episode in the meantime.
                    if (this@Pane.episodeId != id) return@launch // a newer load won

                    source = src
                    label.text = title

                    videos = withContext(Dispatchers.IO) { videosOf(src, episode) }
                    if (this@Pane.episodeId != id) return@launch

                    if (videos.isEmpty()) {
                        status.text = "No playable video found for this episode."
                        return@launch
                    }
                    // Playback begins with the first video at the requested position.
                    play(0, startMs)
                } catch (e: Throwable) {
                    // Any failure is shown as text in the pane, with a fallback when the exception
                    // has no message.
                    status.text = e.message ?: "Could not load this episode."
                }
            }
        }

        fun play(index: Int, startMs: Long) {
            val src = source ?: return
            current = index
            // The caller must pass an index in range; tryNext() checks the bound before calling.
            val video = videos[index]
            val headers = video.requestHeaders(src)

            // Probes the video off the main thread before handing it to the player.
            scope.launch {
                val kind = withContext(Dispatchers.IO) {
                    // If the probe fails, the video is treated as FILE, so the player still tries
                    // it.
                    runCatching { probeVideo(src.client, video.videoUrl, headers) }
                        .getOrDefault(VideoKind.FILE)
                }
                // A newer play() has changed current, so this probe's result is dropped.
                if (current != index) return@launch

                // A PAGE result is skipped and the next video is tried from the same start
                // position.
                if (kind == VideoKind.PAGE) {
                    tryNext(startMs, "This source sent a web page instead of a video.")
                    return@launch
                }
                player.setMediaSource(videoSource(src, video, headers, kind))
                // The seek comes before prepare(), so playback starts at startMs instead of zero.
                player.seekTo(startMs)
                player.prepare()
                player.playWhenReady = true
            }
        }

        fun tryNext(from: Long, message: String) {
            // With three videos, a failure at index 1 tries index 2; a failure at index 2 shows
            // the message.
            if (current + 1 < videos.size) play(current + 1, from)
            else {
                status.visibility = View.VISIBLE
                status.text = message
            }
        }

        fun report() {
            // Before the media is ready the duration is not positive, so nothing is sent.
            val duration = player.duration.takeIf { it > 0 } ?: return
            (application as App).bridge.emit(buildJsonObject {
                put("event", "playback")
                put("chapterId", episodeId)
                put("positionMs", player.currentPosition)
                put("durationMs", duration)
            })
        }
    }

    companion object {
        /**
         * Intent extra keys; both values are long arrays whose indexes line up.
         */
        const val EPISODES = "episodes"
        const val START_MS = "startMs"
        const val MAX = 4
    }
}
