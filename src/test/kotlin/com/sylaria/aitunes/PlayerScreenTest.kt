/*
 * Two checks of the player screen, each starting the music service and opening PlayerActivity from
 * the intent that tapping the first home track produces. The first covers title and artist, pause,
 * seeking and the time labels, and the free tier's skip limit. It also covers liking a track and
 * the cast button's route selector. The second renders the share card with native graphics and
 * inspects the saved PNG's pixels.
 */
package com.sylaria.aitunes

import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import androidx.mediarouter.app.MediaRouteButton
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class PlayerScreenTest {
    @Test
    fun playerShowsTheTrackPausesSeeksAndMetersNextForTheFreeTier() {
        val service = Host.startMusicService()
        val list = Host.home().findViewById<RecyclerView>(R.id.trackList)
        val first = TrackRepository.load(Host.app).first()
        // The activity is built from the intent returned by the tap, so it receives the same
        // extras the home screen sends.
        val player = Robolectric.buildActivity(PlayerActivity::class.java, Host.tapTrack(list, first)).setup().get()
        Host.idle()
        assertEquals(first.title, player.findViewById<TextView>(R.id.trackTitle).text.toString())
        assertEquals(first.artist, player.findViewById<TextView>(R.id.artistName).text.toString())

        val controller = Host.controller()
        Host.idleUntil { controller.isPlaying }
        val playPause = player.findViewById<View>(R.id.playPause)
        playPause.performClick(); Host.idle()
        assertFalse(controller.isPlaying)
        // The user drags the seek bar to 3 s of the stub server's 5 s tone.
        val seekBar = player.findViewById<SeekBar>(R.id.seekBar)
        // Calling the listener directly with fromUser true is how the drag is simulated; the value
        // is in milliseconds.
        shadowOf(seekBar).onSeekBarChangeListener.onProgressChanged(seekBar, 3_000, true)
        Host.idleUntil { player.findViewById<TextView>(R.id.timeElapsed).text.toString() == "0:03" }
        assertEquals(3_000, controller.currentPosition)
        // The total label reads "0:05" because the tone lasts 5 seconds.
        assertEquals("0:05", player.findViewById<TextView>(R.id.timeTotal).text.toString())

        val next = player.findViewById<View>(R.id.next)
        // Six skips from index 0 reach index 6 without a dialog, which matches the free tier's
        // limit of 6 checked in RulesTest.
        repeat(6) { next.performClick(); Host.idle() }
        assertEquals(6, controller.currentMediaItemIndex)
        assertNull(ShadowDialog.getLatestDialog())
        // The seventh skip is refused: the skip-limit dialog appears and the index stays at 6.
        next.performClick(); Host.idle()
        assertTrue(Host.app.getString(R.string.skip_limit_title) in Host.visibleTexts(ShadowDialog.getLatestDialog().window!!.decorView))
        assertEquals(6, controller.currentMediaItemIndex)

        player.findViewById<View>(R.id.likeButton).performClick(); Host.idle()
        assertTrue(SettingsPrefs.isLiked(Host.app, controller.currentMediaItem!!.mediaId))
        // The cast button's route selector should ask for a Cast control category, so Cast devices
        // can be offered.
        val categories = player.findViewById<MediaRouteButton>(R.id.castButton).routeSelector.controlCategories
        assertTrue(categories.any { it.startsWith("com.google.android.gms.cast.CATEGORY_CAST") })
        // Playback is resumed before the service is destroyed.
        playPause.performClick()
        Host.idleUntil { controller.isPlaying }
        service.destroy()
    }

    /** The share card, drawn for real: below the art (y 840), title, artist and brand form three bands of light rows. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun shareCardKeepsTitleArtistAndBrandApart() {
        val service = Host.startMusicService()
        val list = Host.home().findViewById<RecyclerView>(R.id.trackList)
        val player = Robolectric.buildActivity(PlayerActivity::class.java, Host.tapTrack(list, TrackRepository.load(Host.app).first())).setup().get()
        player.findViewById<View>(R.id.shareButton).performClick()
        // The share button starts a chooser, and the real send intent is its EXTRA_INTENT, which
        // carries a PNG.
        val send = Host.nextScreen().getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("image/png", send.type)
        // The card is read back from the file the share flow writes under the cache directory.
        val png = File(Host.app.cacheDir, "share/aitunes-share.png").readBytes()
        val card = BitmapFactory.decodeByteArray(png, 0, png.size)
        // A row counts as text if any pixel's red channel exceeds 100. For example, text rows
        // 900–930, 960–980 and 1050–1060 leave two gaps wider than one row, so 1 + 2 gives 3
        // bands.
        val textRows = (841 until card.height).filter { y -> (0 until card.width).any { x -> Color.red(card.getPixel(x, y)) > 100 } }
        assertEquals(3, 1 + textRows.zipWithNext().count { (above, below) -> below > above + 1 })
        service.destroy()
    }
}
