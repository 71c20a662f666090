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

        // The crossfade lowers the music in each song's last 4 s, 0.025 a step, and the next song
        // puts it back to full. Only a voice drop raises it to a level below full: it ducks the
        // music to a quarter at once, then restores it.
        Host.idleUntil(20_000) { volumes.zipWithNext().any { (before, after) -> after > before && after < 1f } }
        assertTrue(volumes.any { it > 0.25f && it < 1f })

        // From here the clip fails to play. A drop of the good clip that is under way ends first.
        val dropsDone = System.currentTimeMillis() + 1_500
        Host.idleUntil { System.currentTimeMillis() > dropsDone }
        VoiceStore.clipFile(Host.app).writeText("not audio")
        volumes.clear()

        // 4 to 6 songs end by themselves, then a jingle plays with the song paused.
        Host.idleUntil(60_000) { JingleManager.isJinglePlaying }
        assertFalse(controller.playWhenReady)
        assertTrue(controller.currentMediaItemIndex in 4..6)
        Host.idleUntil { !JingleManager.isJinglePlaying && controller.isPlaying }

        // A drop of the failed clip ends too: the music goes back to the level it was ducked from,
        // and a later drop still comes.
        fun ducks() = (1 until volumes.size).filter { volumes[it] == 0.25f && volumes[it - 1] > 0.3f }
        Host.idleUntil(20_000) { ducks().size >= 2 }
        val (failed, later) = ducks()
        assertTrue(volumes[failed - 1] in volumes.subList(failed + 1, later))

        val played = (0..controller.currentMediaItemIndex).map { controller.getMediaItemAt(it).mediaId }
        assertEquals(played.toSet(), PlayStats.trending(Host.app, tracks).map { it.file }.toSet())
    }
}
