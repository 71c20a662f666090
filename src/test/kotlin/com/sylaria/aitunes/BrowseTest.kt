/*
 * Connects a MediaBrowser to MusicService as an outside app would and walks the library tree:
 * root, its three children, the mixes and all tracks. It then plays the Chill mix, skips past the
 * limit and expects the session to refuse the extra skip with a toast. Finally it plays a track
 * given by media id alone.
 */
package com.sylaria.aitunes

import android.content.ComponentName
import androidx.media3.common.MediaItem
import androidx.media3.session.MediaBrowser
import androidx.media3.session.SessionToken
import com.google.common.util.concurrent.ListenableFuture
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class BrowseTest {
    /**
     * Futures complete on the main looper, so the looper runs until the future is done. Calling
     * get earlier would block that looper.
     */
    private fun <T> ListenableFuture<T>.await(): T {
        Host.idleUntil { isDone }
        return get()
    }

    @Test
    fun outsideControllerBrowsesQueuesMixesAndIsMetered() {
        val tracks = Host.cacheCatalog()
        Host.startMusicService()
        val app = Host.app
        val browser = MediaBrowser.Builder(app, SessionToken(app, ComponentName(app, MusicService::class.java))).buildAsync().await()

        assertEquals("root", browser.getLibraryRoot(null).await().value!!.mediaId)
        assertEquals(listOf("mixes", "sotd", "all"), browser.getChildren("root", 0, 10, null).await().value!!.map { it.mediaId })
        assertEquals(Mixes.all.map { "mix:${it.id}" }, browser.getChildren("mixes", 0, 10, null).await().value!!.map { it.mediaId })
        assertEquals(tracks.map { it.file }, browser.getChildren("all", 0, 50, null).await().value!!.map { it.mediaId })
        assertEquals("\uD83C\uDF19 Chill", browser.getItem("mix:chill").await().value!!.mediaMetadata.title.toString())

        browser.setMediaItem(MediaItem.Builder().setMediaId("mix:chill").build())
        browser.prepare()
        // The session expands mix:chill into the full catalog, so an item count equal to the
        // catalog size means the queue is in place.
        Host.idleUntil { browser.mediaItemCount == tracks.size }
        // The mix starts at the catalog's last track.
        assertEquals(tracks.last().file, browser.currentMediaItem!!.mediaId)

        // Seven skips are tried. Ending at index 6 from index 0 shows that only six went through.
        repeat(7) { browser.seekToNextMediaItem(); Host.idle() }
        // The session refused the 7th skip; the browser only masked it.
        assertEquals(6, Host.controller().currentMediaItemIndex)
        assertEquals(app.getString(R.string.skip_limit_toast), ShadowToast.getTextOfLatestToast())

        // A track picked from All tracks comes as its media id alone; the session finds it and plays it.
        browser.setMediaItem(MediaItem.Builder().setMediaId(tracks[1].file).build())
        browser.play()
        Host.idleUntil { browser.isPlaying }
        assertEquals(tracks[1].title, browser.mediaMetadata.title.toString())
        browser.release()
    }
}
