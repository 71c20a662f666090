package com.sylaria.aitunes

import android.os.Handler
import android.os.Looper
import android.os.SystemClock

/** Sleep timer — a cancelable Handler that runs the given fire action once; everything here is defensive. */
object SleepTimer {
    private val handler = Handler(Looper.getMainLooper())
    private var fireAction: (() -> Unit)? = null
    /**
     * postDelayed also measures in uptime, so this target stays in step with the handler even when
     * deep sleep pauses the clock.
     */
    private var fireAtUptime = 0L // SystemClock.uptimeMillis() target; 0 = off

    private val runnable = Runnable {
        try { fireAction?.invoke() } catch (t: Throwable) { /* ignore */ }
        // Clearing state after firing makes isActive false again.
        cancel()
    }

    fun start(minutes: Int, onFire: () -> Unit) {
        cancel()
        if (minutes <= 0) return
        fireAction = onFire
        // Long arithmetic avoids Int overflow for large minute counts.
        fireAtUptime = SystemClock.uptimeMillis() + minutes * 60_000L
        handler.postDelayed(runnable, minutes * 60_000L)
    }

    fun cancel() {
        handler.removeCallbacks(runnable)
        fireAtUptime = 0L
        fireAction = null
    }

    val isActive: Boolean get() = fireAtUptime != 0L

    /** Whole minutes left, rounded down and never negative. */
    fun remainingMinutes(): Int {
        return try {
            // For example, 90,000 ms left reports 1 minute.
            if (fireAtUptime == 0L) 0
            else ((fireAtUptime - SystemClock.uptimeMillis()) / 60_000L).coerceAtLeast(0L).toInt()
        } catch (t: Throwable) { 0 }
    }
}
