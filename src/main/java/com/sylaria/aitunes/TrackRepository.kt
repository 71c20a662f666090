package com.sylaria.aitunes

import android.content.Context
import android.os.Handler
import android.os.Looper
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/**
 * Loads the catalog from the locally cached copy and refreshes it from the
 * remote URL in the background.
 */
object TrackRepository {

    /** The system property aitunes.catalog.url points the catalog at another server. */
    val CATALOG_URL: String
        get() = System.getProperty("aitunes.catalog.url") ?: "https://catalog.example/catalog.json"

    private const val CACHE_NAME = "catalog.json"

    /** Loads the cached catalog.json from the app's internal storage, or an
     *  empty list if none exists yet or it can't be read. Fast — no network. */
    fun load(context: Context): List<Track> {
        // Any failure, including malformed JSON or a track missing "title", "file" or "duration",
        // yields an empty list instead of throwing.
        return try {
            val f = File(context.filesDir, CACHE_NAME)
            if (!f.exists()) emptyList() else parse(f.readText())
        } catch (e: Exception) {
            emptyList()
        }
    }

    /**
     * Checks the remote catalog in the background, caches it inside the app
     * if its version changed, and invokes [onDone] on the main thread with
     * whether the cache was updated. A failed network call (no internet,
     * bad URL) reports false.
     */
    fun refresh(context: Context, onDone: (changed: Boolean) -> Unit) {
        // The network call runs on its own thread because Android rejects network access on the
        // main thread.
        Thread {
            val changed = try {
                fetchAndCache(context)
            } catch (e: Exception) {
                false
            }
            // Posting to the main looper lets onDone touch UI. Exceptions it throws are swallowed
            // so they cannot crash the app.
            Handler(Looper.getMainLooper()).post {
                try {
                    onDone(changed)
                } catch (_: Exception) {
                }
            }
        }.start()
    }

    /** Fetches the remote catalog and overwrites the cache ONLY if it is a
     *  valid catalog whose version differs from the one cached (or nothing is
     *  cached yet). Returns true when the cache was updated. */
    private fun fetchAndCache(context: Context): Boolean {
        val conn = URL(CATALOG_URL).openConnection() as HttpURLConnection
        conn.connectTimeout = 8000
        conn.readTimeout = 15000
        conn.setRequestProperty("User-Agent", "AITunes/1.6.0")
        try {
            if (conn.responseCode != 200) return false
            val text = conn.inputStream.bufferedReader().use { it.readText() }
            // A body that is not a JSON object, or has no "version", counts as invalid. That
            // includes a bare array, even though parse() accepts one.
            val remoteVersion = try {
                JSONObject(text).optInt("version", -1)   // -1 = not a catalog
            } catch (e: Exception) {
                -1                                        // garbage body, ignore
            }
            if (remoteVersion < 0) return false           // reject invalid
            val cache = File(context.filesDir, CACHE_NAME)
            // -2 never equals an accepted remote version (at least 0), so a broken cache is always
            // overwritten.
            val cachedVersion = try {
                JSONObject(cache.readText()).optInt("version", -2)
            } catch (e: Exception) {
                -2                                        // no/broken cache yet
            }
            // Only write a valid catalog whose version differs from what we have.
            if (cache.exists() && remoteVersion == cachedVersion) return false
            cache.writeText(text)
            return true
        } finally {
            // Runs on every return path, including the non-200 and invalid-body exits.
            try { conn.disconnect() } catch (_: Exception) {}
        }
    }

    /**
     * Accepts either a bare array of tracks or an object holding them under "tracks". If neither
     * parses, the second exception propagates.
     */
    private fun parse(json: String): List<Track> {
        val arr = try {
            JSONArray(json)
        } catch (e: Exception) {
            JSONObject(json).getJSONArray("tracks")
        }
        val out = ArrayList<Track>(arr.length())
        for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            out.add(
                Track(
                    title = o.getString("title"),
                    file = o.getString("file"),
                    duration = o.getInt("duration"),
                    bonus = o.optBoolean("bonus", false),
                    genre = o.optString("genre", ""),
                    url = o.optString("url", null),
                    artist = o.optString("artist", "AI Tunes"),
                    artUrl = o.optString("artUrl", ""),
                    bio = o.optString("bio", "")
                )
            )
        }
        return out
    }
}
