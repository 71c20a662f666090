/*
 * Crossfades between queue items on the shared player. A polling loop on the main-looper handler
 * watches the main player and arms a fade when a track whose duration is known and longer than
 * CROSSFADE_MS enters its last CROSSFADE_MS. Arming starts a separate ExoPlayer on the next queue
 * item at zero volume. Timed steps then ramp the main player down and the secondary up. When the
 * main player auto-advances, it seeks to where the secondary got to, and the secondary is
 * released. attach must be called first, since every controller lookup uses the context it stores.
 */
package com.sylaria.aitunes

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

object Crossfader {

    private const val FADE_STEP_MS = 100L
    /**
     * Length of both the end-of-track window and the volume ramp; tracks no longer than this are
     * never crossfaded.
     */
    private const val CROSSFADE_MS = 4000L

    private var attached = false
    private var appContext: Context? = null

    // Secondary player that plays the next track while it fades in.
    private var secondary: ExoPlayer? = null
    /**
     * True from a successful arm until the next cancel; while set, neither the poll nor tryArm
     * starts another secondary.
     */
    private var fading = false
    /**
     * Bumped on every arm and every cancel; each queued fade step carries the value it started
     * with and does nothing once that no longer matches, so steps still in the handler queue after
     * a cancel are inert.
     */
    private var fadeToken = 0

    /**
     * Main-looper handler, so polls and fade steps run on the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())

    // Polls the main player while it plays, to arm the crossfade near the end of a track.
    private const val POLL_MS = 500L
    /**
     * Stops the poll being posted twice; it is cleared at the start of each run so that run can
     * post the next one.
     */
    private var pollScheduled = false

    private val poll = object : Runnable {
        override fun run() {
            pollScheduled = false
            try {
                val ctx = appContext ?: return
                PlayerHolder.withController(ctx) { c ->
                    try {
                        if (c.isPlaying && !fading) {
                            val duration = c.duration
                            // For example, duration 180000 ms and position 177500 ms leave 2500
                            // ms, which is inside 1..4000, so the fade is armed; unknown durations
                            // and tracks of 4000 ms or less are skipped.
                            if (duration != C.TIME_UNSET && duration > CROSSFADE_MS) {
                                val remaining = duration - c.currentPosition
                                if (remaining in 1..CROSSFADE_MS) tryArm(c)
                            }
                        }
                        // The poll only keeps itself going while playing; onIsPlayingChanged posts
                        // it again when playback resumes.
                        if (c.isPlaying) schedulePoll()
                    } catch (_: Throwable) {}
                }
            } catch (_: Throwable) {}
        }
    }

    private fun schedulePoll() {
        try {
            if (pollScheduled) return
            pollScheduled = true
            handler.postDelayed(poll, POLL_MS)
        } catch (_: Throwable) {}
    }

    private val listener = object : Player.Listener {
        override fun onMediaItemTransition(item: MediaItem?, reason: Int) {
            try {
                if (reason == Player.MEDIA_ITEM_TRANSITION_REASON_AUTO && fading) {
                    // Read the secondary's position before it is released, and seek the main
                    // player there so the incoming track continues where the listener is
                    // instead of replaying the fade from 0.
                    val ctx = appContext
                    val pos = try { secondary?.currentPosition ?: 0L } catch (_: Throwable) { 0L }
                    // Seek only if the secondary got past half a second, so a fade that barely
                    // started leaves the main player at the track's own start.
                    if (ctx != null && pos > 500L) {
                        PlayerHolder.withController(ctx) { c ->
                            try { c.seekTo(pos) } catch (_: Throwable) {}
                        }
                    }
                }
                // Release any outstanding secondary and restore the main volume.
                cancelFade(restoreVolume = true)
                // Re-arm the end-of-track poll after an automatic advance.
                if (reason == Player.MEDIA_ITEM_TRANSITION_REASON_AUTO) schedulePoll()
            } catch (_: Throwable) {}
        }
        override fun onIsPlayingChanged(isPlaying: Boolean) {
            try {
                // Pausing or stopping drops any fade in progress rather than leaving it half done.
                if (isPlaying) schedulePoll() else cancelFade(restoreVolume = true)
            } catch (_: Throwable) {}
        }
        override fun onPlayerError(error: PlaybackException) {
            try { cancelFade(restoreVolume = true) } catch (_: Throwable) {}
        }
        override fun onPlaybackStateChanged(playbackState: Int) {
            if (playbackState == Player.STATE_ENDED) {
                try { cancelFade(restoreVolume = true) } catch (_: Throwable) {}
            }
        }
    }

