/*
 * Starts the music service and creates a player widget through Robolectric's AppWidgetManager
 * shadow, then taps the first track on home. It checks that the mini player and the widget both
 * show the track's title. It then drives one shared controller from the mini player's play/pause
 * button and from the widget's action broadcasts, and checks the controller's play state and index
 * after each.
 */
package com.sylaria.aitunes

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MiniPlayerAndWidgetTest {
    @Test
    fun miniPlayerAndWidgetShowTheTrackPauseAndPlay() {
        val service = Host.startMusicService()
        val home = Host.home()
        val widgets = shadowOf(AppWidgetManager.getInstance(Host.app))
        val widget = widgets.createWidget(PlayerWidgetProvider::class.java, R.layout.widget_player)
        val track = TrackRepository.load(Host.app).first()
        Host.tapTrack(home.findViewById<RecyclerView>(R.id.trackList), track)
        Host.idle()

        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.miniPlayer).visibility)
        assertEquals(track.title, home.findViewById<TextView>(R.id.miniTitle).text.toString())
        assertEquals(track.title, widgets.getViewFor(widget).findViewById<TextView>(R.id.widgetTitle).text.toString())

        val controller = Host.controller()
        // The first pause click is checked only after playback has really started, so the
        // assertion sees a change from playing to paused.
        Host.idleUntil { controller.isPlaying }
        val miniPlayPause = home.findViewById<View>(R.id.miniPlayPause)
        miniPlayPause.performClick(); Host.idle()
        assertFalse(controller.isPlaying)

        fun widgetTap(action: String) {
            // Sends an explicit broadcast to the provider carrying the given action, as a widget
            // button would, then idles so the command reaches the controller before any assertion.
            Host.app.sendBroadcast(Intent(Host.app, PlayerWidgetProvider::class.java).setAction(action))
            Host.idle()
        }
        widgetTap(PlayerWidgetProvider.ACTION_NEXT)
        // The queue starts at index 0, so one ACTION_NEXT should land on index 1.
        assertEquals(1, controller.currentMediaItemIndex)
        // The music was paused, so the first toggle resumes it and the wait confirms it is
        // playing; the second toggle pauses it again.
        widgetTap(PlayerWidgetProvider.ACTION_TOGGLE)
        Host.idleUntil { controller.isPlaying }
        widgetTap(PlayerWidgetProvider.ACTION_TOGGLE)
        assertFalse(controller.isPlaying)
        // The mini player's button resumes playback before the service is destroyed.
        miniPlayPause.performClick()
        Host.idleUntil { controller.isPlaying }
        service.destroy()
    }
}
