package com.sylaria.aitunes

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.speech.tts.Voice
import android.util.Log
import androidx.media3.common.Player
import java.util.LinkedHashSet
import java.util.Locale
import kotlin.math.abs

/**
 * Plays a deep-voiced "You're listening to {Artist}" spoken intro when a track
 * by a not-yet-announced artist begins, using the on-device Android
 * TextToSpeech engine (no network, no vendor dependency). The music is ducked
 * while the intro speaks and restored once the utterance finishes.
 *
 * TTS init is kicked off lazily on the first intro, so app start never pays
 * for the synth. If the engine is unavailable, still warming, or any step
 * throws, the manager simply doesn't speak — it can never break playback.
 * Everything is wrapped in try/catch.
 */
object TtsIntroManager {

    private const val TAG = "TtsIntroManager"
    private const val UTTERANCE_ID = "aitunes_intro"
    private const val DUCK_VOLUME = 0.2f
    private const val FULL_VOLUME = 1.0f

    private var tts: TextToSpeech? = null
    private val mainHandler = Handler(Looper.getMainLooper())
    private var initStarted = false
    private var initDone = false

    // Intro waiting for TTS to finish initializing (set before [initDone]).
    private var pendingArtist: String? = null
    private var pendingController: Player? = null

    // Artists already announced this session (announce once per artist).
    private val announced = LinkedHashSet<String>()

    // The player we ducked; non-null iff the music is currently ducked.
    private var duckedController: Player? = null

    /** A new track started. Speaks the intro unless intros are off, the
     *  artist is blank, or the artist was already announced this session. */
    @Synchronized
    fun onTrackStarted(context: Context, controller: Player, artist: String) {
        try {
            // Turning intros off also stops any intro already speaking or waiting.
            if (!SettingsPrefs.artistIntros(context)) { cancelInflight(); return }
            if (artist.isBlank()) return
            // This runs before the repeat check, so any new track, even one by an already
            // announced artist, stops the previous intro and restores volume.
            cancelInflight() // stop any intro still running and restore volume
            // The artist is marked announced before speaking succeeds. A cancelled or failed intro
            // is not retried this session. Matching is exact and case-sensitive.
            if (!announced.add(artist)) return // already announced this session
            if (!initDone) {
                // While TTS warms up, only the latest artist is kept. An earlier waiting intro was
                // cleared by cancelInflight().
                pendingArtist = artist
                pendingController = controller
                // The application context keeps the engine from holding on to an Activity.
                ensureInit(context.applicationContext)
                return
            }
            speakIntro(controller, artist)
        } catch (_: Throwable) {
            // Swallow everything: an intro problem must never touch playback.
        }
    }

    /** Listener interrupted: cancel any running intro and restore the music
     *  volume immediately. */
    @Synchronized
    fun onUserInterrupted() {
        try { cancelInflight() } catch (_: Throwable) {}
    }

    /** Stops any in-flight synth and restores the ducked volume. Leaves
     *  play/pause untouched — the intro never pauses playback. */
    @Synchronized
    private fun cancelInflight() {
        try {
            restoreVolume()
            pendingArtist = null
            pendingController = null
            tts?.stop()
        } catch (_: Throwable) {}
    }

    /** Forgets which artists were announced, so each is introduced again. */
    @Synchronized
    fun resetSession() {
        try { announced.clear() } catch (_: Throwable) {}
    }

    /** Best-effort teardown. Also restores the ducked volume to leave the
     *  mix clean, then releases the engine so it is re-created on next use. */
    @Synchronized
    fun shutdown() {
        try {
            cancelInflight()
            tts?.shutdown()
        } catch (_: Throwable) {}
        // These resets sit outside the try, so state clears even if stop or shutdown threw.
        tts = null
        initDone = false
        initStarted = false
    }

    // -- engine init / speech ---------------------------------------------

    @Synchronized
    private fun ensureInit(appContext: Context) {
        try {
            // This prevents a second engine from being created while the first is still
            // initializing.
            if (initStarted) return
            initStarted = true
            tts = TextToSpeech(appContext) { status ->
                if (status == TextToSpeech.SUCCESS) {
                    // Locale.US is the default. applyDeepVoice() replaces it when it finds a male
                    // English voice.
                    try { tts?.language = Locale.US } catch (_: Throwable) {}
                    try { onTtsReady() } catch (_: Throwable) {}
                } else {
                    try { Log.w(TAG, "TTS init failed: $status") } catch (_: Throwable) {}
                }
            }
        } catch (t: Throwable) {
            Log.w(TAG, "TTS creation failed", t)
            initStarted = false
        }
    }

