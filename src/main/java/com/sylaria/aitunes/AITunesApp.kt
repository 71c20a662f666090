package com.sylaria.aitunes

import android.app.Application

/**
 * Application entry point.
 *
 * - Installs the crash handler through CrashInitProvider.
 * - Registers the PlaybackWatcher with the application.
 */
class AITunesApp : Application() {

    override fun onCreate() {
        super.onCreate()
        // Best-effort: failures here must not stop the app from starting.
        try {
            CrashInitProvider.install(this)
        } catch (_: Throwable) {
            // Nothing else safe to do here.
        }
        // Each call has its own try, so a failed crash-handler install does not stop
        // PlaybackWatcher from registering.
        try {
            PlaybackWatcher.register(this)
        } catch (_: Throwable) {
        }
    }

    companion object {
        /**
         * Log tag for the app as a whole; AdBanner has its own.
         */
        const val TAG = "AITunes"
        /** File name for the last-crash dump. */
        const val LAST_CRASH_FILE = "last_crash.txt"
    }
}
