/*
 * Taps the first genre tile on Home and expects the Rap page, whose tracks have the hip_hop key.
 * Tapping that page's second track must queue the genre's tracks in page order, with the tapped
 * one current.
 */
package com.sylaria.aitunes

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GenrePageTest {
    @Test
    fun genreTileOpensThatGenresPageWhichPlaysItsTracks() {
        val home = Host.home()
        // The first tile in the genre rail opens hip_hop.
        home.findViewById<RecyclerView>(R.id.genreRail).findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val page = Host.launch(shadowOf(Host.app).nextStartedActivity)
        assertEquals("Rap", page.findViewById<TextView>(R.id.genreTitle).text.toString())

        val rap = TrackRepository.load(Host.app).filter { it.genre == "hip_hop" }
        val list = page.findViewById<RecyclerView>(R.id.genreTracks)
        assertEquals(rap.size, list.adapter!!.itemCount)
        Host.tapTrack(list, rap[1])
        val controller = Host.controller()
        // The queue matches the genre's tracks from the catalog, in catalog order.
        assertEquals(rap.map { it.file }, (0 until controller.mediaItemCount).map { controller.getMediaItemAt(it).mediaId })
        assertEquals(rap[1].file, controller.currentMediaItem?.mediaId)
    }
}
