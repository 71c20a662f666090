/*
 * Counts skips over a rolling hour by storing their epoch-millisecond times as a comma-separated
 * string in shared preferences. recentSkips parses and prunes that string for canSkip and
 * remaining. recordSkip appends to it without checking the limit, so callers should ask canSkip
 * first. Errors resolve toward allowing the skip.
 */
package com.sylaria.aitunes

import android.content.Context

/** Skip limits per tier over a sliding one-hour window. Tier 2 is unlimited. */
object SkipLimiter {
    private const val PREFS = "ai_tunes_settings"
    private const val KEY_SKIPS = "skip_timestamps"
    private const val WINDOW_MS = 60L * 60L * 1000L

    fun limitFor(tier: Int): Int = when (tier) {
        2 -> Int.MAX_VALUE // unlimited
        1 -> 30
        else -> 6
    }

    fun limitLabel(tier: Int): String = if (tier == 2) "unlimited" else limitFor(tier).toString()

    /** Best-effort: anything that throws just allows the skip. */
    fun canSkip(context: Context, tier: Int): Boolean {
        return try {
            if (tier >= 2) return true
            recentSkips(context).size < limitFor(tier)
        } catch (t: Throwable) { true }
    }

    fun recordSkip(context: Context) {
        try {
            val now = System.currentTimeMillis()
            // Pruning on every write keeps the stored list to the last hour's entries.
            val kept = (recentSkips(context) + now).filter { now - it < WINDOW_MS }
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString(KEY_SKIPS, kept.joinToString(",")).apply()
        } catch (t: Throwable) { /* ignore */ }
    }

    /**
     * For tier 0 with 4 skips in the last hour, this returns 6 - 4 = 2. If stored entries exceed
     * the limit, the result clamps to 0.
     */
    fun remaining(context: Context, tier: Int): Int {
        return try {
            if (tier >= 2) Int.MAX_VALUE
            else (limitFor(tier) - recentSkips(context).size).coerceAtLeast(0)
        } catch (t: Throwable) { Int.MAX_VALUE }
    }

    private fun recentSkips(context: Context): List<Long> {
        return try {
            val now = System.currentTimeMillis()
            val raw = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_SKIPS, "") ?: ""
            // An empty or malformed value yields no timestamps. An entry exactly 3,600,000 ms old
            // is already outside the window.
            raw.split(",").mapNotNull { it.trim().toLongOrNull() }.filter { now - it < WINDOW_MS }
        } catch (t: Throwable) { emptyList() }
    }
}
