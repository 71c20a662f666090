/*
 * Keeps app settings and small track lists in one private SharedPreferences file. It holds boolean
 * toggles with their own defaults, string sets of downloaded and liked file names, and a
 * comma-joined list of recent plays. Every call opens the preferences again through prefs and
 * saves with apply, which writes to disk asynchronously. Some accessors wrap their work in
 * runCatching and return the default or drop the write on failure, while the others let exceptions
 * propagate.
 */
package com.sylaria.aitunes

import android.content.Context
import android.content.SharedPreferences

/**
 * App settings, stored in plain SharedPreferences.
 */
object SettingsPrefs {
    private const val FILE = "ai_tunes_settings"
    private const val KEY_BG_PLAYBACK = "background_playback"
    private const val KEY_NOTIF_CONTROLS = "notification_controls"
    private const val KEY_WIFI_ONLY = "wifi_only_downloads"
    private const val KEY_ARTIST_INTROS = "artist_intros"
    private const val KEY_TESTER_UNLOCK = "tester_unlock"

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    /**
     * Reads true when never set, and so does notificationControls, while wifiOnlyDownloads reads
     * false.
     */
    fun backgroundPlayback(context: Context): Boolean =
        prefs(context).getBoolean(KEY_BG_PLAYBACK, true)

    fun setBackgroundPlayback(context: Context, value: Boolean) =
        prefs(context).edit().putBoolean(KEY_BG_PLAYBACK, value).apply()

    fun notificationControls(context: Context): Boolean =
        prefs(context).getBoolean(KEY_NOTIF_CONTROLS, true)

    fun setNotificationControls(context: Context, value: Boolean) =
        prefs(context).edit().putBoolean(KEY_NOTIF_CONTROLS, value).apply()

    fun wifiOnlyDownloads(context: Context): Boolean =
        prefs(context).getBoolean(KEY_WIFI_ONLY, false)

    fun setWifiOnlyDownloads(context: Context, value: Boolean) =
        prefs(context).edit().putBoolean(KEY_WIFI_ONLY, value).apply()

    /** Artist intros. Default off. */
    fun artistIntros(context: Context): Boolean =
        runCatching { prefs(context).getBoolean(KEY_ARTIST_INTROS, false) }.getOrDefault(false)

    fun setArtistIntros(context: Context, value: Boolean) {
        runCatching { prefs(context).edit().putBoolean(KEY_ARTIST_INTROS, value).apply() }
    }

    /** Tester override flag. Default off. */
    fun testerUnlock(context: Context): Boolean =
        prefs(context).getBoolean(KEY_TESTER_UNLOCK, false)

    fun setTesterUnlock(context: Context, value: Boolean) =
        prefs(context).edit().putBoolean(KEY_TESTER_UNLOCK, value).apply()

    // --- Downloaded tracks -----------------------------------------------------

    private const val KEY_DOWNLOADED = "downloaded_tracks"

    fun markDownloaded(context: Context, file: String) {
        // The set returned by getStringSet is copied before it is changed, because the returned
        // instance must not be modified. A missing set starts empty, and adding a name that is
        // already stored leaves the set as it was.
        val set = (prefs(context).getStringSet(KEY_DOWNLOADED, emptySet()) ?: emptySet())
            .toMutableSet()
        set.add(file)
        prefs(context).edit().putStringSet(KEY_DOWNLOADED, set).apply()
    }

    /** All downloaded filenames. */
    fun downloadedFiles(context: Context): Set<String> =
        prefs(context).getStringSet(KEY_DOWNLOADED, emptySet()) ?: emptySet()

    /**
     * After the key is removed, downloadedFiles returns an empty set.
     */
    fun clearDownloaded(context: Context) =
        prefs(context).edit().remove(KEY_DOWNLOADED).apply()

    // --- Shuffle ---------------------------------------------------------------

    private const val KEY_SHUFFLE = "shuffle_mode"

    /** Default off; shuffle is opt-in. */
    fun shuffle(context: Context): Boolean =
        runCatching { prefs(context).getBoolean(KEY_SHUFFLE, false) }.getOrDefault(false)

    fun setShuffle(context: Context, value: Boolean) {
        runCatching { prefs(context).edit().putBoolean(KEY_SHUFFLE, value).apply() }
    }

    // --- Liked tracks ----------------------------------------------------------

    private const val KEY_LIKED = "liked_tracks"

    fun isLiked(context: Context, file: String): Boolean =
        file in (prefs(context).getStringSet(KEY_LIKED, emptySet()) ?: emptySet())

    /**
     * This uses the same copy-then-write pattern, and unliking a file that isn't in the set just
     * rewrites the set unchanged.
     */
    fun setLiked(context: Context, file: String, liked: Boolean) {
        val set = (prefs(context).getStringSet(KEY_LIKED, emptySet()) ?: emptySet()).toMutableSet()
        if (liked) set.add(file) else set.remove(file)
        prefs(context).edit().putStringSet(KEY_LIKED, set).apply()
    }

    // --- Recently played (most-recent first, capped) ---------------------------

    private const val KEY_RECENT = "recent_tracks"
    /**
     * The recent list keeps at most this many entries, and the oldest ones are cut off beyond
     * that.
     */
    private const val MAX_RECENT = 20

    /**
     * The played file moves to the front. For example, recent [a, b, c] with b played becomes [b,
     * a, c], and a new file pushed onto 20 entries drops the last one.
     */
    fun recordPlayed(context: Context, file: String) {
        runCatching {
            val cur = recentFiles(context).toMutableList()
            cur.remove(file)
            cur.add(0, file)
            prefs(context).edit().putString(KEY_RECENT, cur.take(MAX_RECENT).joinToString(",")).apply()
        }
    }

    /**
     * A missing or empty value splits into one blank string, which the filter removes, so the
     * result is an empty list.
     */
    fun recentFiles(context: Context): List<String> = runCatching {
        prefs(context).getString(KEY_RECENT, "")
            .orEmpty()
            .split(",")
            .map { it.trim() }
            .filter { it.isNotEmpty() }
    }.getOrDefault(emptyList())
}
