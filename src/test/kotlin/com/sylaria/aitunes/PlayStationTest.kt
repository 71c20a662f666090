/*
 * Starts the music service and taps "Blue Corner" on the home list. A start jingle should be
 * playing right after the tap and should be over once the opened screen is read; that screen is
 * PlayerActivity. The controller's queue should list every non-bonus catalog file in catalog
 * order, with the tapped track current.
 */
package com.sylaria.aitunes

import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PlayStationTest {
    @Test
    fun tapOnHomeTrackPlaysTheStartJingleThenTheStation() {
        val service = Host.startMusicService()
        val list = Host.home().findViewById<RecyclerView>(R.id.trackList)
        val tracks = TrackRepository.load(Host.app)
        val tapped = tracks.first { it.title == "Blue Corner" }

        Host.tap(list, tapped)
        assertTrue(JingleManager.isJinglePlaying)
        val opened = Host.nextScreen()

        assertEquals(PlayerActivity::class.java.name, opened.component?.className)
        assertFalse(JingleManager.isJinglePlaying)
        val controller = Host.controller()
        Host.idleUntil { controller.isPlaying }
        // Media ids are compared with the tracks' file names, so the queue must keep catalog order
        // with bonus tracks left out.
        assertEquals(tracks.filter { !it.bonus }.map { it.file }, (0 until controller.mediaItemCount).map { controller.getMediaItemAt(it).mediaId })
        assertEquals(tapped.file, controller.currentMediaItem?.mediaId)
        // A bonus track below Plus opens Subscribe instead.
        assertEquals(SubscribeActivity::class.java.name, Host.tapTrack(list, tracks.first { it.bonus }).component?.className)
        service.destroy()
    }
}
