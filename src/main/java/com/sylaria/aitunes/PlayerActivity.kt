/*
 * Runs the full-screen player screen on top of a shared media controller that
 * PlayerHolder.withController hands out. Taps and seek-bar drags go to the controller. Controller
 * events (item change, playing state, playback state) come back through playerListener into
 * refresh, which redraws the title, artist, art, transport buttons, like, sleep and shuffle state.
 * A 500 ms main-thread loop runs only between onResume and onPause and copies position and
 * duration into the seek bar and time labels unless the user is dragging. trackMap is rebuilt from
 * TrackRepository on every refresh and lets the current mediaId resolve to a full Track for
 * artist, art, bio and sharing, while tier checks gate skips and downloads and send users to
 * SubscribeActivity.
 */
package com.sylaria.aitunes

import android.animation.ValueAnimator
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.mediarouter.app.MediaRouteButton

class PlayerActivity : AppCompatActivity() {

    private lateinit var trackTitle: TextView
    private lateinit var artistName: TextView
    private lateinit var coverArt: ImageView
    private lateinit var timeElapsed: TextView
    private lateinit var timeTotal: TextView
    private lateinit var seekBar: SeekBar
    private lateinit var prev: ImageButton
    private lateinit var playPause: ImageButton
    private lateinit var next: ImageButton
    private lateinit var downloadButton: Button
    private lateinit var likeButton: ImageButton
    private lateinit var shareButton: ImageButton
    private lateinit var sleepButton: ImageButton
    private lateinit var shuffleButton: ImageButton
    /**
     * True between onStartTrackingTouch and onStopTrackingTouch. While set, progressUpdater leaves
     * the bar's max and progress alone, so the thumb does not jump back under the finger.
     */
    private var seekBarTouching = false
    /**
     * Bound to the main looper, so progressUpdater runs on the UI thread and may touch views
     * directly.
     */
    private val handler = Handler(Looper.getMainLooper())

    // mediaId -> Track, rebuilt on each refresh.
    private var trackMap: Map<String, Track> = emptyMap()

    // Ad banner; refreshed on resume.
    private fun billing(): BillingManager? = try { BillingHolder.get(this) } catch (t: Throwable) { Log.w("AITunes", "billing unavailable"); null }
    /**
     * Any failure in TrialGate.tier counts as tier 1. That is above the free tier 0 used in
     * showSkipLimitDialog but below the tier 2 that downloadCurrent requires.
     */
    private fun tier(): Int = try { TrialGate.tier(this, billing()) } catch (_: Throwable) { 1 }
    /**
     * Does nothing when the layout has no ViewGroup under adBannerContainer, including when
     * onCreate returned before setContentView.
     */
    private fun refreshAds() { try { val ad = findViewById<View>(com.sylaria.aitunes.R.id.adBannerContainer) as? ViewGroup ?: return; AdBanner.showIfNeeded(this, ad, billing()) } catch (_: Throwable) {} }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When the guard returns true, onCreate stops before setContentView, so none of the
        // lateinit views or listeners below are set up.
        if (TrialGate.guard(this, billing())) return   // gated -> no player UI
        setContentView(R.layout.activity_player)

        trackTitle = findViewById(R.id.trackTitle)
        artistName = findViewById(R.id.artistName)
        coverArt = findViewById(R.id.coverArt)
        timeElapsed = findViewById(R.id.timeElapsed)
        timeTotal = findViewById(R.id.timeTotal)
        seekBar = findViewById(R.id.seekBar)
        prev = findViewById(R.id.prev)
        playPause = findViewById(R.id.playPause)
        next = findViewById(R.id.next)
        downloadButton = findViewById(R.id.downloadButton)
        likeButton = findViewById(R.id.likeButton)
        shareButton = findViewById(R.id.shareButton)
        sleepButton = findViewById(R.id.sleepButton)
        shuffleButton = findViewById(R.id.shuffleButton)

