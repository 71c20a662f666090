/*
 * Holds a fixed table of genres, each with a key, a display label and an ARGB color, and looks
 * entries up by key. Unknown keys fall back to the key itself for display and to ALL_TRACKS_COLOR
 * for color. matches builds on displayName so a query can hit either the stored key or the label
 * shown to users.
 */
package com.sylaria.aitunes

import java.util.Locale

object GenreInfo {
    data class Genre(val key: String, val display: String, val color: Int)

    val genres = listOf(
        Genre("hip_hop", "Rap",       0xFFE91E63.toInt()),
        Genre("country", "Country",   0xFFFF9800.toInt()),
        Genre("house",   "House",     0xFF9C27B0.toInt()),
        Genre("techno",  "Techno",    0xFF3F51B5.toInt()),
        Genre("pop",     "Pop",       0xFFFF5722.toInt()),
        Genre("rock",    "Rock",      0xFFF44336.toInt()),
        Genre("rnb",     "R&B",       0xFF673AB7.toInt()),
        Genre("jazz",    "Jazz",      0xFF009688.toInt()),
        Genre("reggae",  "Reggae",    0xFF4CAF50.toInt()),
        Genre("lofi",    "Lo-Fi",     0xFF795548.toInt()),
        Genre("edm",     "EDM",       0xFF00BCD4.toInt()),
        Genre("synthwave","Synthwave",0xFFC2185B.toInt()),
        Genre("trap",    "Trap",      0xFF607D8B.toInt()),
        Genre("funk",    "Funk",      0xFFFFC107.toInt())
    )
    /**
     * Linear search by key: "rnb" gives "R&B", while an unlisted key such as "blues" comes back
     * unchanged.
     */
    fun displayName(key: String) = genres.find { it.key == key }?.display ?: key
    fun colorOf(key: String) = genres.find { it.key == key }?.color ?: ALL_TRACKS_COLOR

    // Shared substring search over title + genre key + display name.
    // An empty/blank query matches everything.
    fun matches(track: Track, query: String): Boolean = runCatching {
        // Any exception thrown inside this block counts the track as a match, through
        // getOrDefault(true).
        val q = query.trim().lowercase()
        // Any query that is a substring of "ai tunes", such as "tun" or "ai", matches every track.
        q.isEmpty() ||
            track.title.lowercase().contains(q) ||
            track.genre.lowercase().contains(q) ||
            displayName(track.genre).lowercase().contains(q) ||
            "ai tunes".contains(q)
    }.getOrDefault(true)

    const val ALL_TRACKS_COLOR = 0xFF2196F3.toInt()
}
