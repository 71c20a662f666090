/*
 * Checks the rule objects directly, without screens. Each test seeds the shared preferences or
 * files those objects read, using the literal keys and formats they expect, then compares results
 * against hand-worked numbers. The areas covered are tier-based skip limits, trial entitlement,
 * mix ordering, daily rotation, search, Sona's canned answers, play stats, the alarm, the recent
 * list and catalog parsing.
 */
package com.sylaria.aitunes

import android.app.AlarmManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.LocalDate
import java.util.Calendar

/** The rules the jobs rest on. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    /**
     * Read again on every use, so each test gets the current application instance.
     */
    private val app get() = Host.app
    /**
     * One hour in milliseconds, 3,600,000.
     */
    private val hour = 60L * 60 * 1000
    private fun settings() = app.getSharedPreferences("ai_tunes_settings", 0)
    /**
     * Every test track gets a duration of 100 and defaults to not bonus, so only the fields a test
     * sets differ between tracks.
     */
    private fun track(title: String, file: String = title, artist: String = "A", genre: String = "", bonus: Boolean = false) =
        Track(title, file, 100, bonus, genre, artist = artist)

    @Test
    fun skipLimiterCountsTheLastHourPerTier() {
        // The three tiers allow 6 skips, 30 skips, and an unlimited number.
        assertEquals(listOf(6, 30, Int.MAX_VALUE), listOf(0, 1, 2).map { SkipLimiter.limitFor(it) })
        val now = System.currentTimeMillis()
        // One stamp is 1 ms older than an hour and falls outside the window; the other is 59
        // minutes old and counts. That leaves 6 − 1 = 5 for tier 0. After five more skips tier 0
        // has none left, and tier 1 has 30 − 6 = 24.
        settings().edit().putString("skip_timestamps", "${now - hour - 1},${now - hour + 60_000}").apply()
        assertEquals(5, SkipLimiter.remaining(app, 0))
        repeat(5) { SkipLimiter.recordSkip(app) }
        assertFalse(SkipLimiter.canSkip(app, 0))
        assertTrue(SkipLimiter.canSkip(app, 1))
        assertTrue(SkipLimiter.canSkip(app, 2))
        assertEquals(24, SkipLimiter.remaining(app, 1))
    }

    @Test
    fun trialGateEntitlesTheTrialPaidAndTesterTiers() {
        // A fresh install has no first launch time stored, so it is entitled at tier 0.
        assertTrue(TrialGate.isEntitled(app, null))
        assertEquals(0, TrialGate.tier(app, null))
        // A first launch 7 days plus 1 ms ago puts the trial just past its end.
        settings().edit().putLong("first_launch_time", System.currentTimeMillis() - 7 * 24 * hour - 1).apply()
        assertFalse(TrialGate.isEntitled(app, null))
        // A purchase that Play restored earlier, as BillingManager keeps it.
        app.getSharedPreferences("aitunes_prefs", 0).edit().putBoolean("premium", true).apply()
        val paid = BillingManager(app)
        assertTrue(TrialGate.isEntitled(app, paid))
        assertEquals(1, TrialGate.tier(app, paid))
        // Tester unlock gives tier 2 and entitlement even with no billing manager.
        SettingsPrefs.setTesterUnlock(app, true)
        assertTrue(TrialGate.isEntitled(app, null))
        assertEquals(2, TrialGate.tier(app, null))
    }

    @Test
    fun mixesOrderEachMoodTheirOwnWay() {
        val tracks = listOf(track("b", artist = "Z"), track("c", artist = "A"), track("a", artist = "Z"))
        // Chill gives a, c, b, which is title order. Party gives c (artist A) first, then a and b
        // (artist Z).
        assertEquals(listOf("a", "c", "b"), Mixes.ordered(Mixes.byId(Mixes.CHILL)!!, tracks).map { it.title })
        assertEquals(listOf("c", "a", "b"), Mixes.ordered(Mixes.byId(Mixes.PARTY)!!, tracks).map { it.title })
        val workout = Mixes.ordered(Mixes.byId(Mixes.WORKOUT)!!, tracks)
        // Workout's order must not depend on input order and must keep every track. An unknown mix
        // keeps the input order unchanged.
        assertEquals(workout, Mixes.ordered(Mixes.byId(Mixes.WORKOUT)!!, tracks.reversed()))
        assertEquals(tracks.toSet(), workout.toSet())
        assertEquals(tracks, Mixes.ordered(Mixes.Mix("x", "X", "", "", 0, 0), tracks))
        assertNull(Mixes.byId(null))
    }

    @Test
    fun songOfDayRotatesByDayOfYear() {
        val tracks = (1..10).map { track("t$it") }
        val pick = SongOfDay.pick(tracks)!!
        assertEquals(LocalDate.now(), pick.date)
        // The pick index is (dayOfYear − 1) % 10, so day 15 gives index 4, which is t5.
        assertEquals(tracks[(LocalDate.now().dayOfYear - 1) % 10], pick.track)
        assertNull(SongOfDay.pick(emptyList()))
        // dateLabel formats a date as a short weekday, then a short month and the day number.
        assertEquals("Thu, Jan 1", SongOfDay.dateLabel(LocalDate.of(2026, 1, 1)))
    }

    @Test
    fun searchMatchesTitlesGenresAndDisplayNames() {
        val soul = track("Velvet Night", genre = "rnb")
        // A blank query matches everything, title matching ignores case, and the genre id "rnb"
        // matches both itself and "r&b".
        assertTrue(GenreInfo.matches(soul, "  "))
        assertTrue(GenreInfo.matches(soul, "VELVET"))
        assertTrue(GenreInfo.matches(soul, "r&b"))
        assertTrue(GenreInfo.matches(soul, "rnb"))
        assertFalse(GenreInfo.matches(soul, "jazz"))
        // An unknown genre id is shown as the raw id and gets the all-tracks colour.
        assertEquals("mystery", GenreInfo.displayName("mystery"))
        assertEquals(GenreInfo.ALL_TRACKS_COLOR, GenreInfo.colorOf("mystery"))
    }

    @Test
    fun sonaAnswersByRuleOrder() {
        // Different phrasings about Plus, skips and free plans all produce the same plans answer.
        // "hi!" gets the greeting, empty input gets a prompt, and unmatched text gets the "Hmm"
        // fallback.
        val plans = SonaBrain.answer("plans")
        assertEquals(plans, SonaBrain.answer("Do PLUS skips reset?"))
        assertEquals(plans, SonaBrain.answer("is there a free plan"))
        assertTrue(SonaBrain.answer("can I download?").contains("streaming-only"))
        assertTrue(SonaBrain.answer("why ads").startsWith("Ads keep"))
        assertTrue(SonaBrain.answer("How do I add a song to my library?").contains("Library tab"))
        assertTrue(SonaBrain.answer("how long does it last").contains("7-day"))
        assertEquals(SonaBrain.greeting(), SonaBrain.answer("hi!"))
        assertTrue(SonaBrain.answer("").startsWith("Ask me something"))
        assertTrue(SonaBrain.answer("qwerty").startsWith("Hmm"))
    }

    @Test
    fun playStatsRankRecentPlaysOfCatalogTracks() {
        val catalog = listOf(track("a"), track("b"), track("c"))
        val old = System.currentTimeMillis() - 8 * 24 * hour
        // Log entries are "file|millis" joined by ';'. The seed holds two plays of c from 8 days
        // ago and an entry that cannot be parsed.
        app.getSharedPreferences("ai_tunes_stats", 0).edit().putString("play_log", "c|$old;c|$old;garbage").apply()
        listOf("a", "b", "b", "gone", " ").forEach { PlayStats.record(app, it) }
        // Trending counts b twice and a once. It leaves out c, whose plays are 8 days old, "gone",
        // which is not in the catalog, and the blank id.
        assertEquals(listOf("b", "a"), PlayStats.trending(app, catalog).map { it.file })
        assertEquals(listOf("b"), PlayStats.trending(app, catalog, limit = 1).map { it.file })
        // The play log keeps the uncatalogued "gone" but not the blank id, the old plays or the
        // garbage entry.
        assertEquals(listOf("a", "b", "b", "gone"), PlayStats.playLog(app).map { it.first })
    }

    @Test
    fun alarmDescribesItselfAndFiresAtTheNextTime() {
        assertEquals("Off", AlarmScheduler.describe(app))
        // Hour 0 is shown as 12:05 AM, and an unknown mix id is described as Workout.
        AlarmScheduler.schedule(app, 0, 5, "no-such-mix")
        assertEquals("12:05 AM · \uD83D\uDCAA Workout", AlarmScheduler.describe(app))
        AlarmScheduler.schedule(app, 19, 5, Mixes.PARTY)
        assertEquals("7:05 PM · \uD83C\uDF89 Party", AlarmScheduler.describe(app))
        // The trigger time is taken from the alarm the shadow AlarmManager holds. It must fall
        // within the next 24 hours at exactly 19:05:00.
        val at = Calendar.getInstance().apply {
            timeInMillis = shadowOf(app.getSystemService(AlarmManager::class.java)).peekNextScheduledAlarm()!!.triggerAtMs
        }
        assertTrue(at.timeInMillis - System.currentTimeMillis() in 1..24 * hour)
        assertEquals(listOf(19, 5, 0), listOf(at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE), at.get(Calendar.SECOND)))
        // Cancelling must clear both the stored alarm state and the scheduled system alarm.
        AlarmScheduler.cancel(app)
        assertFalse(AlarmScheduler.isSet(app))
        assertNull(shadowOf(app.getSystemService(AlarmManager::class.java)).peekNextScheduledAlarm())
    }

    @Test
    fun recentlyPlayedKeepsTwentyMostRecentFirst() {
        (1..22).forEach { SettingsPrefs.recordPlayed(app, "f$it") }
        // Of f1…f22 the cap of 20 keeps f3…f22. Replaying f10 moves it to the front without adding
        // a duplicate, so f22 and f21 follow and f2 is gone.
        SettingsPrefs.recordPlayed(app, "f10")
        val recent = SettingsPrefs.recentFiles(app)
        assertEquals(20, recent.size)
        assertEquals(listOf("f10", "f22", "f21"), recent.take(3))
        assertFalse("f2" in recent)
    }

    @Test
    fun catalogParsingAndDurations() {
        // load reads catalog.json from the files directory. A bare JSON array is accepted, and 185
        // seconds is labelled "3:05".
        val cache = File(app.filesDir, "catalog.json")
        cache.writeText("""[{"title": "T", "file": "t.mp3", "duration": 185}]""")
        val t = TrackRepository.load(app).single()
        assertEquals(Track("T", "t.mp3", 185, false), t)
        assertEquals("3:05", t.durationLabel)
        assertEquals("0:59", t.copy(duration = 59).durationLabel)
        // In the object form, an entry with no file is dropped, which leaves an empty catalog.
        cache.writeText("""{"version": 1, "tracks": [{"title": "no file", "duration": 1}]}""")
        assertTrue(TrackRepository.load(app).isEmpty())
    }
}
