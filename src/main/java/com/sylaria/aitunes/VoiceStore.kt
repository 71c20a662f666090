/*
 * Keeps the voice clip as one file in the app's private files directory and the drop, pitch and
 * echo settings in a private SharedPreferences file. VoiceDrops checks isDropsEnabled and hasClip
 * before every drop. Unset settings read as drops off, pitch 1.0 and echo off, and setters write
 * with apply.
 */
package com.sylaria.aitunes

import android.content.Context
import android.content.SharedPreferences
import java.io.File

/** Saved voice clip on disk + drop settings (enabled, pitch, echo). */
object VoiceStore {

    fun clipFile(context: Context): File =
        File(context.filesDir, "voice_clip.m4a")

    /**
     * A zero-length file counts as no clip, so drops stay off for it.
     */
    fun hasClip(context: Context): Boolean {
        val f = clipFile(context)
        return f.exists() && f.length() > 0
    }

    fun deleteClip(context: Context) {
        // The result of delete is ignored, so a missing file is not an error.
        clipFile(context).delete()
    }

    private const val PREFS = "aitunes_voice"
    private const val KEY_DROPS = "voice_drops_enabled"
    private const val KEY_PITCH = "voice_pitch"    // float, 1.0 = normal
    private const val KEY_ECHO = "voice_echo"      // boolean

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun isDropsEnabled(context: Context): Boolean =
        prefs(context).getBoolean(KEY_DROPS, false)

    fun setDropsEnabled(context: Context, enabled: Boolean) {
        prefs(context).edit().putBoolean(KEY_DROPS, enabled).apply()
    }

    // --- Voice effect settings ---

    fun getPitch(context: Context): Float =
        prefs(context).getFloat(KEY_PITCH, 1.0f)

    fun setPitch(context: Context, pitch: Float) {
        // Pitch is clamped when stored, so 3.0 is saved as 2.0. getPitch does not clamp.
        prefs(context).edit().putFloat(KEY_PITCH, pitch.coerceIn(0.5f, 2.0f)).apply()
    }

    fun isEchoEnabled(context: Context): Boolean =
        prefs(context).getBoolean(KEY_ECHO, false)

    fun setEchoEnabled(context: Context, enabled: Boolean) {
        prefs(context).edit().putBoolean(KEY_ECHO, enabled).apply()
    }
}
