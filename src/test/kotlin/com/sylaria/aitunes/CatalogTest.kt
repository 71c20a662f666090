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
    private fun refresh(): Boolean {
        var result: Boolean? = null
        TrackRepository.refresh(Host.app) { result = it }
        Host.idleUntil { result != null }
        return result!!
    }

    @Test
    fun newCatalogVersionIsCachedAndOthersLeaveTheCacheAlone() {
        CatalogServer.start()
        assertTrue(TrackRepository.load(Host.app).isEmpty())
        assertTrue(refresh())
        val tracks = TrackRepository.load(Host.app)
        assertEquals(11, tracks.size)
        assertEquals(Track("Who Brought the Flavor", "brought_flavor.mp3", 201, true, "funk",
            "https://catalog.example/audio/brought_flavor.mp3", "Slick Parade", "", "Slick Parade bring the horns and the groove."),
            tracks.last())

        assertFalse(refresh())
        val cache = File(Host.app.filesDir, "catalog.json")
        val before = cache.readText()
        CatalogServer.catalogOverride = "<html>maintenance</html>"
        assertFalse(refresh())
        CatalogServer.catalogOverride = """[{"title": "Bare", "file": "bare.mp3", "duration": 60}]"""
        assertFalse(refresh())
        assertEquals(before, cache.readText())

        CatalogServer.catalogOverride = """{"version": 4, "tracks": [{"title": "New", "file": "new.mp3", "duration": 90}]}"""
        assertTrue(refresh())
        assertEquals(listOf("New"), TrackRepository.load(Host.app).map { it.title })
    }
}
