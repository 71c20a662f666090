/*
 * Builds the media session's playback notification as a plain ongoing notification showing the
 * current title and artist, on a low-importance channel that is created on demand.
 * createNotification calls ensureChannel first, then reads the player's metadata. If the metadata
 * is missing, or reading it throws, the title falls back to the app name and the artist to empty
 * text. Custom commands are declined, and every notification uses one fixed ID.
 */
package com.sylaria.aitunes

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Bundle
import androidx.core.app.NotificationCompat
import androidx.media3.common.MediaMetadata
import androidx.media3.session.CommandButton
import androidx.media3.session.MediaNotification
import androidx.media3.session.MediaSession
import com.google.common.collect.ImmutableList

/**
 * Minimal media playback notification provider.
 *
 * Posts a plain ongoing notification (title + artist) on a channel that is
 * IMPORTANCE_LOW (no heads-up), and guards channel setup and metadata lookup so
 * a notification hiccup can never crash the app.
 */
class QuietNotificationProvider(
    private val context: Context
) : MediaNotification.Provider {

    /**
     * The channel is created only when it isn't registered yet, so repeated calls never recreate
     * it. Any exception thrown during lookup or creation is dropped silently.
     */
    private fun ensureChannel() {
        try {
            val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            if (nm.getNotificationChannel(CHANNEL_ID) == null) {
                nm.createNotificationChannel(
                    NotificationChannel(CHANNEL_ID, "Playback", NotificationManager.IMPORTANCE_LOW)
                )
            }
        } catch (e: Exception) {
        }
    }

    override fun createNotification(
        mediaSession: MediaSession,
        customLayout: ImmutableList<CommandButton>,
        actionFactory: MediaNotification.ActionFactory,
        onNotificationChangedCallback: MediaNotification.Provider.Callback
    ): MediaNotification {
        ensureChannel()
        val metadata: MediaMetadata? = try {
            mediaSession.player.mediaMetadata
        } catch (e: Exception) {
            null
        }
        // A null title shows the app name instead, and a null artist leaves the content text
        // empty.
        val title: CharSequence = metadata?.title ?: context.getString(R.string.app_name)
        val artist: CharSequence = metadata?.artist ?: ""
        val n = NotificationCompat.Builder(context, CHANNEL_ID)
            .setContentTitle(title)
            .setContentText(artist)
            .setSmallIcon(R.drawable.ic_notif)
            .setOngoing(true)
            .setShowWhen(false)
            .build()
        // Every call uses the same NOTIFICATION_ID, so each new notification replaces the one
        // already posted.
        return MediaNotification(NOTIFICATION_ID, n)
    }

    /**
     * Returns false for every command, so this provider handles no custom commands.
     */
    override fun handleCustomCommand(mediaSession: MediaSession, command: String, extras: Bundle): Boolean {
        return false
    }

    companion object {
        const val NOTIFICATION_ID = 1001
        const val CHANNEL_ID = "aitunes_playback"
    }
}