    /** TTS finished initializing: pick a deep voice, install the utterance
     *  listener (which restores the ducked volume), then speak anything that
     *  arrived while it was warming. */
    @Synchronized
    private fun onTtsReady() {
        try {
            // Set first so tracks starting from now on speak directly instead of queueing as
            // pending.
            initDone = true
            applyDeepVoice()
            // Every completion path routes to onUtteranceFinished(), so the duck is always undone.
            tts?.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                override fun onStart(utteranceId: String?) {}
                override fun onDone(utteranceId: String?) { onUtteranceFinished() }
                override fun onError(utteranceId: String?) { onUtteranceFinished() }
                @Deprecated("Deprecated in Java")
                override fun onError(utteranceId: String?, errorCode: Int) {
                    onUtteranceFinished()
                }
            })
            val a = pendingArtist
            val c = pendingController
            pendingArtist = null
            pendingController = null
            // A pending intro is spoken only when both the artist and the player are present.
            if (a != null && c != null) speakIntro(c, a)
        } catch (_: Throwable) {}
    }

    /** Prefer a deep male English voice; otherwise pull pitch way down. */
    private fun applyDeepVoice() {
        val engine = tts ?: return
        var male: Voice? = null
        try {
            // Names containing "female" also contain "male", so they must be excluded explicitly.
            male = engine.voices
                ?.filter { it.locale.language == "en" }
                ?.firstOrNull { v ->
                    val n = v.name
                    n.contains("male", ignoreCase = true) &&
                        !n.contains("female", ignoreCase = true)
                }
        } catch (_: Throwable) {}
        if (male != null) {
            try { engine.language = male.locale; engine.voice = male } catch (_: Throwable) {}
            // 1.0 is normal pitch. The male voice gets a milder drop than the 0.7 fallback.
            try { engine.setPitch(0.85f) } catch (_: Throwable) {}
        } else {
            try { engine.setPitch(0.7f) } catch (_: Throwable) {} // no male voice: deepen the default
        }
        try { engine.setSpeechRate(0.95f) } catch (_: Throwable) {}
    }

    /** Duck the music and speak the intro; the utterance-finished listener
     *  restores the volume. Called at track start, or when TTS finishes init. */
    @Synchronized
    private fun speakIntro(controller: Player, artist: String) {
        try {
            // The music is ducked before speaking. Each failure branch below restores the volume.
            duck(controller)
            val engine = tts
            if (engine == null) { restoreVolume(); return } // can't speak -> undo
            if (engine.speak("You're listening to $artist",
                    TextToSpeech.QUEUE_FLUSH, null, UTTERANCE_ID) == TextToSpeech.ERROR) {
                restoreVolume() // synth refused -> undo so the mix isn't left quiet
            }
        } catch (t: Throwable) {
            try { restoreVolume() } catch (_: Throwable) {}
        }
    }

    // -- volume ducking ----------------------------------------------------

    @Synchronized
    private fun duck(controller: Player) {
        try {
            // This is recorded first so restoreVolume() can undo the duck even if setting the
            // volume throws.
            duckedController = controller
            controller.volume = DUCK_VOLUME
        } catch (_: Throwable) {}
    }

    /** Restores full volume only if the player is still at the ducked level,
     *  so a volume changed in the meantime is left alone. Idempotent: no-op
     *  if nothing was ducked. */
    @Synchronized
    private fun restoreVolume() {
        val c = duckedController ?: return
        // Cleared before the volume read, so repeated or concurrent completions are no-ops.
        duckedController = null
        try {
            val live = c.volume
            if (live < 0f) return
            // Float tolerance: a volume of 0.2 is restored to 1.0, while a volume the user moved
            // to 0.5 is left unchanged.
            if (abs(live - DUCK_VOLUME) < 0.01f) {
                c.volume = FULL_VOLUME
            }
        } catch (_: Throwable) {}
    }

    /** Reached after each utterance. This covers all completion paths
     *  (done / error); multiple calls are idempotent. The engine calls from
     *  its own thread, so the volume is restored on the main thread. */
    @Synchronized
    internal fun onUtteranceFinished() {
        mainHandler.post { try { restoreVolume() } catch (_: Throwable) {} }
    }
}
