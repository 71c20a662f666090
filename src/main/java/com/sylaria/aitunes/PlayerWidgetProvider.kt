package com.sylaria.aitunes

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.util.Log
import android.widget.RemoteViews

/**
 * Home-screen music widget. Shows the current track (or a generic label) with
 * play/pause + next buttons.
 *
 * Driving it needs a live MediaController, so the provider posts work through
 * PlayerHolder: a button tap just asks the shared controller to do the thing and
 * then refreshes. Everything is wrapped so a widget problem can never take down
 * the app — the widget simply no-ops if it can't bind.
 */
class PlayerWidgetProvider : AppWidgetProvider() {

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        for (id in appWidgetIds) updateOne(context, appWidgetManager, id)
    }

    override fun onReceive(context: Context, intent: Intent) {
        // Lets the base class dispatch the standard widget broadcasts, such as onUpdate, before
        // the custom button actions are checked.
        super.onReceive(context, intent)
        // A failing button action is swallowed here rather than thrown out of the receiver.
        runCatching {
            when (intent.action) {
                ACTION_TOGGLE -> PlayerHolder.withController(context) { c ->
                    runCatching { if (c.isPlaying) c.pause() else c.play() }
                    refresh(context)
                }
                ACTION_NEXT -> PlayerHolder.withController(context) { c ->
                    runCatching { c.seekToNextMediaItem() }
                    refresh(context)
                }
            }
        }
    }

    companion object {
        const val ACTION_TOGGLE = "com.sylaria.aitunes.widget.TOGGLE"
        const val ACTION_NEXT = "com.sylaria.aitunes.widget.NEXT"
        private const val TAG = "PlayerWidget"

        /** Re-render every placed instance of this widget. Safe to call from anywhere. */
        fun refresh(context: Context) {
            try {
                val mgr = AppWidgetManager.getInstance(context)
                val cn = ComponentName(context, PlayerWidgetProvider::class.java)
                for (id in mgr.getAppWidgetIds(cn)) updateOne(context, mgr, id)
            } catch (e: Exception) {
                Log.w(TAG, "refresh failed", e)
            }
        }

        /**
         * FLAG_UPDATE_CURRENT reuses an existing matching PendingIntent. Distinct actions and
         * request codes keep the toggle and next intents apart.
         */
        private fun pending(context: Context, action: String, requestCode: Int): PendingIntent =
            PendingIntent.getBroadcast(
                context, requestCode,
                Intent(context, PlayerWidgetProvider::class.java).setAction(action),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

        private fun updateOne(context: Context, mgr: AppWidgetManager, appWidgetId: Int) {
            try {
                val views = RemoteViews(context.packageName, R.layout.widget_player)

                // Always wire the buttons + tap-to-open so they work even before we
                // know the track.
                views.setOnClickPendingIntent(R.id.widgetPlayPause, pending(context, ACTION_TOGGLE, 1))
                views.setOnClickPendingIntent(R.id.widgetNext, pending(context, ACTION_NEXT, 2))
                val open = PendingIntent.getActivity(
                    context, 3, Intent(context, MainActivity::class.java),
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
                views.setOnClickPendingIntent(R.id.widgetTitle, open)
                views.setTextViewText(R.id.widgetTitle, context.getString(R.string.app_name))
                // Pushes the generic label first. runCatching lets the live fill below still be
                // attempted if this push fails.
                runCatching { mgr.updateAppWidget(appWidgetId, views) }

                // Then, if the player is reachable, fill in the live track + state.
                PlayerHolder.withController(context) { c ->
                    try {
                        // updateAppWidget replaces the whole view set, so a fresh RemoteViews must
                        // re-attach every click intent or the buttons would lose their handlers.
                        val v = RemoteViews(context.packageName, R.layout.widget_player)
                        v.setOnClickPendingIntent(R.id.widgetPlayPause, pending(context, ACTION_TOGGLE, 1))
                        v.setOnClickPendingIntent(R.id.widgetNext, pending(context, ACTION_NEXT, 2))
                        v.setOnClickPendingIntent(R.id.widgetTitle, open)
                        // Falls back to the app name when there is no current item, no metadata or
                        // no title.
                        val title = c.currentMediaItem?.mediaMetadata?.title?.toString()
                            ?: context.getString(R.string.app_name)
                        v.setTextViewText(R.id.widgetTitle, title)
                        // The icon shows the action a tap performs: pause while playing, play
                        // otherwise.
                        v.setImageViewResource(
                            R.id.widgetPlayPause,
                            if (c.isPlaying) R.drawable.ic_pause else R.drawable.ic_play
                        )
                        mgr.updateAppWidget(appWidgetId, v)
                    } catch (e: Exception) {
                        Log.w(TAG, "widget fill failed", e)
                    }
                }
            } catch (e: Exception) {
                Log.w(TAG, "updateOne failed", e)
            }
        }
    }
}
