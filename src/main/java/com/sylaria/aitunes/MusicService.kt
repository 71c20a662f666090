/*
 * Runs the app's playback as a Media3 library service. onCreate builds an ExoPlayer, wraps it in a
 * skip-limiting forwarding player and publishes it through one library session, which onGetSession
 * hands to every controller. LibraryCallback serves a browse tree built from the mix list, the
 * loaded tracks and an optional Song of the Day entry, and onAddMediaItems turns the ids that tree
 * hands out back into playable items. onStartCommand also starts a mix queue when an alarm intent
 * arrives. The session field is the shared state: it stays null when setup fails and is released
 * and cleared in onDestroy.
 */
package com.sylaria.aitunes

import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast
import androidx.media3.common.ForwardingPlayer
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.session.LibraryResult
import androidx.media3.session.MediaLibraryService
import androidx.media3.session.MediaSession
import com.google.common.collect.ImmutableList
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture

/**
 * Playback service. Each fragile part is guarded in its own
 * try/catch so a single failure can't take the audio session down:
 *  - Tier-gated skipping
 *  - Browse tree (exposes Mixes, the Song of the Day and local tracks)
 */
class MusicService : MediaLibraryService() {

    /**
     * Set in onCreate and returned by onGetSession. It is left null when any setup step throws,
     * and cleared in onDestroy after the player and session are released.
     */
    private var session: MediaLibrarySession? = null
    /**
     * Toasts and the played-item record are posted here so they run on the main thread whatever
     * thread the caller is on.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    override fun onCreate() {
        super.onCreate()
        try {
            val player = ExoPlayer.Builder(this).build()
            // The equalizer setup has its own try, so a failure here still leaves the player and
            // session usable.
            try {
                // Attach the equalizer to the player's audio session, and re-apply on change (non-fatal).
                player.addListener(object : Player.Listener {
                    override fun onAudioSessionIdChanged(audioSessionId: Int) {
                        try { EqualizerManager.apply(this@MusicService, audioSessionId) } catch (_: Throwable) {}
                    }
                })
                // Applies the equalizer once for the current id, because the listener above only
                // fires on later changes.
                EqualizerManager.apply(this, player.audioSessionId)
            } catch (_: Throwable) {}
            // The session gets the wrapper, not the raw player, so every controller's next-skip
            // passes through the limiter.
            val gated = SkipGatingPlayer(player)
            session = MediaLibrarySession.Builder(this, gated, LibraryCallback())
                .setId("AITunesSession")
                .build()
            // Users who turned off notification controls get the quiet notification provider.
            if (!SettingsPrefs.notificationControls(this)) {
                setMediaNotificationProvider(QuietNotificationProvider(this))
            }
            // This runs after the session is built, yet a throw here is still caught below and
            // sets session back to null.
            PlaybackHooks.attach(this)
        } catch (e: Exception) { Log.e(TAG, "Player/session setup failed", e); session = null }
    }

    /**
     * Every controller gets the same session; while it is null, no session is offered.
     */
    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaLibrarySession? = session

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Always deliver the base call exactly once.
        val base = try { super.onStartCommand(intent, flags, startId) } catch (e: Exception) { Log.w(TAG, "super.onStartCommand failed", e); android.app.Service.START_STICKY }
        // Alarm handling comes after the base call, and its failures are only logged, so the
        // returned start mode never changes.
        try {
            // The intent can be null, for example when a sticky service is restarted.
            if (intent != null && intent.action == AlarmScheduler.ACTION_ALARM_PLAY) {
                handleAlarmPlay(intent.getStringExtra(AlarmScheduler.EXTRA_MIX_ID))
            }
        } catch (e: Exception) { Log.w(TAG, "alarm intent failed", e) }
        return base
    }

    /** Station alarm action: build that Mix's queue (falling back to the first
     * Mix) and start playback. Every Mixes/TrackRepository call is guarded. */
    private fun handleAlarmPlay(mixId: String?) {
        try {
            // An unknown or missing id falls back to the first mix; with no mixes at all the alarm
            // does nothing.
            val mix = Mixes.byId(mixId) ?: Mixes.all.firstOrNull() ?: return
            // A failed load becomes an empty list, which the isEmpty check then stops.
            val tracks = try { TrackRepository.load(this) } catch (e: Throwable) { emptyList() }
            val queue = try { Mixes.ordered(mix, tracks) } catch (e: Throwable) { emptyList() }
            if (queue.isEmpty()) return
            PlayerHolder.withController(this) { c ->
                try {
                    // The queue is replaced, not appended to.
                    c.clearMediaItems()
                    queue.forEach { c.addMediaItem(with(StationPlayback) { it.toMediaItem(this@MusicService) }) }
                    c.prepare(); c.play()
                    mainHandler.post { try {
                        Toast.makeText(this, "Station alarm: ${mix.emoji} ${mix.title}", Toast.LENGTH_LONG).show()
                    } catch (_: Throwable) {} }
                } catch (e: Exception) { Log.w(TAG, "alarm queue failed", e) }
            }
        } catch (e: Exception) { Log.w(TAG, "handleAlarmPlay failed", e) }
    }

    /**
     * The equalizer is released before the player it is attached to.
     */
    override fun onDestroy() {
        try { EqualizerManager.release() } catch (_: Throwable) {}
        // The player is released before the session, and the field is cleared so that later
        // onGetSession calls return null.
        session?.run { player.release(); release(); session = null }
        super.onDestroy()
    }

    private inner class SkipGatingPlayer(wrapped: Player) : ForwardingPlayer(wrapped) {
        /**
         * The tier is read fresh on each skip. A billing failure passes null billing, and any
         * other failure defaults the tier to 1.
         */
        private fun tier(): Int = try {
            val billing = try { BillingHolder.get(this@MusicService) } catch (_: Throwable) { null }
            TrialGate.tier(this@MusicService, billing)
        } catch (_: Throwable) { 1 }
        /**
         * A skip is counted only when it is allowed. If the limiter throws, the skip goes through
         * without being recorded.
         */
        private fun trySkip(forward: () -> Unit) {
            val t = tier()
            val allowed = try {
                if (SkipLimiter.canSkip(this@MusicService, t)) { SkipLimiter.recordSkip(this@MusicService); true } else false
            } catch (_: Throwable) { true }
            if (allowed) { try { forward() } catch (e: Exception) { Log.w(TAG, "skip failed", e) } }
            else mainHandler.post { try { Toast.makeText(this@MusicService, getString(R.string.skip_limit_toast), Toast.LENGTH_LONG).show() } catch (_: Throwable) {} }
            }
        /**
         * Only forward skips are gated; previous-item and seek calls reach the wrapped player
         * unchanged.
         */
        override fun seekToNext() { trySkip { super.seekToNext() } }
        override fun seekToNextMediaItem() { trySkip { super.seekToNextMediaItem() } }
    }

    private inner class LibraryCallback : MediaLibrarySession.Callback {
        /**
         * The catalog is reloaded on every call, and a failure yields an empty catalog.
         */
        private fun tracks(): List<Track> = try { TrackRepository.load(this@MusicService) } catch (_: Throwable) { emptyList() }
        /**
         * A folder node is browsable but not playable. If building it fails, a bare item with only
         * the id is returned.
         */
        private fun node(id: String, title: String): MediaItem = try {
            MediaItem.Builder().setMediaId(id).setMediaMetadata(
                MediaMetadata.Builder().setTitle(title).setIsBrowsable(true).setIsPlayable(false)
                    .setMediaType(MediaMetadata.MEDIA_TYPE_FOLDER_MIXED).build()
            ).build()
        } catch (e: Exception) { Log.w(TAG, "node build failed", e); MediaItem.Builder().setMediaId(id).build() }
        /**
         * The fallback id is track.file, which is the same key onGetItem and onAddMediaItems match
         * bare ids against.
         */
        private fun trackItem(track: Track): MediaItem = try { with(StationPlayback) { track.toMediaItem(this@MusicService) } } catch (e: Exception) { Log.w(TAG, "track item build failed", e); MediaItem.Builder().setMediaId(track.file).build() }
        /**
         * A mix with id "x" gets the media id "mix:x"; onGetItem and onAddMediaItems strip the
         * prefix to look it up again.
         */
        private fun mixItem(mix: Mixes.Mix): MediaItem = try {
            MediaItem.Builder().setMediaId("$MIX_PREFIX${mix.id}").setMediaMetadata(
                MediaMetadata.Builder().setTitle("${mix.emoji} ${mix.title}")
                    .setSubtitle(mix.subtitle).setIsBrowsable(false).setIsPlayable(true)
                    .setMediaType(MediaMetadata.MEDIA_TYPE_PLAYLIST).build()
            ).build()
        } catch (e: Exception) { Log.w(TAG, "mix item build failed", e); MediaItem.Builder().setMediaId("$MIX_PREFIX${mix.id}").build() }

        /**
         * The fixed id lets clients request this entry again. Its URI comes from the track item,
         * else from the track's url, and the artwork is null if parsing throws.
         */
        private fun sotdItem(): MediaItem? = try {
            val pick = SongOfDay.pick(tracks()) ?: return null
            val base = trackItem(pick.track)
            MediaItem.Builder().setMediaId(SOTD_ID).setUri(base.localConfiguration?.uri ?: Uri.parse(pick.track.url ?: "")).setMediaMetadata(
                MediaMetadata.Builder().setTitle("\u2b50 Song of the Day: ${pick.track.title}")
                    .setArtist(pick.track.artist).setSubtitle(SongOfDay.dateLabel(pick.date))
                    .setArtworkUri(runCatching { Uri.parse(pick.track.artUrl) }.getOrNull())
                    .setIsBrowsable(false).setIsPlayable(true)
                    .setMediaType(MediaMetadata.MEDIA_TYPE_MUSIC).build()
            ).build()
        } catch (e: Exception) { Log.w(TAG, "sotd item build failed", e); null }

        /** Resolve a mix id to its ordered track items (for queue building). */
        private fun mixQueue(mixId: String): List<MediaItem> = try {
            // An unknown id yields an empty list, so onAddMediaItems keeps the original request.
            val mix = Mixes.byId(mixId) ?: return emptyList()
            Mixes.ordered(mix, tracks()).map { trackItem(it) }
        } catch (e: Throwable) { emptyList() }

        /**
         * The root is a folder titled with the app name, and the caller's params are echoed back.
         */
        override fun onGetLibraryRoot(
            session: MediaLibrarySession, browser: MediaSession.ControllerInfo, params: LibraryParams?
        ): ListenableFuture<LibraryResult<MediaItem>> =
            Futures.immediateFuture(
                LibraryResult.ofItem(node(ROOT_ID, getString(R.string.app_name)), params)
            )

        /**
         * The paging arguments are not applied; each call returns the full list for the parent.
         */
        override fun onGetChildren(
            session: MediaLibrarySession, browser: MediaSession.ControllerInfo,
            parentId: String, page: Int, pageSize: Int, params: LibraryParams?
        ): ListenableFuture<LibraryResult<ImmutableList<MediaItem>>> {
            // Any failure yields an empty (non-fatal) tree.
            val items = try { when (parentId) {
                // The Song of the Day is inserted at index 1, giving [Mixes, Song of the Day, All
                // tracks], or just [Mixes, All tracks] when there is no pick.
                ROOT_ID -> mutableListOf(node(MIXES_NODE_ID, getString(R.string.mixes_title)), node(ALL_NODE_ID, getString(R.string.all_tracks))).also { list -> sotdItem()?.let { list.add(1, it) } }
                MIXES_NODE_ID -> Mixes.all.map { mixItem(it) }
                ALL_NODE_ID -> tracks().map { trackItem(it) }
                else -> emptyList()
            } } catch (_: Throwable) { emptyList() }
            return Futures.immediateFuture(
                LibraryResult.ofItemList(ImmutableList.copyOf(items), params)
            )
        }

        /**
         * Resolves an id in the same three ways as onAddMediaItems, but returns a single item.
         */
        override fun onGetItem(
            session: MediaLibrarySession, browser: MediaSession.ControllerInfo, mediaId: String
        ): ListenableFuture<LibraryResult<MediaItem>> {
            val item = try {
                when {
                    mediaId == SOTD_ID -> sotdItem()
                    mediaId.startsWith(MIX_PREFIX) ->
                        Mixes.byId(mediaId.removePrefix(MIX_PREFIX))?.let { mixItem(it) }
                    else ->
                        tracks().find { it.file == mediaId }?.let { trackItem(it) }
                }
            } catch (_: Throwable) { null }
            // Any id that does not resolve, including a failed lookup, is reported as a bad value.
            return Futures.immediateFuture(
                if (item != null) LibraryResult.ofItem(item, null)
                else LibraryResult.ofError(LibraryResult.RESULT_ERROR_BAD_VALUE)
            )
        }

        /**
         * Queue building: mix ids are expanded to their ordered tracks (or kept
         * as-is when the mix has none), the Song of the Day id and a bare track
         * id are resolved, and every other item passes through unchanged. The
         * first resulting item is recorded as played.
         */
        override fun onAddMediaItems(
            session: MediaSession,
            controller: MediaSession.ControllerInfo,
            mediaItems: MutableList<MediaItem>
        ): ListenableFuture<MutableList<MediaItem>> {
            // Never throw from here; on failure hand back the original items.
            val expanded = try {
                // Read once for the whole request, and only if a bare track id needs it.
                val catalog by lazy { tracks() }
                // Request order is kept, and one mix request can become many items.
                mutableListOf<MediaItem>().apply {
                    mediaItems.forEach { req ->
                        val id = req.mediaId
                        when {
                            // If no Song of the Day is available, the request is dropped rather
                            // than kept.
                            id == SOTD_ID -> sotdItem()?.let { add(it) }
                            // For example, "mix:x" with three ordered tracks adds those three
                            // items; an empty or unknown mix adds the request itself.
                            id.startsWith(MIX_PREFIX) -> mixQueue(id.removePrefix(MIX_PREFIX))
                                .takeIf { it.isNotEmpty() }?.let { addAll(it) }
                                ?: add(req)
                            // A browsed track arrives as its id alone and is resolved as onGetItem does.
                            req.localConfiguration == null -> add(catalog.find { it.file == id }?.let { trackItem(it) } ?: req)
                            else -> add(req)
                        }
                    }
                }
            } catch (_: Throwable) { mediaItems }
            // Record the play on the main thread, fully shielded.
            try { mainHandler.post {
                // Only the first expanded id is recorded, so a mix request records its first
                // track, not the mix id.
                try { expanded.firstOrNull()?.mediaId?.let { SettingsPrefs.recordPlayed(this@MusicService, it) } } catch (_: Throwable) {}
            } } catch (_: Throwable) {}
            return Futures.immediateFuture(expanded)
        }

        override fun onPlaybackResumption(
            session: MediaSession, controller: MediaSession.ControllerInfo
        ): ListenableFuture<MediaSession.MediaItemsWithStartPosition> {
            // Resumption always queues the whole catalog from its first item at position 0.
            val all = try { tracks().map { trackItem(it) } } catch (_: Throwable) { emptyList() }
            return Futures.immediateFuture(
                MediaSession.MediaItemsWithStartPosition(
                    all, 0, 0L
                )
            )
        }
    }

    /**
     * These ids are shared by the browse tree, item lookup and queue expansion, so changing one
     * changes what every path matches.
     */
    companion object {
        private const val TAG = "MusicService"
        private const val ROOT_ID = "root"
        private const val MIXES_NODE_ID = "mixes"
        private const val ALL_NODE_ID = "all"
        private const val MIX_PREFIX = "mix:"
        private const val SOTD_ID = "sotd"
    }
}
