package app.ixbevex.android

import android.app.AlertDialog
import android.app.PictureInPictureParams
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.util.Rational
import android.view.GestureDetector
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.widget.FrameLayout
import android.widget.TextView

import androidx.media3.common.C
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import androidx.media3.ui.TrackSelectionDialogBuilder

import app.ixbevex.android.bridge.toSEpisode
import app.ixbevex.android.bridge.videosOf

import eu.kanade.tachiyomi.animesource.model.SEpisode
import eu.kanade.tachiyomi.animesource.model.Video
import eu.kanade.tachiyomi.animesource.online.AnimeHttpSource

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Full-screen video player with audio/subtitle track picking, speed and quality choice, tap gestures
 * and episode auto-advance. A video that turns out to be a web page or fails to play falls back to the
 * next video of the episode. Position is reported to the bridge.
 */
class PlayerActivity : android.app.Activity() {
    private lateinit var player: ExoPlayer
    private lateinit var view: PlayerView
    private lateinit var status: TextView
    private lateinit var seekHint: TextView
    private lateinit var titleText: TextView
    private lateinit var remaining: TextView
    private lateinit var episodeText: TextView
    private lateinit var speedButton: TextView
    private lateinit var qualityButton: TextView
    private lateinit var nextButton: TextView

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val ticker = Handler(Looper.getMainLooper())
    private var source: AnimeHttpSource? = null
    internal var videos: List<Video> = emptyList()
    internal var current = 0
    private var episodeId = 0L
    // The following episode within the same title, resolved when the current one loads.
    private var nextEpisode: Long? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Landscape only, either way round following the sensor.
        requestedOrientation = android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        setContentView(R.layout.player)
        view = findViewById(R.id.player_view)
        status = findViewById(R.id.status)
        seekHint = findViewById(R.id.seek_hint)
        titleText = view.findViewById(R.id.title)
        episodeText = view.findViewById(R.id.episode)
        remaining = view.findViewById(R.id.remaining)
        speedButton = view.findViewById(R.id.speed)
        qualityButton = view.findViewById(R.id.quality)
        nextButton = view.findViewById(R.id.next)

        view.findViewById<View>(R.id.back).setOnClickListener { finish() }
        view.findViewById<View>(R.id.rewind).setOnClickListener { seekBy(-10_000) }
        view.findViewById<View>(R.id.forward).setOnClickListener { seekBy(10_000) }
        view.findViewById<View>(R.id.tracks).setOnClickListener { pickTracks() }
        speedButton.setOnClickListener { pickSpeed() }
        qualityButton.setOnClickListener { pickQuality() }
        nextButton.setOnClickListener {
            val next = nextEpisode ?: return@setOnClickListener
            // Reports before load() because load() overwrites episodeId at once, and the position
            // must be filed under the episode being left.
            report()
            load(next, 0)
        }

