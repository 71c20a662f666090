package com.sylaria.aitunes

import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * "Song of the Day": a deterministic pick keyed off today's date. It rotates
 * daily and needs no server — the date itself is the seed.
 */
object SongOfDay {

    data class Pick(val track: Track, val date: LocalDate)

    /**
     * Locale.US keeps day and month names in English whatever the device locale.
     */
    private val DATE_FMT = DateTimeFormatter.ofPattern("EEE, MMM d", Locale.US)

    /** Today's Song of the Day, or null when there is no track to pick. */
    fun pick(tracks: List<Track>): Pick? = try {
        if (tracks.isEmpty()) null else {
            val today = LocalDate.now()
            // dayOfYear starts at 1, so subtract 1 for a zero-based index. Day 32 with 10 tracks
            // gives index 1. Changing the list size changes the pick.
            Pick(tracks[(today.dayOfYear - 1) % tracks.size], today)
        }
    } catch (t: Throwable) {
        null
    }

    fun dateLabel(date: LocalDate): String = try {
        // An empty string on failure lets callers show no label.
        date.format(DATE_FMT)
    } catch (t: Throwable) {
        ""
    }
}
