/*
 * Counts started activities across the app. When the count falls to zero and background playback
 * is off, it pauses the shared controller. The count is only accurate if register runs before any
 * activity starts.
 */
package com.sylaria.aitunes

import android.app.Activity
import android.app.Application
import android.os.Bundle

/** Pauses the music when the app leaves the foreground and background playback is off. */
object PlaybackWatcher : Application.ActivityLifecycleCallbacks {
    private var started = 0

    fun register(application: Application) {
        application.registerActivityLifecycleCallbacks(this)
    }

    override fun onActivityStarted(activity: Activity) {
        started++
    }

    override fun onActivityStopped(activity: Activity) {
        // Clamped at zero so that a stop without a matching start cannot drive the count negative.
        started = (started - 1).coerceAtLeast(0)
        if (started == 0 && !SettingsPrefs.backgroundPlayback(activity)) {
            PlayerHolder.withController(activity) { it.pause() }
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityResumed(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}
}
