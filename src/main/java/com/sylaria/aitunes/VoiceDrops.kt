package com.sylaria.aitunes

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

/**
 * Plays the saved voice clip over the music at:
 *  - the start of a song, shortly after the player moves on to it by itself
 *  - every 45 s while the music plays
 *  - on demand, immediately, via playNow
 *
 * While the drop plays, the music is ducked to low volume, then restored.
 */
object VoiceDrops {

    /**
     * Countdown restarts from zero each time the music resumes, so a drop comes 45 s after play
     * resumes, not 45 s after the previous drop.
     */
    private const val DROP_INTERVAL_MS = 45_000L
    private const val INTRO_DELAY_MS = 2_000L   // let the music get going before dropping in
    private const val DUCK_VOLUME = 0.25f        // music volume while the drop plays

    /**
     * Both runnables post to the main looper, so scheduled drops always start from the main
     * thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var attached = false
    private var dropPlayer: ExoPlayer? = null
    private var dropping = false

    private val dropRunnable = object : Runnable {
        override fun run() {
            playDrop()
            // Reposts itself, so drops repeat until onIsPlayingChanged or release removes it.
            handler.postDelayed(this, DROP_INTERVAL_MS)
        }
    }

    private val introRunnable = Runnable { playDrop() }

    private val listener = object : Player.Listener {
        override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
            // Drop at the start of a song the player advanced to by itself.
            if (reason == Player.MEDIA_ITEM_TRANSITION_REASON_AUTO) scheduleIntro()
        }

        override fun onIsPlayingChanged(isPlaying: Boolean) {
            val ctx = appContext ?: return
            // Any play/pause change restarts the 45 s countdown. A pending intro drop stays: the
            // crossfade's seek into the new song stops playback for a moment, and playDrop plays
            // nothing while the music is paused.
            handler.removeCallbacks(dropRunnable)
            if (isPlaying && VoiceStore.isDropsEnabled(ctx) && VoiceStore.hasClip(ctx)) {
                handler.postDelayed(dropRunnable, DROP_INTERVAL_MS)
            }
        }
    }

    private var appContext: Context? = null

    @Synchronized
    fun attach(context: Context) {
        try {
            appContext = context.applicationContext
            // The context is refreshed on every call, but the listener is added only once.
            if (attached) return
            attached = true
            PlayerHolder.withController(context) { controller ->
                controller.addListener(listener)
            }
        } catch (e: Exception) {
            Log.w(TAG, "attach failed", e)
        }
    }

    /** Play the clip immediately, with the music ducked and then restored. */
    fun playNow(context: Context) {
        attach(context)
        playDrop()
    }

    private fun scheduleIntro() {
        val ctx = appContext ?: return
        if (!VoiceStore.isDropsEnabled(ctx) || !VoiceStore.hasClip(ctx)) return
        handler.removeCallbacks(introRunnable)
        handler.postDelayed(introRunnable, INTRO_DELAY_MS)
    }

    private fun playDrop() {
        val ctx = appContext ?: return
        // Stops a second clip from overlapping one still playing. The flag is reset when the clip
        // ends or fails (STATE_ENDED or STATE_IDLE), or in release.
        if (dropping) return
        if (!VoiceStore.isDropsEnabled(ctx) || !VoiceStore.hasClip(ctx)) return

        PlayerHolder.withController(ctx) { controller ->
            if (!controller.isPlaying) return@withController
            dropping = true

            // The level is captured before ducking, so the music returns to the user's own volume
            // rather than to full volume.
            val previousVolume = controller.volume
            controller.volume = DUCK_VOLUME

            val player = ExoPlayer.Builder(ctx).build()
            dropPlayer = player
            player.setMediaItem(MediaItem.fromUri(VoiceStore.clipFile(ctx).absolutePath))
            player.addListener(object : Player.Listener {
                override fun onPlaybackStateChanged(state: Int) {
                    if (state == Player.STATE_ENDED || state == Player.STATE_IDLE) {
                        controller.volume = previousVolume
                        player.release()
                        // The field is cleared only if it still holds this player, so a newer
                        // player stored since is kept.
                        if (dropPlayer === player) dropPlayer = null
                        dropping = false
                    }
                }
            })
            player.prepare()
            player.play()
        }
    }

    fun release() {
        handler.removeCallbacks(dropRunnable)
        handler.removeCallbacks(introRunnable)
        dropPlayer?.release()
        dropPlayer = null
        dropping = false
    }

    private const val TAG = "VoiceDrops"
}
