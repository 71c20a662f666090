package com.sylaria.aitunes

import android.view.View
import android.widget.TextView
import androidx.mediarouter.app.MediaRouteButton
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class PlayerScreenTest {
    @Test
    fun playerShowsTheTrackAndMetersNextForTheFreeTier() {
        val service = Host.startMusicService()
        val list = Host.home().findViewById<RecyclerView>(R.id.trackList)
        val first = TrackRepository.load(Host.app).first()
        val player = Robolectric.buildActivity(PlayerActivity::class.java, Host.tapTrack(list, first)).setup().get()
        Host.idle()
        assertEquals(first.title, player.findViewById<TextView>(R.id.trackTitle).text.toString())
        assertEquals(first.artist, player.findViewById<TextView>(R.id.artistName).text.toString())

        val next = player.findViewById<View>(R.id.next)
        repeat(6) { next.performClick(); Host.idle() }
        val controller = Host.controller()
        assertEquals(6, controller.currentMediaItemIndex)
        assertNull(ShadowDialog.getLatestDialog())
        next.performClick(); Host.idle()
        assertTrue(Host.app.getString(R.string.skip_limit_title) in Host.visibleTexts(ShadowDialog.getLatestDialog().window!!.decorView))
        assertEquals(6, controller.currentMediaItemIndex)

        player.findViewById<View>(R.id.likeButton).performClick(); Host.idle()
        assertTrue(SettingsPrefs.isLiked(Host.app, controller.currentMediaItem!!.mediaId))
        val categories = player.findViewById<MediaRouteButton>(R.id.castButton).routeSelector.controlCategories
        assertTrue(categories.any { it.startsWith("com.google.android.gms.cast.CATEGORY_CAST") })
        service.destroy()
    }
}
