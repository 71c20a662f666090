/*
 * Checks the parts of Home that follow state. A new user sees all tracks, the discovery sections
 * and not the personal ones, the premium label and an ad banner. Searching narrows the list and
 * hides discovery, and blank text restores it. With the tester unlock, a fresh Home shows Plus
 * active and no banner.
 */
package com.sylaria.aitunes

import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.ads.AdView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HomeTest {
    @Test
    fun searchSectionsSubscribeLabelAndBannerFollowTheState() {
        val home = Host.home()
        val tracks = TrackRepository.load(Host.app)
        val list = home.findViewById<RecyclerView>(R.id.trackList)
        fun shown(id: Int) = home.findViewById<View>(id).visibility == View.VISIBLE
        assertEquals(tracks.size, list.adapter!!.itemCount)
        assertTrue(shown(R.id.songOfDaySection) && shown(R.id.mixesSection) && shown(R.id.genresSection) && shown(R.id.recommendsSection))
        assertTrue(!shown(R.id.jumpBackInSection) && !shown(R.id.moreLikeSection))
        assertEquals(Host.app.getString(R.string.go_premium), home.findViewById<Button>(R.id.subscribeButton).text.toString())
        val banner = home.findViewById<ViewGroup>(R.id.adBannerContainer)
        assertTrue(banner.visibility == View.VISIBLE && banner.getChildAt(0) is AdView)

        val search = home.findViewById<EditText>(R.id.homeSearch)
        search.setText("lo-fi")
        // The search result shows after the looper runs: only one track matches lo-fi.
        Host.idle()
        assertEquals(1, list.adapter!!.itemCount)
        assertEquals("Rain on the Tape", list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<TextView>(R.id.trackTitle).text.toString())
        assertTrue(!shown(R.id.songOfDaySection) && !shown(R.id.mixesSection) && !shown(R.id.genresSection))
        // Whitespace-only text counts as no search, and the whole list is back without idling.
        search.setText("   ")
        assertEquals(tracks.size, list.adapter!!.itemCount)

        // A new Home launch is used to see the unlocked state.
        SettingsPrefs.setTesterUnlock(Host.app, true)
        val plus = Host.launch(Host.launcherIntent())
        assertEquals(Host.app.getString(R.string.plus_active), plus.findViewById<Button>(R.id.subscribeButton).text.toString())
        assertEquals(View.GONE, plus.findViewById<View>(R.id.adBannerContainer).visibility)
    }
}
