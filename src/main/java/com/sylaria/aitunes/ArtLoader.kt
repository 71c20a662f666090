/*
 * Fetches images over HTTP on a background thread, shrinks wide ones, and shows them in an
 * ImageView, keeping up to 32 decoded bitmaps in memory keyed by the trimmed URL. load first tags
 * the view with that key, serves a cache hit at once, and otherwise shows the placeholder while a
 * new thread calls fetch, caches the result and posts it back to the main thread. cached reads the
 * same cache synchronously.
 */
package com.sylaria.aitunes

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.util.LruCache
import android.widget.ImageView
import java.net.HttpURLConnection
import java.net.URL

/**
 * Loads artwork asynchronously from a URL into an ImageView, with an
 * in-memory LRU cache so scrolling a list doesn't re-fetch.
 *
 * Never throws to the caller; on any failure the placeholder is left in place.
 */
object ArtLoader {
    private const val TAG = "ArtLoader"
    /**
     * LruCache without a sizeOf override counts entries, so this keeps 32 bitmaps whatever their
     * byte size.
     */
    private val cache = LruCache<String, Bitmap>(32)
    /**
     * Handler on the main looper, used to touch the view from the worker thread.
     */
    private val main = Handler(Looper.getMainLooper())

    /** Look up a cached bitmap synchronously, or null. */
    fun cached(url: String?): Bitmap? = try {
        val key = url?.trim().orEmpty()
        if (key.isEmpty()) null else cache.get(key)
    } catch (t: Throwable) { null }

    fun load(view: ImageView, url: String?, placeholderRes: Int) {
        val key = url?.trim().orEmpty()
        // The tag is set before any early return, so it always names the latest request for this
        // view; a recycled view asked for a new URL drops the older thread's result at the tag
        // check below.
        try { view.tag = "art:$key" } catch (_: Throwable) {}
        if (key.isEmpty()) {
            try { view.setImageResource(placeholderRes) } catch (_: Throwable) {}
            return
        }
        val hit = try { cache.get(key) } catch (_: Throwable) { null }
        if (hit != null) {
            try { if (view.tag == "art:$key") view.setImageBitmap(hit) } catch (_: Throwable) {}
            return
        }
        try { view.setImageResource(placeholderRes) } catch (_: Throwable) {}
        // Each cache miss starts its own thread; the placeholder set just above stays visible
        // until it posts back.
        Thread {
            val bmp = try {
                fetch(key)
            } catch (e: Exception) {
                Log.w(TAG, "art fetch failed", e)
                null
            }
            // Stored before posting, so a later load of the same URL hits the cache even if this
            // view has moved on.
            if (bmp != null) try { cache.put(key, bmp) } catch (_: Throwable) {}
            main.post {
                try {
                    if (view.tag == "art:$key") {
                        // A failed fetch puts the placeholder back, but only if the view still
                        // wants this key.
                        if (bmp != null) view.setImageBitmap(bmp)
                        else view.setImageResource(placeholderRes)
                    }
                } catch (_: Throwable) {}
            }
        }.start()
    }

    private fun fetch(url: String): Bitmap? {
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 8000
            readTimeout = 12000
            setRequestProperty("User-Agent", "AITunes/1.8.0")
        }
        try {
            // Any status other than 200 returns null, and the caller then shows the placeholder.
            if (conn.responseCode != 200) return null
            val raw = conn.inputStream.use { BitmapFactory.decodeStream(it) } ?: return null
            // Downscale anything noticeably wider than 512px.
            val scale = (raw.width.coerceAtLeast(1) / 512f).coerceAtLeast(1f)
            return if (scale <= 1.05f) raw
            else Bitmap.createScaledBitmap(
                raw, (raw.width / scale).toInt().coerceAtLeast(1),
                (raw.height / scale).toInt().coerceAtLeast(1), true)
        } finally {
            // Runs on every path, including the early null returns.
            try { conn.disconnect() } catch (_: Exception) {}
        }
    }
}
