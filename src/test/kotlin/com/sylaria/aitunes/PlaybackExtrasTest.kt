package com.sylaria.aitunes

import android.os.Looper
import androidx.media3.common.Player
import java.net.URL
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PlaybackExtrasTest {
    @Test
    fun stationBringsVoiceDropsCrossfadesAJingleAndLogsEachPlay() {
        val home = Host.home()
        VoiceStore.setDropsEnabled(Host.app, true)
        VoiceStore.clipFile(Host.app).writeBytes(URL(JingleManager.URLS[0]).readBytes())
        val tracks = TrackRepository.load(Host.app)
        Host.tapTrack(home.findViewById(R.id.trackList), tracks[0])
        val controller = Host.controller()
        Host.idleUntil { controller.isPlaying }

        // After 45 s of play the saved clip plays over the music, ducked to a quarter.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(45))
        assertEquals(0.25f, controller.volume)

        val volumes = mutableListOf<Float>()
        controller.addListener(object : Player.Listener {
            override fun onVolumeChanged(volume: Float) { volumes += volume }
        })
        // 4 to 6 songs that end by themselves, each crossfaded into the next, then a jingle
        // with the song paused; the song resumes after it.
        Host.idleUntil(60_000) { JingleManager.isJinglePlaying }
        assertFalse(controller.playWhenReady)
        assertTrue(controller.currentMediaItemIndex in 4..6)
        assertTrue(volumes.any { it > 0.25f && it < 1f })
        Host.idleUntil { !JingleManager.isJinglePlaying && controller.isPlaying }

        val played = (0..controller.currentMediaItemIndex).map { controller.getMediaItemAt(it).mediaId }
        assertEquals(played.toSet(), PlayStats.trending(Host.app, tracks).map { it.file }.toSet())
    }
}
