/*
 * Builds the share image on a worker thread, then opens the system chooser from the main looper.
 * share calls render and then save, and passes the resulting Uri to shareResult through a
 * main-thread Handler. That Uri is null if either step fails. The intent always carries the same
 * text extra, so a null Uri only turns an image share into a plain-text one.
 */
package com.sylaria.aitunes

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.text.TextPaint
import android.text.TextUtils
import android.util.Log

import androidx.core.content.FileProvider

import java.io.File
import java.io.FileOutputStream

/** "Share what you're hearing" — renders a 1080x1080 card (album art + gradient + title/artist/AI TUNES) to a cache PNG and hands it to the system share sheet via FileProvider. Degrades to text-only share if rendering fails. */
object ShareCard {

    private const val TAG = "ShareCard"
    private const val SIZE = 1080

    fun share(activity: Activity, track: Track) {
        Thread {
            var uri: Uri? = null
            try {
                val bmp = render(activity, track)
                // The PNG is on disk before the bitmap is recycled below. If render throws, this
                // line never runs and uri stays null.
                uri = save(activity, bmp)
                // never let a bitmap recycle crash the share
                try { bmp.recycle() } catch (t: Throwable) {}
            } catch (e: Exception) {
                Log.w(TAG, "render failed", e)
            }
            // This is posted whether or not rendering worked, so the user still gets a chooser
            // with at least the text.
            Handler(Looper.getMainLooper()).post { shareResult(uri, activity, track) }
        }.start()
    }

    private fun shareResult(uri: Uri?, activity: Activity, track: Track) {
        try {
            val send = Intent(Intent.ACTION_SEND)
            if (uri != null) {
                send.type = "image/png"
                send.putExtra(Intent.EXTRA_STREAM, uri)
                send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            } else {
                send.type = "text/plain"
            }
            send.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.share_text, track.title, track.artist))
            // Any failure here is swallowed, including no app being able to handle the intent, so
            // a share can end with nothing shown.
            activity.startActivity(Intent.createChooser(send, activity.getString(R.string.share)))
        } catch (t: Throwable) { /* ignore */ }
    }

    private fun save(activity: Activity, bmp: Bitmap): Uri? {
        try {
            val dir = File(activity.cacheDir, "share").apply { mkdirs() }
            val file = File(dir, "aitunes-share.png")
            FileOutputStream(file).use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
            // The authority is the package name plus .fileprovider. getUriForFile throws if no
            // provider with that authority covers this file, and the catch then returns null.
            return FileProvider.getUriForFile(activity, activity.packageName + ".fileprovider", file)
        } catch (e: Exception) {
            Log.w(TAG, "save failed", e)
            return null
        }
    }

    private fun render(activity: Activity, track: Track): Bitmap {
        val bmp = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)

        // gradient backdrop derived from the track's file hash
        val hue = ((track.file.hashCode() and 0x7fffffff) % 360).toFloat()
        val c1 = Color.HSVToColor(floatArrayOf(hue, 0.55f, 0.24f))
        // The second stop is rotated 45 degrees and is darker, wrapping past 360: hue 340 pairs
        // with 25.
        val c2 = Color.HSVToColor(floatArrayOf((hue + 45f) % 360f, 0.6f, 0.12f))
        val gp = Paint().apply {
            shader = LinearGradient(0f, 0f, 0f, SIZE.toFloat(), c1, c2, Shader.TileMode.CLAMP)
        }
        c.drawRect(0f, 0f, SIZE.toFloat(), SIZE.toFloat(), gp)

        // album art (or a ♪ placeholder)
        val art = ArtLoader.cached(track.artUrl)
        val artSize = 720f
        // This centres the square horizontally. The left edge is (1080 - 720) / 2 = 180, so the
        // art spans 180..900 across and 120..840 down.
        val artLeft = (SIZE - artSize) / 2f
        val artTop = 120f
        val artRect = RectF(artLeft, artTop, artLeft + artSize, artTop + artSize)
        if (art != null) {
            val scaled = Bitmap.createScaledBitmap(art, artSize.toInt(), artSize.toInt(), true)
            c.save()
            c.clipRect(artRect)
            c.drawBitmap(scaled, artLeft, artTop, null)
            c.restore()
            // createScaledBitmap can return the source itself when the sizes already match.
            // Recycling only a distinct copy leaves the bitmap from ArtLoader.cached untouched.
            if (scaled != art) { try { scaled.recycle() } catch (t: Throwable) {} }
        } else {
            val bg = Paint().apply { color = Color.argb(255, 38, 38, 46) }
            c.drawRoundRect(artRect, 48f, 48f, bg)
            val note = Paint().apply {
                color = Color.WHITE; textSize = 300f; textAlign = Paint.Align.CENTER
                typeface = Typeface.DEFAULT_BOLD
            }
            // drawText places text by its baseline, so dropping 105px below the box's middle (480
            // + 105 = 585) lowers the glyph toward the visual centre.
            c.drawText("♪", SIZE / 2f, artTop + artSize / 2f + 105f, note)
        }

        // text
        val title = TextPaint().apply {
            color = Color.WHITE; textSize = 64f; textAlign = Paint.Align.CENTER
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        }
        val artist = TextPaint().apply {
            color = Color.argb(255, 200, 200, 210); textSize = 48f; textAlign = Paint.Align.CENTER
        }
        val brand = Paint().apply {
            color = Color.argb(255, 150, 150, 165); textSize = 40f; textAlign = Paint.Align.CENTER
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        }
        val maxW = 920f
        // Text is cut with an ellipsis at 920px, which leaves 80px side margins. The title
        // baseline sits at 840 + 110 = 950 and the artist's at 1005.
        c.drawText(TextUtils.ellipsize(track.title, title, maxW, TextUtils.TruncateAt.END).toString(), SIZE / 2f, artTop + artSize + 110f, title)
        c.drawText(TextUtils.ellipsize(track.artist, artist, maxW, TextUtils.TruncateAt.END).toString(), SIZE / 2f, artTop + artSize + 165f, artist)
        c.drawText("AI TUNES", SIZE / 2f, SIZE - 22f, brand)
        return bmp
    }
}
