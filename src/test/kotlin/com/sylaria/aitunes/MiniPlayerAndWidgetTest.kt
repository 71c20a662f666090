package com.sylaria.aitunes

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MiniPlayerAndWidgetTest {
    @Test
    fun miniPlayerAndWidgetShowTheTrackAndDriveThePlayer() {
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
        controller.pause(); Host.idle()
        home.findViewById<View>(R.id.miniPlayPause).performClick(); Host.idle()
        assertTrue(controller.playWhenReady)

        Host.app.sendBroadcast(Intent(Host.app, PlayerWidgetProvider::class.java).setAction(PlayerWidgetProvider.ACTION_NEXT))
        Host.idle()
        assertEquals(1, controller.currentMediaItemIndex)
        controller.pause(); Host.idle()
        Host.app.sendBroadcast(Intent(Host.app, PlayerWidgetProvider::class.java).setAction(PlayerWidgetProvider.ACTION_TOGGLE))
        Host.idle()
        assertTrue(controller.playWhenReady)
        assertFalse(controller.currentMediaItem == null)
        service.destroy()
    }
}
