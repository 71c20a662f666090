/*
 * Plays the first track, skips to the second, and then reads every visible text on the week
 * screen. It expects the minutes listened, top artists and top tracks built from those two plays.
 */
package com.sylaria.aitunes

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WeekTest {
    @Test
    fun weekScreenCountsThisWeeksPlays() {
        val home = Host.home()
        val tracks = TrackRepository.load(Host.app)
        Host.tapTrack(home.findViewById(R.id.trackList), tracks[0])
        Host.controller().seekToNextMediaItem(); Host.idle()

        val week = Host.launch(Intent(Host.app, WeekActivity::class.java))
        // Minutes are the two durations summed in seconds and divided by 60 with integer division;
        // 200 + 185 = 385 seconds gives 6. Both tracks are by the same artist, so that artist has
        // 2 plays.
        assertEquals(
            listOf(
                "Your Week in Music",
                "${(tracks[0].duration + tracks[1].duration) / 60} min listened this week",
                "Top artists", "1. Kid Meridian — 2 plays",
                "Top tracks", "1. ${tracks[0].title} — Kid Meridian (1 plays)", "2. ${tracks[1].title} — Kid Meridian (1 plays)",
            ),
            Host.visibleTexts(week.findViewById(R.id.weekContainer))
        )
    }
}
