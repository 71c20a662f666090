package com.sylaria.aitunes

import android.content.Context

/**
 * In playbackUri, a download lookup that throws also falls back to url, or to "" when url is null.
 */
data class Track(
    val title: String,
    val file: String,
    val duration: Int,
    val bonus: Boolean,
    val genre: String = "",
    /** Direct streaming URL for the track, or null when there is none. */
    val url: String? = null,
    /** Artist page fields carried along with the track. */
    val artist: String = "AI Tunes",
    val artUrl: String = "",
    val bio: String = ""
) {
    /** Downloaded local file first, then the streaming url, '' otherwise. */
    fun playbackUri(context: Context): String =
        try { DownloadHelper.downloadedUri(context, file)?.toString() ?: url ?: "" }
        catch (e: Exception) { url ?: "" }

    val durationLabel: String
        get() {
            // duration is in seconds: 185 gives "3:05" and 59 gives "0:59".
            val m = duration / 60
            val s = duration % 60
            return "%d:%02d".format(m, s)
        }
}
