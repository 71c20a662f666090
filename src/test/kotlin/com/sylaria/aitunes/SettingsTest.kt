/*
 * Toggles three switches on the More screen and checks the saved settings, then opens each legal
 * page. It plays a track and drives the shadow text-to-speech engine to check the artist intro and
 * the volume ducking around it. Finally it leaves the app to check background playback.
 */
package com.sylaria.aitunes

import android.content.Intent
import android.speech.tts.TextToSpeech
import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @Test
    fun switchesSaveAndTakeEffectAndLegalPagesOpen() {
        val home = Host.home()
        val more = Host.launch(Intent(Host.app, MoreActivity::class.java))
        // One click each flips the defaults: background playback and notification controls go off,
        // and artist intros come on.
        more.findViewById<View>(R.id.bgPlaybackSwitch).performClick()
        more.findViewById<View>(R.id.notifSwitch).performClick()
        more.findViewById<View>(R.id.artistIntrosSwitch).performClick()
        assertFalse(SettingsPrefs.backgroundPlayback(Host.app))
        assertFalse(SettingsPrefs.notificationControls(Host.app))
        assertTrue(SettingsPrefs.artistIntros(Host.app))
        // Each legal row starts an activity, and that activity's title must match the row's
        // string.
        for ((row, title) in listOf(R.id.privacyRow to R.string.privacy_title, R.id.termsRow to R.string.terms_title)) {
            more.findViewById<View>(row).performClick()
            val page = Host.launch(shadowOf(Host.app).nextStartedActivity)
            assertEquals(Host.app.getString(title), page.findViewById<TextView>(R.id.legalTitle).text.toString())
        }

        // Artist intros: the first track of a new artist is announced once the speech engine is up.
        val track = TrackRepository.load(Host.app).first()
        Host.tapTrack(home.findViewById(R.id.trackList), track)
        // The intro is spoken only after the shadow engine reports a successful init.
        val speech = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        speech.onInitListener.onInit(TextToSpeech.SUCCESS)
        assertEquals("You're listening to ${track.artist}", speech.lastSpokenText)
        // The engine reports the intro's end on its own thread; the music comes back up.
        val controller = Host.controller()
        // The music is ducked to 0.2 while the intro speaks. The idle after onDone lets the
        // restore to full volume reach the controller.
        assertEquals(0.2f, controller.volume)
        Thread { speech.utteranceProgressListener.onDone("aitunes_intro") }.apply { start(); join() }
        Host.idle()
        assertEquals(1f, controller.volume)

        // Background playback off: leaving the app pauses the music.
        assertTrue(controller.playWhenReady)
        Host.leaveApp()
        assertFalse(controller.playWhenReady)
    }
}
