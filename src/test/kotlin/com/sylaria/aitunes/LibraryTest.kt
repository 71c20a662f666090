/*
 * Plays the first catalog track, skips forward and then back, and then checks the library screen.
 * Its trending list should hold both tracks that played, in catalog order. Its recent list should
 * hold only the first track, and the liked list should start out empty. The test then likes a
 * track from the trending list, and it checks that typing in the search box filters the lists.
 */
package com.sylaria.aitunes

import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LibraryTest {
    /**
     * Reads the title of each adapter position from its bound view holder.
     * findViewHolderForAdapterPosition gives null for a row that is not laid out, so the !! fails
     * if a list has more rows than fit on screen.
     */
    private fun titles(list: RecyclerView) = (0 until list.adapter!!.itemCount).map {
        list.findViewHolderForAdapterPosition(it)!!.itemView.findViewById<TextView>(R.id.trackTitle).text.toString()
    }

    @Test
    fun trendingLikedAndRecentFollowPlaysHeartsAndSearch() {
        val home = Host.home()
        val tracks = TrackRepository.load(Host.app)
        Host.tapTrack(home.findViewById(R.id.trackList), tracks[0])
        val controller = Host.controller()
        // Next then previous makes the controller play tracks[0] and then tracks[1], which is why
        // trending expects those two titles.
        controller.seekToNextMediaItem(); Host.idle()
        controller.seekToPreviousMediaItem(); Host.idle()

        val library = Host.launch(Intent(Host.app, LibraryActivity::class.java))
        val trending = library.findViewById<RecyclerView>(R.id.trendingList)
        assertEquals(listOf(tracks[0].title, tracks[1].title), titles(trending))
        assertEquals(listOf(tracks[0].title), titles(library.findViewById(R.id.recentList)))
        assertEquals(View.VISIBLE, library.findViewById<View>(R.id.likedEmpty).visibility)

        // Position 1 of trending is tracks[1], so liking it should make the liked list hold
        // exactly that one title.
        trending.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<View>(R.id.likeButton).performClick()
        Host.idle()
        assertEquals(listOf(tracks[1].title), titles(library.findViewById(R.id.likedList)))

        // "street" should keep only tracks[1] in trending. Recent held only tracks[0], so it is
        // left with no rows and its empty view shows.
        library.findViewById<EditText>(R.id.librarySearch).setText("street")
        Host.idle()
        assertEquals(listOf(tracks[1].title), titles(library.findViewById(R.id.trendingList)))
        assertEquals(View.VISIBLE, library.findViewById<View>(R.id.recentEmpty).visibility)
    }
}