    /**
     * Stores the application context on every call, but adds the listener only on the first call;
     * later calls just refresh the context.
     */
    @Synchronized
    fun attach(context: Context) {
        try {
            appContext = context.applicationContext
            if (attached) return
            attached = true
            PlayerHolder.withController(context.applicationContext) { c ->
                try { c.addListener(listener) } catch (e: Exception) {
                    Log.w(TAG, "listener attach failed", e)
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "attach failed", e)
        }
    }

    /**
     * Starts a secondary only for a next item that has a URI, differs by mediaId from the current
     * one, and only when no jingle is playing. fading and the token change only after the
     * secondary has started, so a failed setup leaves the state as it was.
     */
    private fun tryArm(c: Player) {
        try {
            if (fading) return
            if (!c.hasNextMediaItem()) return
            if (JingleManager.isJinglePlaying) return
            val idx = c.currentMediaItemIndex + 1
            if (idx < 0 || idx >= c.mediaItemCount) return
            val next = try { c.getMediaItemAt(idx) } catch (_: Throwable) { return }
            val cur = try { c.currentMediaItem } catch (_: Throwable) { null }
            if (cur != null && next.mediaId == cur.mediaId) return
            val uri = next.localConfiguration?.uri ?: return
            val ctx = appContext ?: return
            // If setting up the secondary fails, release it and let the main player finish
            // the track normally.
            val player = try { ExoPlayer.Builder(ctx).build() } catch (_: Throwable) { return }
            try {
                secondary = player
                player.setMediaItem(MediaItem.fromUri(uri))
                player.volume = 0f
                player.prepare()
                player.play()
            } catch (_: Throwable) {
                try { player.release() } catch (_: Throwable) {}
                secondary = null
                return
            }
            fading = true
            fadeToken++
            val token = fadeToken
            // Uptime is the base for the ramp; fadeStep measures elapsed time against it.
            val start = SystemClock.uptimeMillis()
            handler.postDelayed(object : Runnable {
                override fun run() { fadeStep(c, token, start) }
            }, FADE_STEP_MS)
        } catch (_: Throwable) {}
    }

    /**
     * Volumes come from elapsed time rather than a step count, so late handler runs still land on
     * the right point: at 1000 ms t is 0.25, giving main 0.75 and secondary 0.25. Once t reaches
     * 1, no further step is posted and the main player stays silent until the transition.
     */
    private fun fadeStep(c: Player, token: Int, startMs: Long) {
        try {
            if (!fading || token != fadeToken) return
            val elapsed = SystemClock.uptimeMillis() - startMs
            val t = (elapsed.toFloat() / CROSSFADE_MS.toFloat()).coerceIn(0f, 1f)
            try { c.volume = 1f - t } catch (_: Throwable) {}
            try { secondary?.volume = t } catch (_: Throwable) {}
            if (t < 1f) {
                handler.postDelayed(object : Runnable {
                    override fun run() { fadeStep(c, token, startMs) }
                }, FADE_STEP_MS)
            }
            // Handoff happens on onMediaItemTransition when main auto-advances.
        } catch (_: Throwable) {}
    }

    /**
     * Works whether or not a fade is running: the token bump voids queued steps, and the secondary
     * is released and cleared. With restoreVolume, the main player goes back to full volume;
     * without a stored context, that volume step is skipped.
     */
    private fun cancelFade(restoreVolume: Boolean) {
        try {
            fadeToken++
            fading = false
            try { secondary?.release() } catch (_: Throwable) {}
            secondary = null
            if (restoreVolume) {
                val ctx = appContext ?: return
                PlayerHolder.withController(ctx) { c ->
                    try { c.volume = 1f } catch (_: Throwable) {}
                }
            }
        } catch (_: Throwable) {}
    }

    private const val TAG = "Crossfader"
}