        // A single tap toggles the controller; a double tap seeks back or forward depending on the side.
        val gestures = GestureDetector(this, object : GestureDetector.SimpleOnGestureListener() {
            override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
                if (view.isControllerFullyVisible) view.hideController() else view.showController()
                return true
            }
            override fun onDoubleTap(e: MotionEvent): Boolean {
                // Left half of the view rewinds, right half skips ahead.
                seekBy(if (e.x < view.width / 2) -10_000 else 10_000)
                return true
            }
            // Claiming the down event lets the detector see the rest of the gesture, so taps and
            // double taps are recognised.
            override fun onDown(e: MotionEvent) = true
        })
        view.setOnTouchListener { _, event -> gestures.onTouchEvent(event) }
        hideBars()

        player = ExoPlayer.Builder(this)
            .setSeekBackIncrementMs(10_000)
            .setSeekForwardIncrementMs(10_000)
            .build()
        view.player = player
        player.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(state: Int) {
                if (state == Player.STATE_READY) status.visibility = View.GONE
                if (state == Player.STATE_ENDED) {
                    // Same ordering as Play Next: report under the finished episode's id before
                    // load() replaces it.
                    report()
                    // Continuous playback: roll into the next episode when this one finishes.
                    nextEpisode?.let { load(it, 0) }
                }
            }
            override fun onPlayerError(error: PlaybackException) {
                // Try the next video from the current position before showing the error.
                next(player.currentPosition, "Could not play this video (${error.errorCodeName}).")
            }
        })

        load(intent.getLongExtra(EPISODE, 0), intent.getLongExtra(START_MS, 0))

        ticker.post(object : Runnable {
            override fun run() { report(); ticker.postDelayed(this, 10_000) }
        })
        // Keep the time-left readout live.
        ticker.post(object : Runnable {
            override fun run() {
                // Blank while the duration is not yet known.
                val left = (player.duration - player.currentPosition).takeIf { player.duration > 0 }
                remaining.text = left?.let { clock(it) } ?: ""
                ticker.postDelayed(this, 500)
            }
        })
    }

    private fun load(episodeId: Long, startMs: Long) {
        this.episodeId = episodeId
        // Clears the old list so a quality pick or fallback during loading cannot index the
        // previous episode's videos.
        videos = emptyList()
        // The previous episode's media leaves the player, so nothing is reported under this
        // episode until its own video is ready.
        player.stop()
        player.clearMediaItems()
        status.visibility = View.VISIBLE
        status.text = "Loading video…"
        val app = application as App
        scope.launch {
            try {
                val loaded = withContext(Dispatchers.IO) {
                    val chapter = app.store.chapter(episodeId) ?: error("Unknown episode")
                    val manga = app.store.manga(chapter.manga) ?: error("Unknown title")
                    val src = app.bridge.animeSource(manga.source) as? AnimeHttpSource
                        ?: error("This source cannot play videos")
                    // The next episode is the one whose sourceOrder is exactly one higher; none
                    // means auto-advance and the Next button are off.
                    val next = app.store.chapters(manga.id)
                        .firstOrNull { it.sourceOrder == chapter.sourceOrder + 1 }?.id
                    Loaded(src, chapter.toSEpisode(), manga.title, chapter.name, next)
                }
                // The user may have moved on while we resolved the stream (auto-advance, Play Next):
                // applying the now-stale episode would hijack the player into an episode they didn't ask for.
                if (this@PlayerActivity.episodeId != episodeId) return@launch
                source = loaded.source
                nextEpisode = loaded.next
                titleText.text = loaded.title
                episodeText.text = loaded.name
                nextButton.visibility = if (loaded.next != null) View.VISIBLE else View.GONE
                val list = withContext(Dispatchers.IO) { videosOf(loaded.source, loaded.episode) }
                // videosOf suspends as well, so the episode may have changed again while the list
                // was fetched; the same guard drops a stale list before it replaces the newer one.
                if (this@PlayerActivity.episodeId != episodeId) return@launch
                videos = list
                // Only show the quality picker when there's more than one video to choose from.
                qualityButton.visibility = if (videos.size > 1) View.VISIBLE else View.GONE
                if (videos.isEmpty()) {
                    status.text = "No playable video found for this episode."
                } else {
                    play(0, startMs)
                }
            } catch (t: Throwable) {
                status.text = t.message ?: "Could not load this episode."
            }
        }
    }

    private fun seekBy(deltaMs: Long) {
        // Unknown duration is not positive, so only the lower bound applies then. At 5000 ms a
        // -10000 jump lands on 0.
        val target = (player.currentPosition + deltaMs).coerceIn(0, player.duration.takeIf { it > 0 } ?: Long.MAX_VALUE)
        player.seekTo(target)
        // A short-lived side indicator so the jump doesn't vanish silently.
        seekHint.text = if (deltaMs < 0) "−10s" else "+10s"
        val lp = seekHint.layoutParams as FrameLayout.LayoutParams
        lp.gravity = (if (deltaMs < 0) Gravity.START else Gravity.END) or Gravity.CENTER_VERTICAL
        // On a 2400 px wide screen this is 432 px in from the chosen edge.
        val margin = (resources.displayMetrics.widthPixels * 0.18).toInt()
        lp.marginStart = margin
        lp.marginEnd = margin
        seekHint.layoutParams = lp
        seekHint.visibility = View.VISIBLE
        // Dropping the pending hide first makes repeated seeks keep the hint up for 700 ms after
        // the last one.
        ticker.removeCallbacks(hideHint)
        ticker.postDelayed(hideHint, 700)
    }
    private val hideHint = Runnable { seekHint.visibility = View.GONE }

    private fun pickSpeed() {
        val speeds = floatArrayOf(0.5f, 0.75f, 1f, 1.25f, 1.5f, 2f)
        val labels = speeds.map { if (it == 1f) "1x (Normal)" else "${it}x" }.toTypedArray()
        // A speed outside the list gives -1, which leaves no item checked.
        val current = speeds.indexOfFirst { it == player.playbackParameters.speed }
        AlertDialog.Builder(this)
            .setTitle("Playback speed")
            .setSingleChoiceItems(labels, current) { dialog, which ->
                dialog.dismiss()
                player.setPlaybackSpeed(speeds[which])
                // "1x (Normal)" is shown as "Speed (1x)", "1.5x" as "Speed (1.5x)".
                speedButton.text = "Speed (${labels[which].substringBefore(' ')})"
            }
            .show()
    }

    private fun pickTracks() {
        // Offer audio and subtitles as separate choices, each opening Media3's track-selection dialog.
        AlertDialog.Builder(this)
            .setTitle("Audio & Subtitles")
            .setItems(arrayOf("Audio", "Subtitles")) { _, which ->
                val type = if (which == 0) C.TRACK_TYPE_AUDIO else C.TRACK_TYPE_TEXT
                TrackSelectionDialogBuilder(this, if (which == 0) "Audio" else "Subtitles", player, type)
                    .setShowDisableOption(type == C.TRACK_TYPE_TEXT)
                    .build()
                    .show()
            }
            .show()
    }

    private fun clock(ms: Long): String {
        val s = ms / 1000
        // 3725000 ms gives "1:02:05"; 125000 ms gives "2:05".
        return if (s >= 3600) "%d:%02d:%02d".format(s / 3600, (s / 60) % 60, s % 60)
        else "%d:%02d".format(s / 60, s % 60)
    }
    private fun pickQuality() {
        AlertDialog.Builder(this)
            .setTitle("Quality")
            .setSingleChoiceItems(videos.map { it.videoTitle.ifBlank { it.videoUrl } }.toTypedArray(), current) { dialog, which ->
                dialog.dismiss()
                if (which != current) play(which, player.currentPosition)
            }
            .show()
    }

    /**
     * Carries what the IO block resolved back to the main thread.
     */
    private class Loaded(val source: AnimeHttpSource, val episode: SEpisode, val title: String, val name: String, val next: Long?)

    private fun play(index: Int, at: Long) {
        // Nothing plays until load() has set the source.
        val s = source ?: return
        current = index
        val episode = episodeId
        val video = videos[index]
        status.visibility = View.VISIBLE
        status.text = "Loading video…"
        // Probe the URL to tell a web page from a real video before handing it to the player.
        val headers = video.requestHeaders(s)
        val url = video.videoUrl
        scope.launch {
            val kind = withContext(Dispatchers.IO) {
                // A failed probe counts as a plain file, so playback is still attempted and a real
                // failure reaches onPlayerError, which falls back to the next video.
                runCatching { probeVideo(s.client, url, headers) }.getOrDefault(VideoKind.FILE)
            }
            Log.i("IxbeVex", "video ${index + 1}/${videos.size} ${video.videoTitle}: $kind ${Uri.parse(url).host}")
            // A quality pick, a fallback or another episode may have started another video while
            // this probe ran; only the latest play() call may touch the player.
            if (current != index || episodeId != episode) return@launch
            // A web page instead of a video: try the next source.
            if (kind == VideoKind.PAGE) {
                next(at, "This source sent a web page instead of a video. Try another source for this episode.")
                return@launch
            }
            player.setMediaSource(videoSource(s, video, headers, kind))
            player.seekTo(at)
            player.prepare()
            player.playWhenReady = true
        }
    }

    internal fun next(at: Long, message: String) {
        // Fallback walks forward through videos from the current index and keeps the position;
        // after the last one it stops and shows the message. With an empty list it only shows the
        // message.
        if (current + 1 < videos.size) play(current + 1, at)
        else {
            status.visibility = View.VISIBLE
            status.text = message
        }
    }

    private fun report() {
        // onDestroy and onStop can run when onCreate failed before the player was built.
        if (!::player.isInitialized) return
        // Nothing is emitted until the duration is known and positive.
        val duration = player.duration.takeIf { it > 0 } ?: return
        (application as App).bridge.emit(buildJsonObject {
            put("event", "playback")
            put("chapterId", episodeId)
            put("positionMs", player.currentPosition)
            put("durationMs", duration)
        })
    }

    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        // Picture-in-picture only while playing, at a fixed 16:9 shape.
        if (player.isPlaying) {
            enterPictureInPictureMode(
                PictureInPictureParams.Builder().setAspectRatio(Rational(16, 9)).build(),
            )
        }
    }

    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean, newConfig: Configuration) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        // Controls are hidden in the small window and return when it goes full size.
        view.useController = !isInPictureInPictureMode
    }

    override fun onStop() {
        super.onStop()
        report()
        // Playback continues while shown in picture-in-picture.
        if (!isInPictureInPictureMode) player.pause()
    }

    override fun onDestroy() {
        report()
        // Stops both tickers and cancels pending work before release(), so no callback touches a
        // released player; report() runs first while the player is still usable.
        ticker.removeCallbacksAndMessages(null)
        scope.cancel()
        player.release()
        super.onDestroy()
    }

    private fun hideBars() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.insetsController?.apply {
                // Bars come back on a swipe and hide again by themselves.
                systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                hide(WindowInsets.Type.systemBars())
            }
        } else {
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_FULLSCREEN
        }
    }

    companion object {
        const val EPISODE = "episode"
        const val START_MS = "startMs"
    }
}
