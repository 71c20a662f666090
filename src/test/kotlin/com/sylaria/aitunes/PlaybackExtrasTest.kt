package com.sylaria.aitunes

import androidx.media3.common.Player
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PlaybackExtrasTest {
    @Test
    fun stationLeftAloneCrossfadesDropsTheVoiceClipBringsAJingleAndLogsEachPlay() {
        val home = Host.home()
        VoiceStore.setDropsEnabled(Host.app, true)
        VoiceStore.clipFile(Host.app).writeBytes(URL(JingleManager.URLS[0]).readBytes())
        val tracks = TrackRepository.load(Host.app)
        val controller = Host.controller()
        val volumes = mutableListOf<Float>()
        controller.addListener(object : Player.Listener {
            override fun onVolumeChanged(volume: Float) { volumes += volume }
        })
        Host.tapTrack(home.findViewById(R.id.trackList), tracks[0])

        // 4 to 6 songs end by themselves, then a jingle plays with the song paused.
        Host.idleUntil(60_000) { JingleManager.isJinglePlaying }
        assertFalse(controller.playWhenReady)
        assertTrue(controller.currentMediaItemIndex in 4..6)
        Host.idleUntil { !JingleManager.isJinglePlaying && controller.isPlaying }

        // The crossfade lowers the music in each song's last 4 s, and the next song puts it back to
        // full. Only a voice drop raises it to a level below full: it ducks the music to a
        // quarter, then restores it.
        assertTrue(volumes.any { it > 0.25f && it < 1f })
        assertTrue(volumes.zipWithNext().any { (before, after) -> after > before && after < 1f })

        // A clip that fails to play lets the music back up too, and the drops go on. A drop of the
        // good clip that is under way ends first.
        val dropsDone = System.currentTimeMillis() + 1_500
        Host.idleUntil { System.currentTimeMillis() > dropsDone }
        VoiceStore.clipFile(Host.app).writeText("not audio")
        volumes.clear()
        Host.idleUntil(20_000) { volumes.zipWithNext().any { (before, after) -> after > before && after < 1f } }

        val played = (0..controller.currentMediaItemIndex).map { controller.getMediaItemAt(it).mediaId }
        assertEquals(played.toSet(), PlayStats.trending(Host.app, tracks).map { it.file }.toSet())
    }
}
