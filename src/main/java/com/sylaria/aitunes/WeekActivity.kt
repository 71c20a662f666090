/*
 * Builds a screen of text rows from the last seven days of play history. onCreate inflates the
 * layout and passes its container to buildScreen. buildScreen joins the play log to the track
 * library by file, then adds a minutes total, up to five top artists and up to ten top tracks. A
 * failed read of the tracks or the log yields empty data and the no-history message. A failure
 * anywhere in onCreate is logged and closes the screen.
 */
package com.sylaria.aitunes

import android.os.Bundle
import android.util.Log
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

/** Self-contained, crash-proof screen: your 7-day top artists and tracks. */
class WeekActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        try {
            super.onCreate(savedInstanceState)
            setContentView(R.layout.activity_week)
            val container = findViewById<LinearLayout>(R.id.weekContainer)
            buildScreen(container)
        } catch (t: Throwable) {
            Log.e("WeekActivity", "onCreate failed", t)
            finish()
        }
    }

    private fun buildScreen(container: LinearLayout) {
        // Seven days in milliseconds is 604,800,000. Plays timestamped at or after now minus this
        // are kept.
        val windowMs = 7L * 24 * 60 * 60 * 1000
        val cutoff = System.currentTimeMillis() - windowMs

        val byFile = try {
            TrackRepository.load(this).associateBy { it.file }
        } catch (t: Throwable) {
            emptyMap()
        }

        val plays = try {
            PlayStats.playLog(this).filter { it.second >= cutoff }
        } catch (t: Throwable) {
            emptyList()
        }

        container.addView(headerText("Your Week in Music"))

        if (plays.isEmpty()) {
            container.addView(bodyText("No listening history yet this week."))
            container.addView(bodyText("Press play and check back later."))
            return
        }

        // Plays whose file is missing from the library are dropped here, so they count in neither
        // the total nor the rankings.
        val matched = plays.mapNotNull { byFile[it.first] }

        // Summary: total play-time this week.
        val totalSeconds = matched.sumOf { it.duration }
        // Each play adds the track's full duration, with integer minutes. For example, a 150-second
        // total shows "2 min".
        container.addView(bodyText("${totalSeconds / 60} min listened this week"))

        // LinkedHashMap keeps first-seen order and sortedByDescending is stable, so ties rank in
        // the order they first appear in the log.
        val artistCounts = LinkedHashMap<String, Int>()
        val trackCounts = LinkedHashMap<Pair<String, String>, Int>()
        for (t in matched) {
            artistCounts[t.artist] = (artistCounts[t.artist] ?: 0) + 1
            // Keying by title and artist merges different files that share both into one track.
            val key = t.title to t.artist
            trackCounts[key] = (trackCounts[key] ?: 0) + 1
        }

        // matched can be empty when no play matches a library file. The screen then shows only the
        // header and "0 min".
        if (artistCounts.isNotEmpty()) {
            container.addView(sectionHeader("Top artists"))
            artistCounts.entries.sortedByDescending { it.value }
                .take(5)
                .forEachIndexed { i, e ->
                    container.addView(bodyText("${i + 1}. ${e.key} — ${e.value} plays"))
                }
        }

        if (trackCounts.isNotEmpty()) {
            container.addView(sectionHeader("Top tracks"))
            trackCounts.entries.sortedByDescending { it.value }
                .take(10)
                .forEachIndexed { i, e ->
                    container.addView(
                        bodyText("${i + 1}. ${e.key.first} — ${e.key.second} (${e.value} plays)")
                    )
                }
        }
    }

    /**
     * Rounds to the nearest pixel. For example, 4 dp at density 2.75 gives 11.0 + 0.5, which
     * becomes 11 px.
     */
    private fun dp(v: Int): Int = (v * resources.displayMetrics.density + 0.5f).toInt()

    private fun headerText(text: String) = TextView(this).apply {
        this.text = text
        textSize = 22f
        setTypeface(typeface, android.graphics.Typeface.BOLD)
        setPadding(0, dp(4), 0, dp(8))
    }

    private fun sectionHeader(text: String) = TextView(this).apply {
        this.text = text
        textSize = 18f
        setTypeface(typeface, android.graphics.Typeface.BOLD)
        setPadding(0, dp(16), 0, dp(4))
    }

    private fun bodyText(text: String) = TextView(this).apply {
        this.text = text
        textSize = 16f
        setPadding(0, dp(4), 0, dp(4))
    }
}
