package com.sylaria.aitunes

import android.media.AudioTrack
import java.nio.ByteBuffer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowAudioTrack

/**
 * Android's AudioTrack plays what it is given at its sample rate, from a buffer of its own size;
 * Robolectric's takes every write whole and counts it as played, so a track would end as soon as
 * it is read. This one keeps the buffer and drains it in real time while the track plays.
 */
@Implements(AudioTrack::class)
class RealTimeAudioTrack : ShadowAudioTrack() {
    @RealObject private lateinit var track: AudioTrack
    private var written = 0L
    private var played = 0L
    private var since = -1L // when [played] was last counted while playing; -1 while stopped

    private fun played(): Long {
        if (since < 0) return played
        val now = System.nanoTime()
        val frames = (now - since) * track.sampleRate / 1_000_000_000
        if (frames > 0) {
            // Once the buffer runs dry the track waits for more.
            played = minOf(written, played + frames)
            since += frames * 1_000_000_000 / track.sampleRate
        }
        if (played == written) since = now
        return played
    }

    @Implementation protected fun native_start() { since = System.nanoTime() }
    @Implementation protected fun native_pause() { played(); since = -1 }
    @Implementation protected fun native_stop() = native_pause()

    @Implementation override fun flush() {
        super.flush()
        written = 0
        played = 0
    }

    @Implementation override fun getPlaybackHeadPosition(): Int = played().toInt()

    @Implementation
    override fun native_write_native_bytes(buffer: ByteBuffer, position: Int, size: Int, format: Int, blocking: Boolean): Int {
        val frame = track.format.frameSizeInBytes
        val room = (track.bufferSizeInFrames - (written - played())).toInt() * frame
        if (room <= 0) return 0
        return super.native_write_native_bytes(buffer, position, minOf(size, room), format, blocking)
            .also { if (it > 0) written += it / frame }
    }
}
