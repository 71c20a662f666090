/*
 * Checks the catalog refresh against the stub server. The first fetch caches eleven tracks. A
 * repeat fetch, an HTML page and a bare array without a version all report no change and leave the
 * cache file exactly as it was. A catalog with version 4 then replaces it.
 */
package com.sylaria.aitunes

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class CatalogTest {
    @Test
    fun newCatalogVersionIsCachedAndOthersLeaveTheCacheAlone() {
        // Before any refresh nothing is cached, so the load is empty.
        assertTrue(TrackRepository.load(Host.app).isEmpty())
        assertTrue(Host.refreshCatalog())
        val tracks = TrackRepository.load(Host.app)
        assertEquals(11, tracks.size)
        // The audio URL comes from the catalog URL with catalog.json swapped for audio/ plus the
        // file name.
        assertEquals(Track("Who Brought the Flavor", "brought_flavor.mp3", 201, true, "funk",
            System.getProperty("aitunes.catalog.url").replace("catalog.json", "audio/brought_flavor.mp3"), "Slick Parade", "", "Slick Parade bring the horns and the groove."),
            tracks.last())

        assertFalse(Host.refreshCatalog())
        val cache = File(Host.app.filesDir, "catalog.json")
        val before = cache.readText()
        CatalogServer.catalogOverride = "<html>maintenance</html>"
        assertFalse(Host.refreshCatalog())
        CatalogServer.catalogOverride = """[{"title": "Bare", "file": "bare.mp3", "duration": 60}]"""
        assertFalse(Host.refreshCatalog())
        assertEquals(before, cache.readText())

        // This catalog is accepted, and its single track replaces all eleven.
        CatalogServer.catalogOverride = """{"version": 4, "tracks": [{"title": "New", "file": "new.mp3", "duration": 90}]}"""
        assertTrue(Host.refreshCatalog())
        assertEquals(listOf("New"), TrackRepository.load(Host.app).map { it.title })
    }
}
