package com.sylaria.aitunes

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Home screen.
 */
class MainActivity : AppCompatActivity() {

    private lateinit var trackList: RecyclerView
    private lateinit var recentList: RecyclerView
    private lateinit var genreRail: RecyclerView
    private lateinit var moreLikeList: RecyclerView
    private lateinit var recommendsList: RecyclerView
    private lateinit var jumpBackInSection: View
    private lateinit var moreLikeSection: View
    private lateinit var genresSection: View
    private lateinit var recommendsSection: View
    private lateinit var recommendsHeader: View
    private lateinit var recommendsPlay: ImageButton
    private lateinit var subscribeButton: Button
    private lateinit var adapter: TrackAdapter
    private lateinit var recentAdapter: TrackCardAdapter
    private lateinit var moreLikeAdapter: TrackCardAdapter
    private lateinit var recommendsAdapter: TrackAdapter
    private lateinit var miniPlayer: View
    private lateinit var miniTitle: TextView
    private lateinit var miniPlayPause: ImageButton

    // Song of the Day
    private lateinit var songOfDaySection: View
    private lateinit var songOfDayArt: android.widget.ImageView
    private lateinit var songOfDayTitle: TextView
    private lateinit var songOfDayArtist: TextView
    private lateinit var songOfDayDate: TextView
    private lateinit var songOfDayPlay: ImageButton

    // Mood mixes — a horizontal rail of tappable tiles.
    private lateinit var mixesSection: View
    private lateinit var mixesRail: RecyclerView
    private lateinit var mixRailAdapter: MixRailAdapter

    private lateinit var tracks: List<Track>
    private var pendingDownload: Track? = null
    private var songOfDayPick: SongOfDay.Pick? = null

    private var searchQuery = ""

    /** The billing manager, or null when it can't be set up. */
    private val billing: BillingManager?
        get() = try {
            BillingHolder.get(this)
        } catch (t: Throwable) {
            // Isolate any failure so it can never crash the home screen.
            android.util.Log.w("MainActivity", "billing unavailable")
            null
        }

    /** 0 trial · 1 premium · 2 premium plus. Null-safe — if
     *  classification throws, fall back to 1 (never crash). */
    private fun tier(): Int = try {
        TrialGate.tier(this, billing)
    } catch (t: Throwable) {
        // If classification fails, the user is treated as tier 1 (premium), not locked out as a
        // trial user.
        1
    }

    /** Show/hide the banner ad for the current billing state. Wrapped
     *  so a missing/late view or ad failure can never crash startup. */
    private fun refreshAds() {
        try {
            val container = findViewById<android.view.View>(R.id.adBannerContainer)
                // If the container is missing or is not a ViewGroup, no ad is shown.
                as? android.view.ViewGroup ?: return
            AdBanner.showIfNeeded(this, container, billing)
        } catch (t: Throwable) {
            // Ads are non-essential — never let them take down the app.
        }
    }

    /** Tracks changes to the local player session (play/pause,
     *  track changed) so the mini-player card stays in sync without
     *  the user having to bounce between the home screen and the
     *  full player. */
    private val playerListener: Player.Listener by lazy {
        // One lazy instance is kept so that onDestroy removes the same object that
        // onCreateInternal added.
        object : Player.Listener {
            override fun onIsPlayingChanged(isPlaying: Boolean) = refreshMiniPlayer()
            override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) = refreshMiniPlayer()
            override fun onPlaybackStateChanged(state: Int) = refreshMiniPlayer()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Catch ANY startup failure and show the user WHY instead of
        // silently dying. A crash trace is shown on screen so a support
        // screenshot is diagnosable.
        var fatal: Throwable? = null
        try {
            super.onCreate(savedInstanceState)
            onCreateInternal()
        } catch (t: Throwable) {
            fatal = t
            android.util.Log.e("MainActivity", "Startup failed", t)
        }
        if (fatal != null) {
            try {
                val msg = TextView(this).apply {
                    text = "AI Tunes couldn't start.\n\n" +
                        "${fatal.javaClass.name}: ${fatal.message}\n\n" +
                        "Please send a screenshot of this to support."
                    textSize = 16f
                    setPadding(48, 48, 48, 48)
                }
                // This replaces any layout that onCreateInternal had already set before it threw.
                setContentView(msg)
            } catch (_: Throwable) { /* last resort — nothing more we can do */ }
        }
        // Surface any crash trace saved from the PREVIOUS run. Never
        // let this dialog itself throw.
        showLastCrashIfAny()

        // Check for an app update. Wrapped so it can never crash startup.
        try { UpdateManager.checkForUpdate(this) } catch (_: Throwable) {}
    }

