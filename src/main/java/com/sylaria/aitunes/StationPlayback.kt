/*
 * Starts station playback by pausing the shared controller, playing a start jingle, and then
 * loading the queue as media items and opening the player screen. It also reorders the remaining
 * queue in place when shuffle is toggled. play() stores the unshuffled file order in
 * canonicalOrder, and setShuffle() uses that order to restore the queue when shuffle is turned
 * off, so the restore depends on play() having loaded the current queue.
 */
package com.sylaria.aitunes

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata

/** Shared play-from-station logic: jingle → queue. */
object StationPlayback {
    private const val TAG = "StationPlayback"

    // Original unshuffled queue order, captured on last play() for clean toggle-off.
    private var canonicalOrder: List<String> = emptyList()

    /**
     * The track's file becomes the media ID, which setShuffle matches on. A bad artwork URI is
     * ignored so that title and artist are still set. If building the metadata throws, the
     * fallback item carries only the URI and ID.
     */
    fun Track.toMediaItem(context: Context): MediaItem = try {
        val meta = MediaMetadata.Builder()
            .setTitle(title).setArtist(artist)
            // Browsing controllers need every listed item to say what it is.
            .setIsBrowsable(false).setIsPlayable(true)
            .apply { if (artUrl.isNotBlank()) try { setArtworkUri(Uri.parse(artUrl)) } catch (_: Throwable) {} }
            .build()
        MediaItem.Builder()
            .setUri(playbackUri(context)).setMediaId(file)
            .setMediaMetadata(meta).build()
    } catch (e: Exception) {
        Log.w(TAG, "toMediaItem failed", e)
        MediaItem.Builder().setUri(playbackUri(context)).setMediaId(file).build()
    }

    fun play(activity: Activity, queue: List<Track>, start: Track) {
        try {
            if (queue.isEmpty()) return
            val ordered = if (SettingsPrefs.shuffle(activity)) queue.shuffled() else queue
            // The order is recorded from the original queue even when it was shuffled, so that
            // turning shuffle off can restore it.
            canonicalOrder = queue.map { it.file }
            // If start is not in the queue, indexOf gives -1, and playback starts at item 0.
            val startIdx = ordered.indexOf(start).coerceAtLeast(0)
            val items = ordered.map { it.toMediaItem(activity) }

            // Reset jingle state, pause current playback
            JingleManager.reset()
            // Pausing here keeps the current audio from playing over the jingle.
            PlayerHolder.withController(activity) { c ->
                try { c.pause() } catch (_: Exception) {}
            }

            // Recording the play, loading the items and opening PlayerActivity all happen inside
            // the callback handed to playStartJingle.
            JingleManager.playStartJingle(activity) {
                try {
                    SettingsPrefs.recordPlayed(activity, start.file)
                    PlayerHolder.withController(activity) { c ->
                        try {
                            c.setMediaItems(items, startIdx, 0L)
                            c.prepare()
                            c.play()
                        } catch (e: Exception) {
                            Log.w(TAG, "play failed", e)
                        }
                    }
                    activity.startActivity(Intent(activity, PlayerActivity::class.java))
                } catch (e: Exception) {
                    Log.w(TAG, "station start failed", e)
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "play failed", e)
        }
    }

    fun setShuffle(context: Context, enabled: Boolean) {
        try {
            SettingsPrefs.setShuffle(context, enabled)
            PlayerHolder.withController(context) { c ->
                try {
                    val cur = c.currentMediaItemIndex
                    // There is nothing to reorder when no item is current or the current item is
                    // last, for example cur 4 with 5 items.
                    if (cur < 0 || c.mediaItemCount <= cur + 1) return@withController
                    val upcoming = (cur + 1 until c.mediaItemCount).map { c.getMediaItemAt(it).mediaId }
                    val ordered = if (enabled) upcoming.shuffled()
                    else upcoming.sortedBy { id -> canonicalOrder.indexOf(id).takeIf { it >= 0 } ?: Int.MAX_VALUE }
                    // Each ID is moved into its slot in turn, and the search only looks at
                    // targetIdx onward, so the current and earlier items stay put. For example,
                    // with cur 0, queue [x,a,c] and ordered [c,a], c moves from 2 to 1, giving
                    // [x,c,a], and a is already at 2.
                    ordered.forEachIndexed { offset, mediaId ->
                        val targetIdx = cur + 1 + offset
                        var pos = -1
                        for (k in targetIdx until c.mediaItemCount) {
                            if (c.getMediaItemAt(k).mediaId == mediaId) { pos = k; break }
                        }
                        if (pos > targetIdx) c.moveMediaItem(pos, targetIdx)
                    }
                } catch (e: Exception) {
                    Log.w(TAG, "shuffle reorder failed", e)
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "setShuffle failed", e)
        }
    }
}
