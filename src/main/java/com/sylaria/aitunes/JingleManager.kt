package com.sylaria.aitunes

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.core.os.HandlerCompat
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

/**
 * The jingle scheduler: owns all jingle state, counting and playback
 * lifecycle. It observes playback through PlayerHolder's controller
 * like any other client.
 *
 * Every hook is wrapped in try/catch: the scheduler may fail,
 * playback must not.
 *
 * Rules:
 * - after 4-6 automatic song transitions a jingle interrupts the flow:
 *   the song pauses, the jingle plays on its own player, then the
 *   controller resumes;
 * - jingles never repeat back-to-back, and never play over another jingle;
 * - a jingle that errors is skipped.
 */
object JingleManager {
    private const val TAG = "JingleManager"

    /** The system property aitunes.jingle.base points the jingles at another host. */
    private val BASE: String get() = System.getProperty("aitunes.jingle.base") ?: "https://jingles.example"

    private const val JINGLE_TIMEOUT_MS = 30_000L

    val URLS get() = listOf("$BASE/jingle1.mp3", "$BASE/jingle2.mp3", "$BASE/jingle3.mp3")

    internal val handler = Handler(Looper.getMainLooper())
    private var appContext: Context? = null
    /**
     * -1 means no jingle has played yet, so any index is allowed on the first pick.
     */
    private var lastIndex = -1

    /** Song transitions counted since the last reset */
    internal var songCount = 0

    /** Transition count after which the next jingle fires */
    internal var target = 4

    /** The jingle player while a jingle is playing; null otherwise */
    internal var jinglePlayer: ExoPlayer? = null

    internal var jinglePlaying = false

    val isJinglePlaying: Boolean
        get() = try {
            jinglePlaying
        } catch (t: Throwable) {
            false
        }

    /** Forget the count and pick a new target (4-6) */
    fun reset() {
        songCount = 0
        // The range is inclusive, so target is 4, 5 or 6.
        target = (4..6).random()
    }

    /** Pick a random jingle URL, never the same one twice in a row */
    private fun pickUrl(): String? {
        if (URLS.isEmpty()) return null
        if (URLS.size == 1) return URLS[0]
        var i = URLS.indices.random()
        // Stepping one index past a repeat keeps the pick different from the last one, e.g. with 3
        // URLs and lastIndex 2, a roll of 2 becomes (2+1)%3 = 0.
        if (i == lastIndex) i = (i + 1) % URLS.size
        lastIndex = i
        return URLS[i]
    }

    /** Counts automatic song transitions and fires a jingle once the
     * target is reached */
    private val schedulerListener = object : Player.Listener {
        override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
            try {
                // Only automatic advances count; skips and seeks by the user do not.
                if (reason != Player.MEDIA_ITEM_TRANSITION_REASON_AUTO) return
                if (jinglePlaying) return // don't count songs while a jingle plays
                songCount++
                if (songCount < target) return
                // appContext stays null until attach() runs, so nothing fires before then.
                val context = appContext ?: return
                val url = pickUrl() ?: return
                PlayerHolder.withController(context) { controller ->
                    try {
                        // songCount is not reset here, so it stays at or above target and the next
                        // automatic transition tries again.
                        if (!controller.isPlaying) return@withController // nothing to resume
                        // Checked again because this callback may run after another jingle has
                        // started.
                        if (jinglePlaying) return@withController
                        songCount = 0
                        target = (4..6).random()
                        // Pause the song, play the jingle, then resume
                        controller.pause()
                        playJingle(context, url) {
                            // Resume on the controller captured when the
                            // jingle started
                            try {
                                // Runs after the jingle ends, fails or times out, so the song
                                // resumes in every case.
                                controller.play()
                            } catch (_: Throwable) {
                            }
                        }
                    } catch (t: Throwable) {
                        // never let a failure escape the controller callback
                    }
                }
            } catch (t: Throwable) {
                // never let the scheduler take playback down with it
            }
        }
    }

    private val timeoutToken = Any()

    /** Play one jingle then invoke onDone on the main thread. Any failure
     * skips the jingle and onDone fires immediately - a jingle must never
     * block a play click. A 30 s timeout guards against a stalled fetch */
    fun playStartJingle(context: Context, onDone: () -> Unit) {
        val done: () -> Unit = {
            try {
                // Posting makes onDone run on the main thread whichever thread calls done.
                handler.post(onDone)
            } catch (t: Throwable) {
                // the player must start even if posting fails
                try {
                    onDone()
                } catch (u: Throwable) {
                }
            }
        }
        try {
            val url = pickUrl()
            if (url == null) {
                done()
                return
            }
            // The application context keeps the jingle player from holding on to an activity.
            playJingle(context.applicationContext, url, done)
        } catch (e: Exception) {
            Log.w(TAG, "start jingle failed", e)
            done()
        }
    }

    /** Plays one jingle on its own player; onDone runs once, when the
     * jingle ends, fails, or the timeout elapses */
    internal fun playJingle(context: Context, url: String, onDone: () -> Unit) {
        var done = false
        fun finish() {
            // End, error and timeout can each call finish(); this flag makes only the first one
            // count.
            if (done) return
            done = true
            try {
                handler.removeCallbacksAndMessages(timeoutToken)
            } catch (t: Throwable) {
            }
            // Release the player, whoever fires finish()
            try {
                jinglePlayer?.release()
            } catch (t: Throwable) {
            }
            jinglePlayer = null
            jinglePlaying = false
            try {
                onDone()
            } catch (t: Throwable) {
            }
        }
        try {
            // Set before the player is built so the listener stops counting songs and no second
            // jingle starts.
            jinglePlaying = true
            val player = ExoPlayer.Builder(context).build()
            jinglePlayer = player

            player.setMediaItem(MediaItem.fromUri(url))
            player.addListener(object : Player.Listener {
                override fun onPlaybackStateChanged(state: Int) {
                    if (state == Player.STATE_ENDED) finish()
                }

                override fun onPlayerError(error: PlaybackException) {
                    // A failed jingle is skipped
                    Log.w(TAG, "jingle failed, skipping")
                    finish()
                }
            })
            // If neither end nor error arrives within 30 s, this finishes the jingle; a late call
            // does nothing because of the done flag.
            HandlerCompat.postDelayed(handler, { finish() }, timeoutToken, JINGLE_TIMEOUT_MS)
            player.prepare()
            player.play()
        } catch (e: Exception) {
            Log.w(TAG, "playJingle failed", e)
            finish()
        }
    }

    /** Registers the scheduler on the shared controller; the listener is
     * added only once, later calls just refresh the context */
    @Synchronized
    fun attach(context: Context) {
        try {
            // The context is refreshed before the attached check, so repeat calls still update it.
            appContext = context.applicationContext
            if (attached) return
            attached = true
            PlayerHolder.withController(context.applicationContext) { controller ->
                try {
                    controller.addListener(schedulerListener)
                } catch (e: Exception) {
                    Log.w(TAG, "attach listener failed", e)
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "attach failed", e)
        }
    }

    private var attached = false
}
