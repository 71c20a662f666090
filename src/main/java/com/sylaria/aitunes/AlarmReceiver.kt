/*
 * Handles two broadcasts: the alarm firing from AlarmScheduler's PendingIntent, and the Stop
 * button of the notification this receiver posts. On firing it forwards the mix id to MusicService
 * with the same action, then posts an ongoing high-priority notification whose Stop button
 * broadcasts ACTION_STOP_ALARM back here. On stop it asks PlayerHolder to pause, cancels that
 * notification by NOTIFICATION_ID and shows a toast. Steps sit in their own try blocks, so a
 * failing service start or pause does not skip the notification work that follows it.
 */
package com.sylaria.aitunes

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

/**
 * Alarm broadcast receiver. Two flavors:
 *   ACTION_ALARM_PLAY → starts MusicService with the alarm mix AND shows a
 *                       high-priority notification with a Stop action.
 *   ACTION_STOP_ALARM  → pauses the player and cancels the alarm notification.
 *
 * Defensive: every step in a try/catch.
 */
class AlarmReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent?) {
        try {
            // Null or unrecognised actions fall through and do nothing.
            when (intent?.action) {
                AlarmScheduler.ACTION_ALARM_PLAY -> onAlarmPlay(context, intent)
                ACTION_STOP_ALARM -> onAlarmStop(context)
            }
        } catch (_: Throwable) {
            // Broadcast receivers must not crash.
        }
    }

    private fun onAlarmPlay(context: Context, intent: Intent) {
        try {
            // The mix id may be null; it is passed on unchanged, and the notification then shows
            // "your mix" because Mixes.byId finds no match.
            val mixId = intent.getStringExtra(AlarmScheduler.EXTRA_MIX_ID)
            // Start MusicService so playback has the foreground-service context.
            val svc = Intent(context, MusicService::class.java)
                .setAction(AlarmScheduler.ACTION_ALARM_PLAY)
                .putExtra(AlarmScheduler.EXTRA_MIX_ID, mixId)
            // startForegroundService can throw where background service starts are restricted;
            // startService is then tried, and a failure there is ignored too.
            try {
                context.startForegroundService(svc)
            } catch (_: Throwable) {
                // Fall back to plain startService.
                try { context.startService(svc) } catch (_: Throwable) {}
            }
            // The notification is posted even when both service starts failed.
            showAlarmNotification(context, mixId)
        } catch (_: Throwable) {
            // Swallow.
        }
    }

    private fun onAlarmStop(context: Context) {
        try {
            // Pause via PlayerHolder.
            try {
                PlayerHolder.withController(context) { ctrl ->
                    try { ctrl.pause() } catch (_: Throwable) {}
                }
            } catch (_: Throwable) {}
            // Cancel the alarm notification.
            try {
                // Cancels the same id the alarm notification was posted with, which is the only
                // way to remove it because it is ongoing.
                NotificationManagerCompat.from(context.applicationContext)
                    .cancel(NOTIFICATION_ID)
            } catch (_: Throwable) {}
            try {
                Toast.makeText(context.applicationContext, "Alarm stopped", Toast.LENGTH_LONG)
                    .show()
            } catch (_: Throwable) {}
        } catch (_: Throwable) {}
    }

    private fun showAlarmNotification(context: Context, mixId: String?) {
        try {
            val app = context.applicationContext
            ensureChannel(app)
            val mix = Mixes.byId(mixId)
            val mixName = mix?.title ?: "your mix"
            val text = "Playing $mixName"
            // This explicit intent uses a different action and request code from the alarm
            // PendingIntent, so the two never match each other.
            val stopIntent = Intent(app, AlarmReceiver::class.java)
                .setAction(ACTION_STOP_ALARM)
            // FLAG_IMMUTABLE is required on API 31+, and FLAG_UPDATE_CURRENT reuses a matching
            // PendingIntent from an earlier alarm instead of creating another.
            val flags = PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            val stopPi = PendingIntent.getBroadcast(app, 1, stopIntent, flags)
            // Ongoing with auto-cancel off means the user cannot swipe it away or tap it away; it
            // stays until Stop cancels it.
            val notif = NotificationCompat.Builder(app, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
                .setContentTitle("Station alarm")
                .setContentText(text)
                .addAction(android.R.drawable.ic_media_pause, "Stop", stopPi)
                .setOngoing(true)
                .setAutoCancel(false)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .build()
            NotificationManagerCompat.from(app).notify(NOTIFICATION_ID, notif)
        } catch (_: Throwable) {
            // Notifications missing must not break the alarm flow.
        }
    }

    /**
     * Returns quietly if the notification service is unavailable, and creates the channel only
     * once.
     */
    private fun ensureChannel(context: Context) {
        val nm = try {
            context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
        } catch (_: Throwable) { null } ?: return
        try {
            // Android fixes a channel's importance once it exists, so changing IMPORTANCE_HIGH
            // below has no effect on devices that already have this channel.
            if (nm.getNotificationChannel(CHANNEL_ID) == null) {
                val ch = NotificationChannel(
                    CHANNEL_ID,
                    "Station alarm",
                    NotificationManager.IMPORTANCE_HIGH
                )
                nm.createNotificationChannel(ch)
            }
        } catch (_: Throwable) {}
    }

    companion object {
        /** AlarmReceiver-internal action used by the alarm's Stop button. */
        const val ACTION_STOP_ALARM = "com.sylaria.aitunes.action.ALARM_STOP"
        /**
         * Renaming this id creates a new channel and leaves the old one in system settings.
         */
        private const val CHANNEL_ID = "alarm_channel"
        /**
         * Shared by notify in showAlarmNotification and cancel in onAlarmStop, so both must keep
         * using this constant.
         */
        const val NOTIFICATION_ID = 9001
    }
}
