package com.sylaria.aitunes

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import java.util.Calendar

/**
 * Tiny alarm helper — schedule a 7 AM (or user-chosen) "alarm" that
 * starts playing a chosen mix. Backed by AlarmManager (exact when allowed,
 * inexact otherwise) and delivered to AlarmReceiver. Every operation is
 * defensive: the entire schedule/cancel chain is wrapped in try/catch.
 *
 * Persistence is via SharedPreferences ([FILE]).
 */
object AlarmScheduler {

    private const val FILE = "ai_tunes_alarm"
    private const val KEY_HOUR = "hour"
    private const val KEY_MINUTE = "minute"
    private const val KEY_ENABLED = "enabled"
    private const val KEY_MIX_ID = "mix_id"

    /** Action used for the AlarmReceiver broadcast. */
    const val ACTION_ALARM_PLAY = "com.sylaria.aitunes.action.ALARM_PLAY"
    const val EXTRA_MIX_ID = "mix_id"

    /** Defaults used when nothing is saved yet. */
    const val DEFAULT_HOUR = 7
    const val DEFAULT_MINUTE = 0

    private fun prefs(context: Context) =
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    private fun alarmIntent(context: Context, mixId: String?): Intent =
        Intent(context, AlarmReceiver::class.java)
            .setAction(ACTION_ALARM_PLAY)
            .putExtra(EXTRA_MIX_ID, mixId)

    private fun pendingIntent(
        context: Context,
        mixId: String?
    ): PendingIntent {
        val flags = PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        // The component, action and request code 0 are fixed, and extras are not part of
        // PendingIntent matching. So every schedule replaces the previous alarm, and
        // UPDATE_CURRENT swaps in the new mix id.
        return PendingIntent.getBroadcast(context, 0, alarmIntent(context, mixId), flags)
    }

    /** Schedule an alarm at the next [hour]:[minute] playing [mixId]. */
    fun schedule(context: Context, hour: Int, minute: Int, mixId: String) {
        try {
            val safeHour = hour.coerceIn(0, 23)
            val safeMinute = minute.coerceIn(0, 59)
            // An unknown mix id is replaced, so the stored id always resolves through Mixes.byId.
            val safeMixId = if (Mixes.byId(mixId) != null) mixId else defaultMixId()
            prefs(context).edit()
                .putInt(KEY_HOUR, safeHour)
                .putInt(KEY_MINUTE, safeMinute)
                .putString(KEY_MIX_ID, safeMixId)
                .putBoolean(KEY_ENABLED, true)
                .apply()

            // This is a one-shot alarm and is not set to repeat.
            val triggerMs = nextTriggerMillis(safeHour, safeMinute)
            val appContext = context.applicationContext
            val pi = pendingIntent(appContext, safeMixId)
            val am = appContext.getSystemService(Context.ALARM_SERVICE) as? AlarmManager
                ?: return
            // Exact alarm only on API 31+ when exact alarms are permitted;
            // otherwise setAndAllowWhileIdle (inexact but still wakes the device).
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                am.canScheduleExactAlarms()
            ) {
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerMs, pi)
            } else {
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerMs, pi)
            }
        } catch (_: Throwable) {
            // Never let an alarm scheduling failure crash the activity.
        }
    }

    /** Cancel any active alarm and mark it disabled. */
    fun cancel(context: Context) {
        try {
            val appContext = context.applicationContext
            // Matching ignores the mix id extra, so any id finds the same alarm. The saved one is
            // passed only to build the intent.
            val pi = pendingIntent(appContext, getMixId(appContext))
            val am = appContext.getSystemService(Context.ALARM_SERVICE) as? AlarmManager
            am?.cancel(pi)
            // Cancelling the PendingIntent itself stops a stale copy from firing through another
            // holder.
            pi.cancel()
            prefs(context).edit().putBoolean(KEY_ENABLED, false).apply()
        } catch (_: Throwable) {}
    }

    fun isSet(context: Context): Boolean = try {
        prefs(context).getBoolean(KEY_ENABLED, false)
    } catch (_: Throwable) { false }

    fun getHour(context: Context): Int = try {
        prefs(context).getInt(KEY_HOUR, DEFAULT_HOUR).coerceIn(0, 23)
    } catch (_: Throwable) { DEFAULT_HOUR }

    fun getMinute(context: Context): Int = try {
        prefs(context).getInt(KEY_MINUTE, DEFAULT_MINUTE).coerceIn(0, 59)
    } catch (_: Throwable) { DEFAULT_MINUTE }

    fun getMixId(context: Context): String = try {
        val saved = prefs(context).getString(KEY_MIX_ID, null)
        // If byId accepts null and saved is null, the NPE is caught and the default is returned.
        if (Mixes.byId(saved) != null) saved!! else defaultMixId()
    } catch (_: Throwable) { defaultMixId() }

    /** Human-friendly summary like "7:30 AM · <emoji> <title>" or "Off". */
    fun describe(context: Context): String {
        return try {
            // This return leaves describe directly, skipping the rest of the try.
            if (!isSet(context)) return "Off"
            val hour = getHour(context)
            val minute = getMinute(context)
            // Examples: hour 0 gives "12 AM", hour 12 gives "12 PM", 13 gives "1 PM", and 19:05
            // gives "7:05 PM".
            val ampm = if (hour < 12) "AM" else "PM"
            val h12 = when {
                hour == 0 -> 12
                hour in 1..12 -> hour
                else -> hour - 12
            }
            val timeText = String.format("%d:%02d %s", h12, minute, ampm)
            val mix = Mixes.byId(getMixId(context))
            val mixName = mix?.let { "${it.emoji} ${it.title}" } ?: "your mix"
            "$timeText · $mixName"
        } catch (_: Throwable) { "Off" }
    }

    /**
     * Workout is used only when Mixes.all is empty.
     */
    private fun defaultMixId(): String = Mixes.all.firstOrNull()?.id ?: Mixes.WORKOUT

    /**
     * Compute the next wall-clock millis at [hour]:[minute] AFTER now. AlarmManager
     * RTC_WAKEUP needs a future timestamp.
     */
    private fun nextTriggerMillis(hour: Int, minute: Int): Long {
        val cal = Calendar.getInstance().apply {
            set(Calendar.HOUR_OF_DAY, hour)
            set(Calendar.MINUTE, minute)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
        // Example: at 08:00 with a target of 07:00, the time has passed, so the alarm moves to
        // 07:00 tomorrow. A target equal to now also moves a day.
        if (cal.timeInMillis <= System.currentTimeMillis()) cal.add(Calendar.DAY_OF_YEAR, 1)
        return cal.timeInMillis
    }
}
