/*
 * Turns the equalizer on from the More screen, applies the Bass Boost preset, then moves the last
 * band and the bass slider. It checks the saved levels, the reopened screen and the effects on
 * MusicService's session.
 */
package com.sylaria.aitunes

import android.content.Intent
import android.media.audiofx.BassBoost
import android.media.audiofx.Equalizer
import android.view.View
import android.widget.SeekBar
import android.widget.Switch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class EqualizerTest {
    @Test
    fun equalizerSettingsAreSavedShownAgainAndAppliedToThePlayer() {
        Host.home()
        // The device's equalizer offers +/-15 dB (Robolectric's reports no range).
        fun effect(name: String) = EqualizerManager::class.java.getDeclaredField(name).apply { isAccessible = true }.get(EqualizerManager)
        // EqualizerManager's private effect fields are read by reflection.
        val equalizer = effect("equalizer") as Equalizer
        equalizer.setParameter(intArrayOf(Equalizer.PARAM_LEVEL_RANGE), shortArrayOf(-1500, 1500))
        val more = Host.launch(Intent(Host.app, MoreActivity::class.java))
        more.findViewById<View>(R.id.eqRow).performClick()
        val eqIntent = shadowOf(Host.app).nextStartedActivity
        val eq = Host.launch(eqIntent)
        eq.findViewById<Switch>(R.id.eqEnable).performClick()
        eq.findViewById<View>(R.id.presetBass).performClick()
        val band4 = eq.findViewById<SeekBar>(R.id.eqBand4)
        // Progress 20 saves band 4 as 500 mB, and band 0 at 600 reopens at progress 21. Both fit
        // progress times 100 minus 1500.
        shadowOf(band4).onSeekBarChangeListener.onProgressChanged(band4, 20, true)
        val bass = eq.findViewById<SeekBar>(R.id.eqBass)
        // Bass progress 50 ends as strength 500 on the effect, replacing the preset's 800.
        shadowOf(bass).onSeekBarChangeListener.onProgressChanged(bass, 50, true)

        // The preset gave bands 0 and 1 their 600 and 400, and only band 4 has changed since.
        assertEquals(listOf<Short>(600, 400, 0, 0, 500), EqualizerManager.bandLevels(Host.app))
        val reopened = Host.launch(eqIntent)
        assertTrue(reopened.findViewById<Switch>(R.id.eqEnable).isChecked)
        assertEquals(21, reopened.findViewById<SeekBar>(R.id.eqBand0).progress)
        assertEquals(50, reopened.findViewById<SeekBar>(R.id.eqBass).progress)

        // The effects on MusicService's player session.
        assertTrue(equalizer.enabled)
        assertEquals(listOf<Short>(600, 400, 0, 0, 500), (0 until 5).map { equalizer.getBandLevel(it.toShort()) })
        assertEquals(500.toShort(), (effect("bassBoost") as BassBoost).roundedStrength)
    }
}
