/*
 * Defines the fixed set of mixes, each with an id, display texts and two card colours, and sets
 * how each mix orders a track list. byId returns null for a null or unmatched id.
 */
package com.sylaria.aitunes

import android.graphics.Color

object Mixes {

    data class Mix(
        val id: String,
        val title: String,
        val emoji: String,
        val subtitle: String,
        val color: Int,
        val colorDark: Int
    )

    const val WORKOUT = "workout"
    const val CHILL   = "chill"
    const val PARTY   = "party"

    val all: List<Mix> = listOf(
        Mix(WORKOUT, "Workout", "\uD83D\uDCAA", "High-energy rotation", Color.parseColor("#E53935"), Color.parseColor("#7F1D1D")),
        Mix(CHILL,   "Chill",   "\uD83C\uDF19", "Late-night wind-down",        Color.parseColor("#3949AB"), Color.parseColor("#1A237E")),
        Mix(PARTY,   "Party",   "\uD83C\uDF89", "Crowd-pleasers by artist",    Color.parseColor("#8E24AA"), Color.parseColor("#4A148C"))
    )

    fun byId(id: String?): Mix? = try {
        all.firstOrNull { it.id == id }
    } catch (_: Throwable) { null }

    /**
     * Unknown ids, and any exception, give the input order.
     */
    fun ordered(mix: Mix, tracks: List<Track>): List<Track> = try {
        when (mix.id) {
            CHILL -> tracks.reversed()
            PARTY -> tracks.sortedWith(compareBy({ it.artist }, { it.title }))
            // Workout sorts by the hash of the mix id joined with each file name. This mixes up
            // the order but gives the same result on every call for the same files.
            WORKOUT -> tracks.sortedWith(Comparator { x, y ->
                compareValues(
                    (mix.id + x.file).hashCode(),
                    (mix.id + y.file).hashCode()
                )
            })
            else -> tracks
        }
    } catch (_: Throwable) { tracks }
}