        playPause.setOnClickListener {
            // Toggles on the controller's live isPlaying rather than on the icon, so the action
            // matches the player even if the icon is out of date.
            PlayerHolder.withController(this) { p -> if (p.isPlaying) p.pause() else p.play() }
        }
        next.setOnClickListener { trySkipNext() }
        // Previous calls seekToPreviousMediaItem without metering; only Next goes through the skip
        // limit.
        prev.setOnClickListener { PlayerHolder.withController(this) { p -> p.seekToPreviousMediaItem() } }
        downloadButton.setOnClickListener { downloadCurrent() }
        likeButton.setOnClickListener { toggleLike() }
        shareButton.setOnClickListener { shareCurrent() }
        sleepButton.setOnClickListener { showSleepTimerDialog() }
        // Artist row -> read this artist's bio.
        artistName.setOnClickListener { showArtistBio() }
        // Toggle shuffle.
        shuffleButton.setOnClickListener { toggleShuffle() }
        // Cast route button; failures are ignored.
        try { CastManager.setupCastButton(this, findViewById(R.id.castButton)) } catch (_: Throwable) {}

        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(sb: SeekBar, progress: Int, fromUser: Boolean) {
                // Progress is in milliseconds, because progressUpdater sets max to the duration in
                // ms. Only user drags seek, so the updater's own progress writes do not loop back
                // into seekTo.
                if (fromUser) PlayerHolder.withController(this@PlayerActivity) { p -> p.seekTo(progress.toLong()) }
            }
            override fun onStartTrackingTouch(sb: SeekBar) { seekBarTouching = true }
            override fun onStopTrackingTouch(sb: SeekBar) { seekBarTouching = false }
        })

        // Registered once here and removed in onDestroy; all of its callbacks lead into refresh.
        PlayerHolder.withController(this) { p -> p.addListener(playerListener) }
        refresh()
    }

    /**
     * Posting progressUpdater starts its self-repeating 500 ms loop, and refresh redraws the whole
     * screen on return.
     */
    override fun onResume() { super.onResume(); handler.post(progressUpdater); refresh(); refreshAds() }
    /**
     * Removing the callback ends the loop, because each run re-posts itself only through this
     * handler.
     */
    override fun onPause() { handler.removeCallbacks(progressUpdater); super.onPause() }
    override fun onDestroy() {
        // The animator repeats infinitely and never ends by itself, so it is canceled and dropped
        // here before the controller listener is removed.
        try { bgDrift?.cancel() } catch (_: Throwable) {}; bgDrift = null
        PlayerHolder.withController(this) { p -> p.removeListener(playerListener) }; super.onDestroy()
    }

    // --- skip metering ---
    private fun trySkipNext() {
        val t = tier()
        // The limit is checked here for the dialog; MusicService's player records the skip, so
        // each Next counts once and a refused skip is not counted.
        if (!SkipLimiter.canSkip(this, t)) { showSkipLimitDialog(t); return }
        PlayerHolder.withController(this) { p -> p.seekToNextMediaItem() }
    }

    private fun showSkipLimitDialog(t: Int) {
        val limit = SkipLimiter.limitFor(t)
        // Tier 0 or below gets the free-plan message and every other tier the standard one. Both
        // are filled with the same limit from SkipLimiter.limitFor.
        val msg = if (t < 1) getString(R.string.skip_limit_message_free, limit)
                  else getString(R.string.skip_limit_message_standard, limit)
        try {
            AlertDialog.Builder(this)
                .setTitle(getString(R.string.skip_limit_title))
                .setMessage(msg)
                .setPositiveButton(getString(R.string.view_plans)) { _, _ ->
                    startActivity(Intent(this, SubscribeActivity::class.java))
                }
                .setNegativeButton(getString(R.string.not_now), null)
                .show()
        } catch (t2: Throwable) {
            // Dialog unavailable -> fall back to a toast so the limit still surfaces.
            Toast.makeText(this, getString(R.string.skip_limit_toast), Toast.LENGTH_LONG).show()
        }
    }

    // --- favorites ---
    private fun toggleLike() {
        PlayerHolder.withController(this) { p ->
            val id = p.currentMediaItem?.mediaId ?: return@withController
            // The new state is the inverse of what SettingsPrefs stores for this mediaId, so
            // repeated taps alternate. Nothing happens when no item is current.
            val now = !SettingsPrefs.isLiked(this, id)
            SettingsPrefs.setLiked(this, id, now)
            refreshLike(id)
            Toast.makeText(this, if (now) getString(R.string.added_to_favorites) else getString(R.string.removed_from_favorites), Toast.LENGTH_SHORT).show()
        }
    }
    private fun refreshLike(id: String?) {
        // A null id (nothing playing) always shows the outline heart.
        likeButton.setImageResource(if (id != null && SettingsPrefs.isLiked(this, id)) R.drawable.ic_heart_filled else R.drawable.ic_heart_outline)
    }

    // --- share the current track ---
    private fun shareCurrent() {
        PlayerHolder.withController(this) { p ->
            val mi = p.currentMediaItem ?: return@withController
            val id = mi.mediaId
            // When the repository has no record for this mediaId, a minimal Track is built from
            // the item's title and artist metadata, with missing values as empty strings.
            val track = trackMap[id] ?: Track(mi.mediaMetadata.title?.toString() ?: "", id, 0, false, artist = mi.mediaMetadata.artist?.toString() ?: "")
            // A track with no title, from either source, is not shared.
            if (track.title.isEmpty()) return@withController
            try { ShareCard.share(this, track) } catch (_: Throwable) {}
        }
    }

    // --- sleep timer: pauses playback when it fires ---
    private fun showSleepTimerDialog() {
        val options = arrayOf<CharSequence>(
            getString(R.string.sleep_timer_off),
            getString(R.string.sleep_timer_minutes, 15),
            getString(R.string.sleep_timer_minutes, 30),
            getString(R.string.sleep_timer_minutes, 45),
            getString(R.string.sleep_timer_minutes, 60)
        )
        val cur = SleepTimer.remainingMinutes()
        // Maps the remaining minutes back to a list index. An exact 15, 30, 45 or 60 checks that
        // entry, any other remaining time while active checks none (-1), and an inactive timer
        // checks Off (0). Example: a reported 30 checks index 2, while a reported 29 checks
        // nothing.
        val checked = when (cur) { 15 -> 1; 30 -> 2; 45 -> 3; 60 -> 4; else -> if (SleepTimer.isActive) -1 else 0 }
        try {
            AlertDialog.Builder(this)
                .setTitle(getString(R.string.sleep_timer))
                .setSingleChoiceItems(options, checked) { dialog, which ->
                    val minutes = when (which) { 1 -> 15; 2 -> 30; 3 -> 45; 4 -> 60; else -> 0 }
                    // Index 0 (Off) maps to 0 minutes and cancels the timer.
                    if (minutes <= 0) {
                        SleepTimer.cancel()
                        Toast.makeText(this, getString(R.string.sleep_timer_canceled), Toast.LENGTH_SHORT).show()
                    } else {
                        // The callback only pauses through the controller, so playback can be
                        // resumed afterwards.
                        SleepTimer.start(minutes) {
                            PlayerHolder.withController(this) { p -> try { p.pause() } catch (_: Throwable) {} }
                        }
                        Toast.makeText(this, getString(R.string.sleep_timer_set, minutes), Toast.LENGTH_SHORT).show()
                    }
                    // refreshSleepButton runs right after the change, so the button's dimming and
                    // description match the new timer state.
                    dialog.dismiss(); refreshSleepButton()
                }
                .setNegativeButton(getString(R.string.not_now), null)
                .show()
        } catch (_: Throwable) {}
    }

    private fun refreshSleepButton() {
        val r = SleepTimer.remainingMinutes()
        // Full opacity marks an active timer and 0.55 dims the idle button, the same scheme
        // refreshShuffle uses.
        sleepButton.alpha = if (SleepTimer.isActive) 1f else 0.55f
        sleepButton.contentDescription =
            if (SleepTimer.isActive) getString(R.string.sleep_timer_active, r)
            else getString(R.string.sleep_timer)
    }

    private val progressUpdater = object : Runnable {
        override fun run() {
            PlayerHolder.withController(this@PlayerActivity) { p ->
                val dur = p.duration.coerceAtLeast(0)
                val pos = p.currentPosition.coerceAtLeast(0)
                // Milliseconds are narrowed to Int for SeekBar, which holds durations up to about
                // 24 days.
                if (!seekBarTouching && dur > 0) { seekBar.max = dur.toInt(); seekBar.progress = pos.toInt() }
                timeElapsed.text = formatMs(pos)
                timeTotal.text = formatMs(dur)
            }
            // The loop re-posts itself whatever withController did, and stops only when onPause
            // removes it.
            handler.postDelayed(this, 500)
        }
    }

    private val playerListener = object : Player.Listener {
        // All three events redraw the whole screen through refresh, which also reloads the track
        // list.
        override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) { refresh() }
        override fun onIsPlayingChanged(isPlaying: Boolean) { refresh() }
        override fun onPlaybackStateChanged(state: Int) { refresh() }
    }


    /**
     * Starts non-null, so the first refresh differs from it even when the current id is null and
     * paints an initial background.
     */
    private var lastBgId: String? = "sentinel"
    private var bgDrift: ValueAnimator? = null
    /**
     * Hue in degrees, in [0, 360), picked from the current track id; the drift animator adds its
     * offset to it on every frame.
     */
    private var bgBaseHue = 0f

    private fun refresh() {
        // Rebuild the Track map so the current item resolves to its full record.
        try { trackMap = TrackRepository.load(this).associateBy { it.file } } catch (_: Throwable) {}
        PlayerHolder.withController(this) { p ->
            val mi = p.currentMediaItem
            val id = mi?.mediaId
            val track = id?.let { trackMap[it] }

            trackTitle.text = mi?.mediaMetadata?.title?.toString() ?: getString(R.string.nothing_playing)
            // Prefers the repository's non-blank artist, then the item's metadata artist, then an
            // empty string, which hides the row below.
            val artist = track?.artist?.takeIf { it.isNotBlank() } ?: mi?.mediaMetadata?.artist?.toString().orEmpty()
            artistName.text = artist
            artistName.visibility = if (artist.isBlank()) View.GONE else View.VISIBLE
            // Cover art, with the launcher icon as fallback.
            try { ArtLoader.load(coverArt, track?.artUrl, R.mipmap.ic_launcher) } catch (_: Throwable) {}

            // New track -> re-hue the background.
            if (id != lastBgId) { lastBgId = id; updatePlayerBg(id) }
            playPause.setImageResource(if (p.isPlaying) R.drawable.ic_pause else R.drawable.ic_play)
            // Both enabled state and alpha follow the controller's queue. At either end of the
            // queue the button is greyed to 0.35 and ignores taps.
            next.isEnabled = p.hasNextMediaItem()
            prev.isEnabled = p.hasPreviousMediaItem()
            next.alpha = if (p.hasNextMediaItem()) 1f else 0.35f
            prev.alpha = if (p.hasPreviousMediaItem()) 1f else 0.35f
            // The download button stays hidden on this screen.
            downloadButton.visibility = View.GONE
            refreshLike(id)
            refreshSleepButton()
            refreshShuffle()
        }
    }

    // --- "who is this artist?" (the track's bio) -----------------------------
    private fun showArtistBio() {
        PlayerHolder.withController(this) { p ->
            val id = p.currentMediaItem?.mediaId ?: return@withController
            // Uses trackMap from the last refresh. The dialog opens only when that record has both
            // a non-blank artist and a non-blank bio; otherwise the tap does nothing.
            val t = trackMap[id] ?: return@withController
            val name = t.artist?.takeIf { it.isNotBlank() } ?: return@withController
            val bio = t.bio?.takeIf { it.isNotBlank() } ?: return@withController
            try {
                AlertDialog.Builder(this)
                    .setTitle(name)
                    .setMessage(bio)
                    .setPositiveButton(android.R.string.ok, null)
                    .show()
            } catch (_: Throwable) {}
        }
    }

    // --- shuffle -------------------------------------------------------------
    private fun toggleShuffle() {
        // Inverts the stored setting, treating an unreadable one as off, and
        // StationPlayback.setShuffle applies the new value.
        val now = !try { SettingsPrefs.shuffle(this) } catch (_: Throwable) { false }
        try { StationPlayback.setShuffle(this, now) } catch (_: Throwable) {}
        // refreshShuffle reads SettingsPrefs again, so the button shows whatever setting is stored
        // afterwards.
        refreshShuffle()
        Toast.makeText(this, getString(if (now) R.string.shuffle_on else R.string.shuffle_off), Toast.LENGTH_SHORT).show()
    }
    private fun refreshShuffle() {
        val on = try { SettingsPrefs.shuffle(this) } catch (_: Throwable) { false }
        shuffleButton.alpha = if (on) 1f else 0.55f
        shuffleButton.contentDescription = getString(if (on) R.string.shuffle_on else R.string.shuffle)
    }



    // --- background wash: a drifting hue per track -----------------------------
    // Re-hue the background from the track id, then drift the hue by
    // +/-12 degrees. All guarded: a failure here must not break playback.
    private fun updatePlayerBg(id: String?) {
        try {
            val root = findViewById<LinearLayout>(R.id.playerRoot) ?: return
            // Masking with 0x7FFFFFFF clears the sign bit, so the remainder lies in [0, 360). The
            // same id always yields the same hue and a null id yields 0. Example: hashCode 725
            // gives 725 % 360 = 5.
            bgBaseHue = ((id?.hashCode() ?: 0) and 0x7FFFFFFF) % 360f
            val grad = GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM, bgColors(bgBaseHue))
            root.background = grad
            // Cancels the previous track's animator so that only one drift writes to the
            // background at a time.
            bgDrift?.cancel()
            // Runs from -12 to +12 and back, 14 s each way, until onDestroy or the next track
            // cancels it.
            bgDrift = ValueAnimator.ofFloat(-12f, 12f).apply {
                duration = 14000L
                repeatMode = ValueAnimator.REVERSE
                repeatCount = ValueAnimator.INFINITE
                addUpdateListener {
                    try {
                        // Adding 360 before the modulo keeps negative offsets in range. Base 5
                        // with -12 gives (5 - 12 + 360) % 360 = 353, and base 350 with +12 gives
                        // 2.
                        val h = (bgBaseHue + (it.animatedValue as Float) + 360f) % 360f
                        // Sets colors on the same GradientDrawable that is already the root
                        // background, so it updates in place without reassigning root.background.
                        grad.colors = bgColors(h)
                    } catch (_: Throwable) {}
                }
                start()
            }
        } catch (_: Throwable) { /* cosmetic; keep current background */ }
    }

    // Dark tints so the background stays dark while the hue drifts.
    private fun bgColors(h: Float) = intArrayOf(
        Color.HSVToColor(floatArrayOf(h, 0.50f, 0.20f)),
        Color.HSVToColor(floatArrayOf((h + 45f) % 360f, 0.55f, 0.10f)),
    )

    private fun downloadCurrent() {
        // Downloads need tier 2 or higher; otherwise explain and show plans.
        if (tier() < 2) {
            Toast.makeText(this, getString(R.string.downloads_plus_only), Toast.LENGTH_LONG).show()
            // The user is sent to SubscribeActivity after the toast, and nothing is downloaded.
            startActivity(Intent(this, SubscribeActivity::class.java))
            return
        }
        PlayerHolder.withController(this) { p ->
            val id = p.currentMediaItem?.mediaId ?: return@withController
            try {
                // Reads the repository again instead of using trackMap and downloads the first
                // Track whose file equals the mediaId. No match does nothing, and any Exception is
                // swallowed.
                val track = TrackRepository.load(this).firstOrNull { it.file == id }
                if (track != null) DownloadHelper.download(this, track)
            } catch (_: Exception) {}
        }
    }

    /**
     * Formats as minutes:seconds, truncating to whole seconds and with no hour field: 125000 ms
     * gives "2:05", 3725000 ms gives "62:05", and negatives give "0:00".
     */
    fun formatMs(ms: Long): String {
        if (ms < 0) return "0:00"
        val s = (ms / 1000).toInt(); return "%d:%02d".format(s / 60, s % 60)
    }
}