    /** If the previous session crashed (saved to last_crash.txt),
     *  show its stack so it can be screenshotted and sent to support.
     *  Once shown, the file is deleted. */
    private fun showLastCrashIfAny() {
        try {
            val f = java.io.File(filesDir, AITunesApp.LAST_CRASH_FILE)
            if (!f.exists()) return
            val trace = f.readText()
            // The file is deleted before the dialog is built, so a trace is offered at most once,
            // even if showing the dialog fails.
            f.delete()
            androidx.appcompat.app.AlertDialog.Builder(this)
                .setTitle("AI Tunes had a problem")
                .setMessage(
                    "The app crashed the last time it opened. Please take " +
                        "a screenshot of this message and send it to support.\n\n" +
                        trace.take(1500)
                )
                .setPositiveButton("OK", null)
                .show()
        } catch (_: Exception) { /* never let the crash-report dialog itself crash */ }
    }

    private fun onCreateInternal() {
        // Trial gate: if it takes over the screen, stop here.
        if (TrialGate.guard(this, billing)) return

        // Onboarding replaces this screen. finish() stops it from staying on the back stack
        // underneath.
        if (!OnboardingActivity.OnboardingPrefs.isDone(this)) {
            startActivity(Intent(this, OnboardingActivity::class.java))
            finish()
            return
        }

        setContentView(R.layout.activity_main)

        trackList = findViewById(R.id.trackList)
        recentList = findViewById(R.id.recentList)
        genreRail = findViewById(R.id.genreRail)
        moreLikeList = findViewById(R.id.moreLikeList)
        recommendsList = findViewById(R.id.recommendsList)
        jumpBackInSection = findViewById(R.id.jumpBackInSection)
        moreLikeSection = findViewById(R.id.moreLikeSection)
        genresSection = findViewById(R.id.genresSection)
        recommendsSection = findViewById(R.id.recommendsSection)
        recommendsHeader = findViewById(R.id.recommendsHeader)
        recommendsPlay = findViewById(R.id.recommendsPlay)
        songOfDaySection = findViewById(R.id.songOfDaySection)
        songOfDayArt = findViewById(R.id.songOfDayArt)
        songOfDayTitle = findViewById(R.id.songOfDayTitle)
        songOfDayArtist = findViewById(R.id.songOfDayArtist)
        songOfDayDate = findViewById(R.id.songOfDayDate)
        songOfDayPlay = findViewById(R.id.songOfDayPlay)
        mixesSection = findViewById(R.id.mixesSection)
        mixesRail = findViewById(R.id.mixesRail)
        mixRailAdapter = MixRailAdapter(Mixes.all) { playMix(it) }
        mixesRail.layoutManager =
            LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        mixesRail.adapter = mixRailAdapter

        songOfDayPlay.setOnClickListener {
            // The tap does nothing until a pick exists.
            val pick = songOfDayPick ?: return@setOnClickListener
            // This plays the whole playable list starting at the pick. A bonus pick on a non-Plus
            // tier is redirected by playQueue.
            playQueue(playableTracks(), pick.track)
        }
        subscribeButton = findViewById(R.id.subscribeButton)
        VoiceDrops.attach(this)
        PlaybackHooks.attach(this)
        miniPlayer = findViewById(R.id.miniPlayer)
        miniTitle = findViewById(R.id.miniTitle)
        miniPlayPause = findViewById(R.id.miniPlayPause)

        // Load the library defensively — a load error must NOT crash
        // the app; fall back to an empty library and keep going.
        tracks = try {
            TrackRepository.load(this)
        } catch (t: Exception) {
            android.widget.Toast.makeText(this, "Could not load tracks", android.widget.Toast.LENGTH_LONG).show()
            emptyList()
        }
        // Refresh the library; if anything changed, reload the screen.
        TrackRepository.refresh(this) { changed ->
            if (changed && !isFinishing) {
                // recreate() re-runs onCreate with the refreshed library. It is skipped when the
                // activity is already finishing.
                try { recreate() } catch (_: Exception) {}
            }
        }

        val toggleLiked: (Track) -> Unit = { track ->
            SettingsPrefs.setLiked(this, track.file, !SettingsPrefs.isLiked(this, track.file))
            refreshAll()
        }
        adapter = TrackAdapter(
            onTrackClick = { onTrackSelected(it) },
            onDownloadClick = { onDownloadRequested(it) },
            isPremium = { tier() >= 1 },
            isLiked = { SettingsPrefs.isLiked(this, it.file) },
            onLikeClick = toggleLiked,
            isPlus = { tier() >= 2 },
        )
        recentAdapter = TrackCardAdapter(
            onTrackClick = { onTrackSelected(it) },
            isPlus = { tier() >= 2 },
        )
        moreLikeAdapter = TrackCardAdapter(
            onTrackClick = { onTrackSelected(it) },
            isPlus = { tier() >= 2 },
        )
        recommendsAdapter = TrackAdapter(
            onTrackClick = { onPlaylistTrackSelected(it) },
            onDownloadClick = { onDownloadRequested(it) },
            isPremium = { tier() >= 1 },
            isLiked = { SettingsPrefs.isLiked(this, it.file) },
            onLikeClick = toggleLiked,
            isPlus = { tier() >= 2 },
        )
        trackList.layoutManager = LinearLayoutManager(this)
        trackList.adapter = adapter
        trackList.isNestedScrollingEnabled = false
        recentList.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        recentList.adapter = recentAdapter
        genreRail.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        // Only show genre tiles that actually have tracks.
        val railGenres = GenreInfo.genres.filter { g -> tracks.any { it.genre == g.key } }
        genreRail.adapter = GenreRailAdapter(railGenres) { openGenre(it) }
        moreLikeList.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        moreLikeList.adapter = moreLikeAdapter
        recommendsList.layoutManager = LinearLayoutManager(this)
        recommendsList.adapter = recommendsAdapter
        recommendsList.isNestedScrollingEnabled = false
        // Tapping the header band or the hero play button plays the
        // ordered playlist from the top.
        val playRecommends = { playPlaylist(0) }
        recommendsHeader.setOnClickListener { playRecommends() }
        recommendsPlay.setOnClickListener { playRecommends() }

        refreshAll()

        findViewById<EditText>(R.id.homeSearch).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                searchQuery = s?.toString().orEmpty()
                refreshAll()
            }
        })

        subscribeButton.setOnClickListener {
            startActivity(Intent(this, SubscribeActivity::class.java))
        }
        miniPlayer.setOnClickListener {
            startActivity(Intent(this, PlayerActivity::class.java))
        }
        miniPlayPause.setOnClickListener {
            PlayerHolder.withController(this) { controller ->
                if (controller.isPlaying) controller.pause() else controller.play()
            }
        }

        // If the billing status changes while we're in the foreground,
        // re-render so the locks, button label and ads update.
        billing?.onStatusChanged = {
            // The status callback may arrive off the main thread, and view updates must run on it.
            runOnUiThread {
                refreshAll()
                updateSubscribeButton()
                refreshAds()
            }
        }
        updateSubscribeButton()
        refreshAds()

        // The listener is added once per onCreate. A recreate() passes through onDestroy, which
        // removes it first.
        PlayerHolder.withController(this) { controller ->
            controller.addListener(playerListener)
        }
        refreshMiniPlayer()

        TabBar.attach(this, selected = TabBar.TAB_HOME)
    }

    override fun onResume() {
        super.onResume()
        // Reflect any track-list, tier or player changes made while
        // away. A failure here never crashes the screen.
        try {
            refreshAll()
            updateSubscribeButton()
            refreshMiniPlayer()
            refreshAds()
        } catch (t: Throwable) {
            // Non-fatal — the screen stays as it was; nothing crashes.
        }
    }

    override fun onDestroy() {
        try {
            PlayerHolder.withController(this) { controller ->
                controller.removeListener(playerListener)
            }
        } catch (t: Throwable) {
            // Never let cleanup crash.
        }
        super.onDestroy()
    }

    /** Re-render every track list against the current search query
     *  and the current Premium / bonus locks. Called on launch,
     *  resume, search, like toggles and billing status changes. */
    private fun refreshAll() {
        // The views may not exist yet (e.g. startup stopped early).
        if (!::adapter.isInitialized) return
        try {
        // A whitespace-only query counts as not searching for section visibility, but the raw
        // query is still passed to the track filter.
        val searching = searchQuery.isNotBlank()
        val source = tracks.filter { GenreInfo.matches(it, searchQuery) }
        // The main list's premium flag comes from billing directly. The per-row lambdas use
        // tier(), which falls back to 1 on error.
        adapter.submit(source, premium = billing?.isPremium == true)

        // Hide the Recently Played rail when empty or a search is
        // active — the section doesn't take space on a first-run
        // empty state.
        val showRecent = !searching && recentTracks().isNotEmpty()
        jumpBackInSection.visibility = if (showRecent) View.VISIBLE else View.GONE

        // Genre and local carousels are hidden during search so results get focus.
        genresSection.visibility = if (searching) View.GONE else View.VISIBLE

        val showMore = !searching && recommendedTracks().isNotEmpty()
        moreLikeSection.visibility = if (showMore) View.VISIBLE else View.GONE

        // During search the carousels keep their previous contents. They are only hidden.
        if (!searching) {
            recentAdapter.submit(recentTracks())
            moreLikeAdapter.submit(recommendedTracks())
        }

        // The Recommended list is the ordered playlist itself (not
        // affected by search).
        recommendsAdapter.submit(SonaRecommends.tracks(tracks), premium = billing?.isPremium == true)
        recommendsSection.visibility =
            if (SonaRecommends.tracks(tracks).isEmpty()) View.GONE else View.VISIBLE

        refreshMixesAndSongOfDay(searching)
        } catch (t: Throwable) {
            // A redraw failure must never crash the app.
        }
    }

    /**
     * Song of the Day hero + the Mix Station picker. Both are hidden
     * during search; the mixes also on an empty library.
     * Guarded with runCatching so a failure can't crash Home.
     */
    private fun refreshMixesAndSongOfDay(searching: Boolean) {
        runCatching {
            // The pick is stored even while hidden, because the Song of the Day play button reads
            // it later.
            val pick = SongOfDay.pick(tracks)
            songOfDayPick = pick
            if (searching || pick == null) {
                songOfDaySection.visibility = View.GONE
            } else {
                songOfDaySection.visibility = View.VISIBLE
                songOfDayTitle.text = pick.track.title
                songOfDayArtist.text = pick.track.artist
                songOfDayDate.text = getString(R.string.song_of_day_pick, SongOfDay.dateLabel(pick.date))
                ArtLoader.load(songOfDayArt, pick.track.artUrl, R.drawable.ic_play)
            }

            // The mix rail shows whenever the library has anything at
            // all. It's hidden only during search or on an empty
            // library. Tapping a tile builds that mood's own ordered
            // Station.
            mixesSection.visibility =
                if (searching || tracks.isEmpty()) View.GONE else View.VISIBLE
        }
    }

    /** Tapping a mood mix builds that mood's ordered station and
     *  starts it at its top — its own ordered mix, not the master
     *  Recommends list. */
    private fun playMix(mix: Mixes.Mix) {
        runCatching {
            val queue = Mixes.ordered(mix, playableTracks())
            // Returning here leaves playMix when the mood has no playable tracks.
            if (queue.isEmpty()) return
            StationPlayback.play(this, queue, queue.first())
        }
    }

    /** The user's recently-played tracks, resolved against the live
     *  library (drops any track that's no longer in it). Empty when
     *  nothing has been opened yet. */
    private fun recentTracks(): List<Track> {
        return try {
            // Duplicate file keys keep the last track. Recent files no longer in the library are
            // dropped, and the recentFiles order is kept.
            val byFile = tracks.associateBy { it.file }
            SettingsPrefs.recentFiles(this).mapNotNull { byFile[it] }
        } catch (t: Throwable) {
            emptyList()
        }
    }

    /** Tracks in the same genre(s) as the user's downloaded tracks.
     *  Excludes anything already downloaded; empty until they have at
     *  least one download. Wrapped so a bad prefs/library read can
     *  never crash Home. */
    private fun recommendedTracks(): List<Track> {
        return try {
            val downloaded = SettingsPrefs.downloadedFiles(this)
            if (downloaded.isEmpty()) return emptyList()
            val byFile = tracks.associateBy { it.file }
            val genres = downloaded.mapNotNull { byFile[it]?.genre }.toSet()
            // Downloads that no longer resolve to a library track contribute no genre.
            if (genres.isEmpty()) return emptyList()
            // For example, with downloads {a} where a is "jazz", every other jazz track is
            // returned, and a itself is excluded.
            tracks.filter { it.genre in genres && it.file !in downloaded }
        } catch (t: Throwable) {
            emptyList()
        }
    }

    /** Open the dedicated page for one genre. */
    private fun openGenre(genreKey: String) {
        startActivity(Intent(this, GenreActivity::class.java).putExtra(GenreActivity.EXTRA_GENRE_KEY, genreKey))
    }

    /** Top-right button label flips to "Premium Active" (or the Plus
     *  label on the Plus tier) once a paid tier is running. */
    private fun updateSubscribeButton() {
        // Any tier other than 1 or 2, including the fallback-free 0, shows the go-premium label.
        subscribeButton.text = when (tier()) {
            1 -> getString(R.string.premium_active)
            2 -> getString(R.string.plus_active)
            else -> getString(R.string.go_premium)
        }
    }

    /** Tracks the current user can actually start playback on.
     *  Search-filtered, and bonus tracks join only on the Plus tier. */
    private fun playableTracks(): List<Track> {
        val base = tracks.filter { GenreInfo.matches(it, searchQuery) }
        // Below Plus, bonus tracks are removed from the queue. A bonus track can still be the
        // start track and is handled in playQueue.
        return if (tier() >= 2) base else base.filter { !it.bonus }
    }

    private fun onTrackSelected(track: Track) {
        playQueue(playableTracks(), track)
    }

    /** A tap in the Recommended section starts the ordered playlist at
     *  that track, not shuffled against the rest. */
    private fun onPlaylistTrackSelected(track: Track) {
        val playlist = SonaRecommends.tracks(tracks)
        // indexOf returns -1 for a track not in the playlist. That case starts the playlist from
        // the top.
        playPlaylist(playlist.indexOf(track).coerceAtLeast(0))
    }

    /** Play the ordered Recommended station from [startIndex] with no
     *  shuffle. Bonus tracks stay with the Plus tier; an empty queue
     *  is a safe no-op. */
    private fun playPlaylist(startIndex: Int) {
        val playlist = SonaRecommends.tracks(tracks)
        if (playlist.isEmpty()) return
        // For example, with a 5-track playlist, startIndex 9 becomes 4 and -2 becomes 0.
        val safeIndex = startIndex.coerceIn(0, playlist.lastIndex)
        val queue = if (tier() >= 2) playlist else playlist.filter { !it.bonus }
        // The start track is taken from the unfiltered playlist. If it is a bonus track below
        // Plus, playQueue opens Subscribe instead.
        playQueue(queue, playlist[safeIndex])
    }

    private fun playQueue(queue: List<Track>, start: Track) {
        if (queue.isEmpty()) return
        // This check is needed because callers pass a start track that may not be in the filtered
        // queue.
        if (start.bonus && tier() < 2) {
            startActivity(Intent(this, SubscribeActivity::class.java))
            android.widget.Toast.makeText(this, getString(R.string.bonus_locked), android.widget.Toast.LENGTH_SHORT).show()
            return
        }
        StationPlayback.play(this, queue, start)
    }

    /** Hand the download off to [DownloadHelper]. */
    private fun onDownloadRequested(track: Track) {
        DownloadHelper.download(this, track)
    }

    @Deprecated("Deprecated in Java")
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the first grant result is checked.
        if (requestCode == 1001 && grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
            pendingDownload?.let { DownloadHelper.download(this, it) }
        }
        // This is cleared whether or not permission was granted, so a stale request can never be
        // replayed by a later result.
        pendingDownload = null
    }

    /** Sync the bottom mini-player with whichever track (if any) is
     *  currently loaded in the player session. Self-hides when
     *  nothing is loaded. */
    private fun refreshMiniPlayer() {
        PlayerHolder.withController(this) { controller ->
            val item = controller.currentMediaItem
            // With nothing loaded, the card hides and the title and button are left untouched.
            if (item == null) {
                miniPlayer.visibility = View.GONE
                return@withController
            }
            miniPlayer.visibility = View.VISIBLE
            // If the media item has no title, the app name is shown instead.
            miniTitle.text = item.mediaMetadata.title ?: getString(R.string.app_name)
            miniPlayPause.setImageResource(
                if (controller.isPlaying) R.drawable.ic_pause else R.drawable.ic_play,
            )
        }
    }
}
