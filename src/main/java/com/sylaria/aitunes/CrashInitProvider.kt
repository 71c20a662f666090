package com.sylaria.aitunes

import android.content.Context
import java.io.File

/**
 * Saves the stack trace of an uncaught crash to [AITunesApp.LAST_CRASH_FILE], where
 * MainActivity shows it once on the next start, then hands the crash on.
 */
object CrashInitProvider {
    fun install(context: Context) {
        val dir = context.applicationContext.filesDir
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            try {
                File(dir, AITunesApp.LAST_CRASH_FILE).writeText(error.stackTraceToString())
            } catch (_: Throwable) {
            }
            previous?.uncaughtException(thread, error)
        }
    }
}
