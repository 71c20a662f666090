package com.sylaria.aitunes

import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import android.os.Looper
import android.os.Parcel
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.time.Duration
import androidx.media3.session.MediaController
import androidx.recyclerview.widget.RecyclerView
import androidx.media3.session.MediaLibraryService
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController

/** The parts of Android that Robolectric leaves to the caller: binding, delivering starts, looping. */
object Host {
    val app: Application get() = RuntimeEnvironment.getApplication()

    /** The real time, in ns, that the main looper's clock has caught up with. */
    private var pacedTo = System.nanoTime()

    /**
     * Moves the main looper's clock on by the real time that has passed since it last moved, so
     * what the app posts keeps pace with the audio, which plays in real time, whatever the load.
     */
    private fun keepPace() {
        val ms = (System.nanoTime() - pacedTo) / 1_000_000
        pacedTo += ms * 1_000_000
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        Thread.sleep(10)
    }

    /** Lets a little host time pass, for the main looper and the player's own threads. */
    fun idle() = repeat(3) { keepPace() }

    /** Runs the main looper, with real time for the player's own threads, until [done] holds. */
    fun idleUntil(timeoutMs: Long = 10_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            keepPace()
        }
    }

    /** Refreshes the catalog from the stub server as Home does; true when the cache changed. */
    fun refreshCatalog(): Boolean {
        CatalogServer.start()
        var changed: Boolean? = null
        TrackRepository.refresh(app) { changed = it }
        idleUntil { changed != null }
        return changed!!
    }

    /** The catalog as Home caches it after a refresh from the stub server. */
    fun cacheCatalog(): List<Track> {
        refreshCatalog()
        return TrackRepository.load(app)
    }

    /** A user who has finished the tour. */
    fun pastOnboarding() = OnboardingActivity.OnboardingPrefs.setDone(app)

    /** Home for a user past the tour, with the stub catalog cached and MusicService running. */
    fun home(): MainActivity {
        cacheCatalog()
        pastOnboarding()
        return launch(launcherIntent()) as MainActivity
    }

    /** Taps [track]'s row in [list]. */
    fun tap(list: RecyclerView, track: Track) {
        val adapter = list.adapter!!
        val position = (0 until adapter.itemCount).first {
            (list.findViewHolderForAdapterPosition(it)!!.itemView.findViewById<TextView>(R.id.trackTitle)).text == track.title
        }
        list.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
    }

    /** Taps [track]'s row in [list] and waits until the station opens the next screen. */
    fun tapTrack(list: RecyclerView, track: Track): Intent {
        tap(list, track)
        return nextScreen()
    }

    /** Waits until the app opens its next screen. */
    fun nextScreen(): Intent {
        var next: Intent? = null
        idleUntil { next = shadowOf(app).nextStartedActivity; next != null }
        return next!!
    }

    /** The shared controller, once connected. */
    fun controller(): MediaController {
        var connected: MediaController? = null
        PlayerHolder.withController(app) { connected = it }
        idleUntil { connected != null }
        return connected!!
    }

    /** Android calls onBind after onCreate; binds made during onCreate reach the binder through this. */
    private class LateBinder : Binder() {
        var target: IBinder? = null
        override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean =
            target!!.transact(code, data, reply, flags)
    }

    private var musicService: ServiceController<MusicService>? = null

    /** Creates MusicService, once per app process, and lets controllers bind to it as Android does. */
    fun startMusicService(): ServiceController<MusicService> = musicService ?: run {
        val binder = LateBinder()
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, MusicService::class.java), binder)
        // onCreate without the looper run that ServiceController.create() adds: Android binds
        // only once onCreate and onBind are done.
        val service = Robolectric.buildService(MusicService::class.java)
        service.get().onCreate()
        binder.target = service.get().onBind(Intent(MediaLibraryService.SERVICE_INTERFACE))
        idle()
        musicService = service
        service
    }

    private val launched = mutableListOf<ActivityController<out Activity>>()

    private fun start(intent: Intent): Activity {
        val screen = Robolectric.buildActivity(Class.forName(intent.component!!.className).asSubclass(Activity::class.java), intent)
        launched.add(screen)
        screen.setup()
        idle()
        return screen.get()
    }

    /** Launches [intent]'s activity, then each activity it hands on to while finishing, as Android does. */
    fun launch(intent: Intent): Activity {
        startMusicService()
        var activity = start(intent)
        while (activity.isFinishing) activity = start(shadowOf(app).nextStartedActivity ?: break)
        return activity
    }

    /** The user leaves the app: every launched screen is paused and stopped. */
    fun leaveApp() {
        launched.filter { !it.get().isDestroyed }.forEach { it.pause().stop() }
        idle()
    }

    fun launcherIntent(): Intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!

    /** The texts on screen, in layout order. */
    fun visibleTexts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { visibleTexts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
