package com.sylaria.aitunes

/**
 * "Sona Recommends": a curated shortlist of tracks.
 *
 * Titles are matched case-insensitively against each track's title with any
 * " (...)" suffix removed. A title that isn't present is skipped, so the
 * section shows only the picks that exist.
 */
object SonaRecommends {

    // Ordered curated picks.
    private val ORDER = listOf(
        "From the Floor to the Frame",
        "Keep a Light in the Window",
        "The Street Keeps the Truth",
        "California Afternoon",
        "Refuse to Bend",
        "Curb to Front Page",
        "Who Brought the Flavor",
        "All Night All Night",
        "Shape of a Man",
        "Keep a Little Light",
    )

    fun tracks(all: List<Track>): List<Track> = try {
        // The result follows ORDER, not the order of all. Each pick takes the first match, so
        // "California Afternoon (Live)" counts for "California Afternoon".
        ORDER.mapNotNull { want ->
            all.firstOrNull { it.title.substringBefore(" (").trim().equals(want, ignoreCase = true) }
        }
    } catch (t: Throwable) {
        // Any failure hides the whole section rather than showing part of it.
        emptyList()
    }
}
