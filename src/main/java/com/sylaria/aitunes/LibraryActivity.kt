/*
 * Shows the music library as three searchable lists (trending, liked and recently played) and
 * keeps the downloads section hidden. onCreate runs the setup inside a catch-all. The setup checks
 * the trial gate, inflates the layout, binds the views, wires the search box and then calls
 * refresh. refresh rebuilds every section from TrackRepository with new TrackAdapter instances,
 * and it runs again after each like toggle, each search edit and each resume. The tier from
 * TrialGate decides which tracks can be downloaded or played.
 */
package com.sylaria.aitunes

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

class LibraryActivity : AppCompatActivity() {

    /**
     * These lateinit views are assigned only in onCreateInternal, so if the trial gate returns
     * early, refresh from onResume throws on first access and onResume's catch absorbs the
     * exception.
     */
    private lateinit var likedList: RecyclerView
    private lateinit var recentList: RecyclerView
    private lateinit var trendingList: RecyclerView
    private lateinit var downloadsList: RecyclerView
    private lateinit var likedEmpty: TextView
    private lateinit var recentEmpty: TextView
    private lateinit var trendingEmpty: TextView
    private lateinit var downloadsEmpty: TextView
    /**
     * Each refresh replaces all four adapter fields; downloadsAdapter is always set back to null.
     */
    private var downloadsAdapter: TrackAdapter? = null
    private var likedAdapter: TrackAdapter? = null
    private var recentAdapter: TrackAdapter? = null
    private var trendingAdapter: TrackAdapter? = null
    /**
     * Starts empty and is replaced by the search box text on every edit; each section filters
     * through GenreInfo.matches with this value.
     */
    private var searchQuery: String = ""

    /**
     * Any Throwable from BillingHolder.get is logged and turned into null, so callers must accept
     * a null BillingManager.
     */
    private fun getBilling(): BillingManager? = try { BillingHolder.get(this) } catch (t: Throwable) {
        android.util.Log.w("LibraryActivity", "billing unavailable"); null
    }
    /**
     * On failure the tier falls back to 1, which passes the tier >= 1 premium checks but still
     * fails the tier >= 2 checks for downloads and bonus tracks.
     */
    private fun tier(): Int = try { TrialGate.tier(this, getBilling()) } catch (t: Throwable) { 1 }

    private fun refreshAds() {
        try {
            // Returns quietly when the container is absent or is not a ViewGroup.
            val container = findViewById<android.view.View>(R.id.adBannerContainer)
                as? android.view.ViewGroup ?: return
            AdBanner.showIfNeeded(this, container, getBilling())
        } catch (t: Throwable) {
            // Banner is optional
        }
    }

