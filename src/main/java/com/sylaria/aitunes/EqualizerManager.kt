/*
 * Keeps the equalizer and bass boost settings in SharedPreferences and mirrors them onto effects
 * attached to one audio session. Each setter writes its preference and then calls applySaved,
 * which pushes the saved values onto whatever effects exist at that moment. With no effects
 * attached, the write is kept for later. The effects come into being only when apply runs with a
 * session id, and release drops them. Both apply and release work on the shared equalizer and
 * bassBoost fields.
 */
package com.sylaria.aitunes

import android.content.Context
import android.content.SharedPreferences
import android.media.audiofx.BassBoost
import android.media.audiofx.Equalizer

/**
 * Five-band equalizer and bass boost on the player's audio session. The settings live in
 * SharedPreferences: band levels in millibels, bass strength 0..1000.
 */
object EqualizerManager {
    private const val PREFS = "aitunes_eq"
    private const val KEY_ENABLED = "enabled"
    private const val KEY_BAND = "band_"
    private const val KEY_BASS = "bass_strength"
    private const val BANDS = 5

    /** Band levels (millibels, lowest band first) and bass strength of each preset. */
    private val PRESETS = mapOf(
        "Normal" to (listOf(0, 0, 0, 0, 0) to 0),
        "Bass Boost" to (listOf(600, 400, 0, 0, 0) to 800),
        "Treble Boost" to (listOf(0, 0, 0, 400, 600) to 0),
        "Vocal" to (listOf(-200, 0, 400, 300, 0) to 0),
        "Dance" to (listOf(500, 200, 0, 200, 400) to 500),
    )

    private var equalizer: Equalizer? = null
    private var bassBoost: BassBoost? = null

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun isEnabled(context: Context): Boolean = prefs(context).getBoolean(KEY_ENABLED, false)

    fun bandLevels(context: Context): List<Short> =
        (0 until BANDS).map { prefs(context).getInt("$KEY_BAND$it", 0).toShort() }

    fun bassStrength(context: Context): Int = prefs(context).getInt(KEY_BASS, 0)

    fun setEnabled(context: Context, enabled: Boolean) {
        prefs(context).edit().putBoolean(KEY_ENABLED, enabled).apply()
        applySaved(context)
    }

    fun setBandLevel(context: Context, index: Int, level: Short) {
        // Out-of-range indices are ignored, so band_0 to band_4 are the only band keys ever
        // written.
        if (index !in 0 until BANDS) return
        prefs(context).edit().putInt("$KEY_BAND$index", level.toInt()).apply()
        applySaved(context)
    }

    fun setBassStrength(context: Context, strength: Short) {
        // Strength is clamped before saving, so 1200 is stored as 1000 and -5 as 0.
        prefs(context).edit().putInt(KEY_BASS, strength.toInt().coerceIn(0, 1000)).apply()
        applySaved(context)
    }

    fun applyPreset(context: Context, name: String) {
        // An unknown preset name does nothing. A preset overwrites all five bands and the bass
        // strength but keeps the enabled flag as it was.
        val (levels, bass) = PRESETS[name] ?: return
        val edit = prefs(context).edit().putInt(KEY_BASS, bass)
        levels.forEachIndexed { i, level -> edit.putInt("$KEY_BAND$i", level) }
        edit.apply()
        applySaved(context)
    }

    /** Puts fresh effects on [audioSessionId], releasing the previous ones, with the saved settings. */
    fun apply(context: Context, audioSessionId: Int) {
        release()
        // With a session id of 0, the old effects are released and no new ones are created.
        if (audioSessionId == 0) return
        equalizer = Equalizer(0, audioSessionId)
        bassBoost = BassBoost(0, audioSessionId)
        applySaved(context)
    }

    fun release() {
        equalizer?.release()
        bassBoost?.release()
        equalizer = null
        bassBoost = null
    }

    private fun applySaved(context: Context) {
        val enabled = isEnabled(context)
        equalizer?.let { eq ->
            val range = eq.bandLevelRange
            val levels = bandLevels(context)
            // Only bands that both the device and the saved list have are set, so a device with
            // three bands ignores saved bands 3 and 4.
            for (band in 0 until minOf(eq.numberOfBands.toInt(), BANDS)) {
                // Saved levels are clamped to the device's range, so 600 mB on a device that
                // allows -300..300 becomes 300.
                eq.setBandLevel(band.toShort(), levels[band].coerceIn(range[0], range[1]))
            }
            eq.enabled = enabled
        }
        bassBoost?.let {
            it.setStrength(bassStrength(context).toShort())
            it.enabled = enabled
        }
    }
}
