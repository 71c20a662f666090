package com.sylaria.aitunes

import android.content.Context
import androidx.media3.common.MediaItem
import androidx.media3.common.Player

/**
 * Joins the playback helpers to the shared controller: the jingle scheduler, the crossfader, the
 * play log, the artist intros and the home-screen widget.
 */
object PlaybackHooks {
    private var attached = false
    private var appContext: Context? = null

    private val listener = object : Player.Listener {
        override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
            val ctx = appContext ?: return
            val item = mediaItem ?: return
            // The media id is the track's file, the key of the play log.
            PlayStats.record(ctx, item.mediaId)
            PlayerHolder.withController(ctx) { c ->
                TtsIntroManager.onTrackStarted(ctx, c, item.mediaMetadata.artist?.toString().orEmpty())
            }
            PlayerWidgetProvider.refresh(ctx)
        }

        override fun onIsPlayingChanged(isPlaying: Boolean) {
            appContext?.let { PlayerWidgetProvider.refresh(it) }
        }
    }

    /** Attaches once; later calls only refresh the context. */
    @Synchronized
    fun attach(context: Context) {
        appContext = context.applicationContext
        if (attached) return
        attached = true
        JingleManager.attach(context)
        Crossfader.attach(context)
        PlayerHolder.withController(context) { c -> c.addListener(listener) }
    }
}
