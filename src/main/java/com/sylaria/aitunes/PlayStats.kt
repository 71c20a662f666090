package com.sylaria.aitunes

import android.content.Context
import android.content.SharedPreferences

/**
 * On-device play log for "Trending". Each entry is a track filename plus the
 * timestamp it was started; Trending ranks filenames by plays inside a recency
 * window. Maps filenames back to Track metadata via a passed catalog.
 *
 * Stored as one compact string blob in SharedPreferences ("file|ts;file|ts").
 * Everything is best-effort and failure-tolerant: a broken stats store must
 * never affect playback.
 */
object PlayStats {

    private const val FILE = "ai_tunes_stats"
    private const val KEY_LOG = "play_log"

    /** Trending window: only plays in the last 7 days count. */
    private const val WINDOW_MS = 7L * 24 * 60 * 60 * 1000

    /** Hard cap so the blob can't grow without bound. */
    private const val MAX_ENTRIES = 600

    private fun prefs(ctx: Context) = ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    /** Record that [file] just started playing. No-op for blank names. */
    fun record(context: Context, file: String) {
        runCatching {
            // runCatching is inline, so this return leaves record without writing anything.
            if (file.isBlank()) return
            val now = System.currentTimeMillis()
            val cutoff = now - WINDOW_MS
            // Every write prunes entries older than the window, so the stored log only holds
            // recent plays.
            val kept = readRaw(context).filter { it.second >= cutoff }.toMutableList()
            kept.add(file to now)
            // Entries are appended in time order, so this keeps the newest 600; a 601st entry
            // drops the oldest.
            val trimmed = kept.takeLast(MAX_ENTRIES)
            prefs(context).edit().putString(KEY_LOG, trimmed.joinToString(";") { "${it.first}|${it.second}" }).apply()
        }
        // Swallowed: stats are nice-to-have and must never break playback.
    }

    /**
     * Top [limit] tracks from [catalog] ranked by play count over the recency
     * window. Empty list if nothing has been played recently.
     */
    fun trending(context: Context, catalog: List<Track>, limit: Int = 10): List<Track> {
        return runCatching {
            val cutoff = System.currentTimeMillis() - WINDOW_MS
            val counts = LinkedHashMap<String, Int>()
            // LinkedHashMap keeps first-seen order, and sortedByDescending is stable, so equal
            // counts rank by earliest play in the log.
            readRaw(context).forEach { (f, ts) -> if (ts >= cutoff) counts[f] = (counts[f] ?: 0) + 1 }
            if (counts.isEmpty()) return emptyList()
            val byFile = catalog.associateBy { it.file }
            // Files missing from the catalog are dropped before take, so they never use up a slot.
            counts.entries.sortedByDescending { it.value }
                .mapNotNull { byFile[it.key] }
                .take(limit.coerceAtLeast(1))
        }.getOrDefault(emptyList())
    }

    /** Raw (file, timestamp) play log, oldest-first. No time filtering. */
    fun playLog(context: Context): List<Pair<String, Long>> = runCatching {
        readRaw(context)
    }.getOrDefault(emptyList())

    private fun readRaw(ctx: Context): List<Pair<String, Long>> = runCatching {
        // An empty blob splits to one empty part, which the separator check rejects, giving an
        // empty list.
        val raw = prefs(ctx).getString(KEY_LOG, "") ?: ""
        raw.split(";").mapNotNull { part ->
            val sep = part.indexOf('|')
            // Rejects parts with no '|' and parts with an empty name before it.
            if (sep <= 0) return@mapNotNull null
            val f = part.substring(0, sep).trim()
            val t = part.substring(sep + 1).toLongOrNull() ?: return@mapNotNull null
            if (f.isEmpty()) null else f to t
        }
    }.getOrDefault(emptyList())
}