    /**
     * A failure here, including in super.onCreate, replaces the screen with a plain TextView
     * showing the exception class and message; a second failure is ignored.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        try {
            super.onCreate(savedInstanceState)
            onCreateInternal()
        } catch (t: Throwable) {
            android.util.Log.e("LibraryActivity", "onCreate failed", t)
            try {
                val tv = TextView(this).apply {
                    text = "Library couldn't load.\n\n${t.javaClass.name}: ${t.message}"
                    textSize = 16f
                    setPadding(48, 48, 48, 48)
                }
                setContentView(tv)
            } catch (t2: Throwable) { /* nothing else works */ }
        }
    }

    private fun onCreateInternal() {
        // Bail out if the trial gate redirects elsewhere.
        if (com.sylaria.aitunes.TrialGate.guard(this, getBilling())) return
        setContentView(R.layout.activity_library)
        TabBar.attach(this, TabBar.TAB_LIBRARY)

        downloadsList = findViewById(R.id.downloadsList)
        likedList = findViewById(R.id.likedList)
        recentList = findViewById(R.id.recentList)
        trendingList = findViewById(R.id.trendingList)
        downloadsEmpty = findViewById(R.id.downloadsEmpty)
        likedEmpty = findViewById(R.id.likedEmpty)
        recentEmpty = findViewById(R.id.recentEmpty)
        trendingEmpty = findViewById(R.id.trendingEmpty)
        downloadsList.layoutManager = LinearLayoutManager(this)
        likedList.layoutManager = LinearLayoutManager(this)
        recentList.layoutManager = LinearLayoutManager(this)
        trendingList.layoutManager = LinearLayoutManager(this)
        // Every keystroke rebuilds all sections, and any error from refresh is discarded.
        findViewById<EditText>(R.id.librarySearch).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                searchQuery = s?.toString().orEmpty()
                try { refresh() } catch (t: Throwable) {}
            }
        })
        // This call must come after the findViewById bindings above, because refresh reads the
        // lateinit views.
        refresh()
    }

    override fun onResume() {
        super.onResume()
        try {
            refresh()
            refreshAds()
        } catch (t: Throwable) { /* UI refresh best-effort */ }
    }

    private fun refresh() {
        // Any Exception from load yields an empty list, which leaves every section empty and shows
        // its empty text.
        val tracks = try { TrackRepository.load(this) } catch (t: Exception) { emptyList() }
        // Kick off a background refresh so the catalog stays current without blocking the UI.
        // If the catalog changed, recreate() rebuilds the activity with up-to-date data.
        TrackRepository.refresh(this) { changed ->
            if (changed && !isFinishing) {
                try { recreate() } catch (t: Exception) { /* no-op */ }
            }
        }
        // associateBy keeps the last track for a repeated file; the map serves only the
        // recent-files lookup below.
        val byFile = tracks.associateBy { it.file }

        // Trending = play-count ranked
        val ranked = PlayStats.trending(this, tracks)
        // The click lambda captures this filtered list, so playback is queued within the filtered
        // tracks.
        val filteredRanked = ranked.filter { GenreInfo.matches(it, searchQuery) }
        trendingEmpty.visibility = if (filteredRanked.isEmpty()) View.VISIBLE else View.GONE
        trendingAdapter = TrackAdapter(
            onTrackClick = { t -> play(t, filteredRanked) },
            onDownloadClick = { t -> onDownloadRequested(t) },
            isPremium = { tier() >= 1 },
            isLiked = { SettingsPrefs.isLiked(this, it.file) },
            onLikeClick = { t ->
                val nowLiked = !SettingsPrefs.isLiked(this, t.file)
                SettingsPrefs.setLiked(this, t.file, nowLiked)
                refresh()
            },
            isPlus = { tier() >= 2 }
        )
        // The premium flag is fixed at submit time, while the isPremium and isPlus lambdas read
        // the tier again on each call.
        trendingAdapter!!.submit(filteredRanked, premium = tier() >= 1)
        trendingList.adapter = trendingAdapter

        // Downloads section is not offered here: hide the
        // "Downloaded" header, list and empty text.
        findViewById<TextView>(R.id.downloadsHeader).visibility = View.GONE
        downloadsList.visibility = View.GONE
        downloadsEmpty.visibility = View.GONE
        downloadsAdapter = null

        // Liked songs. Every row shows as liked; tapping the heart removes
        // the song from Liked and refreshes the section in place.
        val liked = tracks.filter { SettingsPrefs.isLiked(this, it.file) }
            .filter { GenreInfo.matches(it, searchQuery) }
        // A liked file that no longer appears in the loaded tracks is silently absent from this
        // list.
        likedEmpty.visibility = if (liked.isEmpty()) View.VISIBLE else View.GONE
        likedAdapter = TrackAdapter(
            onTrackClick = { t -> play(t, liked) },
            onDownloadClick = { t -> onDownloadRequested(t) },
            isPremium = { tier() >= 1 },
            isLiked = { true },
            onLikeClick = { t ->
                SettingsPrefs.setLiked(this, t.file, false)
                refresh()
            },
            isPlus = { tier() >= 2 }
        )
        likedAdapter!!.submit(liked, premium = tier() >= 1)
        likedList.adapter = likedAdapter

        // Recently played. Tapping the heart toggles the like state, and the
        // sections refresh so the row moves to/from the Liked list.
        val recentFiles = SettingsPrefs.recentFiles(this)
        // Keeps the order returned by recentFiles and drops files that are missing from the
        // catalog.
        val recent = recentFiles.mapNotNull { byFile[it] }
            .filter { GenreInfo.matches(it, searchQuery) }
        recentEmpty.visibility = if (recent.isEmpty()) View.VISIBLE else View.GONE
        recentAdapter = TrackAdapter(
            onTrackClick = { t -> play(t, recent) },
            onDownloadClick = { t -> onDownloadRequested(t) },
            isPremium = { tier() >= 1 },
            isLiked = { SettingsPrefs.isLiked(this, it.file) },
            onLikeClick = { t ->
                val nowLiked = !SettingsPrefs.isLiked(this, t.file)
                SettingsPrefs.setLiked(this, t.file, nowLiked)
                refresh()
            },
            isPlus = { tier() >= 2 }
        )
        recentAdapter!!.submit(recent, premium = tier() >= 1)
        recentList.adapter = recentAdapter

        refreshAds()
    }

    /** Tier 2 is required to actually download; lower tiers
     *  get the upsell nudge instead. */
    private fun onDownloadRequested(track: Track) {
        // Tiers 0 and 1, including the fallback tier of 1, get a toast and the subscribe screen
        // instead of a download.
        if (tier() < 2) {
            android.widget.Toast.makeText(this, getString(R.string.downloads_plus_only), android.widget.Toast.LENGTH_LONG).show()
            startActivity(Intent(this, SubscribeActivity::class.java))
            return
        }
        DownloadHelper.download(this, track)
    }

    private fun play(track: Track, queue: List<Track>) {
        // A bonus track below tier 2 opens the subscribe screen and does not start playback.
        if (track.bonus && tier() < 2) {
            startActivity(Intent(this, SubscribeActivity::class.java))
            android.widget.Toast.makeText(this, getString(R.string.bonus_locked), android.widget.Toast.LENGTH_SHORT).show()
            return
        }
        // Below tier 2: skip bonus tracks so playback doesn't advance into locked ones.
        val accessible = if (tier() >= 2) queue else queue.filter { !it.bonus }
        // For example, with queue [A, bonus B, C] at tier 1, tapping A plays A with the queue [A,
        // C]. The tapped track is always in the accessible list, because a bonus track only
        // reaches this point at tier 2 or above.
        StationPlayback.play(this, accessible, track)
    }

}
