package com.sylaria.aitunes

import android.app.Activity
import android.content.Context
import android.content.Intent

/**
 * Enforces the 7-day full-access trial measured from first launch, persisted
 * under [PREFS]/[KEY_FIRST_LAUNCH]. Once the trial has passed, entitlement is
 * granted only by a BillingManager reporting premium or by the hidden tester
 * unlock.
 */
object TrialGate {
    private const val PREFS = "ai_tunes_settings"
    private const val KEY_FIRST_LAUNCH = "first_launch_time"
    /**
     * 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms.
     */
    private const val TRIAL_MS = 7L * 24 * 60 * 60 * 1000

    /** Stamps first launch the first time it is called, preferring the
     *  package's first install time. MUST never throw. Guarded with its own
     *  try and a non-zero fallback so the trial calculation still behaves if
     *  storage was ever odd. */
    fun firstLaunchTime(context: Context): Long {
        return try {
            val p = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            val existing = p.getLong(KEY_FIRST_LAUNCH, 0L)
            // After the first stamp, the stored value always wins and is never rewritten here.
            if (existing > 0L) {
                existing
            } else {
                val real = try {
                    // When the stored stamp is absent, such as after the app's data was cleared,
                    // the install time is read again, so the trial start does not move.
                    context.packageManager.getPackageInfo(context.packageName, 0).firstInstallTime
                } catch (e: Exception) {
                    0L
                }
                // Always non-zero so trialActive() can never silently read 0 -> false.
                val start = if (real > 0L) real else System.currentTimeMillis()
                // The write failure is ignored, and the computed start is still returned for this
                // call.
                try { p.edit().putLong(KEY_FIRST_LAUNCH, start).apply() } catch (_: Exception) {}
                start
            }
        } catch (t: Throwable) {
            // Last-ditch: never throw. Treated as just-installed -> full
            // trial; safest default for the listener.
            System.currentTimeMillis()
        }
    }

    fun trialActive(context: Context): Boolean {
        return try {
            // A clock set earlier than the stamp gives a negative elapsed, which counts as inside
            // the trial.
            val elapsed = System.currentTimeMillis() - firstLaunchTime(context)
            elapsed < TRIAL_MS
        } catch (t: Throwable) {
            true // safest on failure: never lock the listener out
        }
    }

    /**
     * Grants content access when within the 7-day trial, when the
     * BillingManager reports premium, or when the hidden tester unlock is on.
     * Every step is guarded so no combination of null billing / odd prefs
     * state can throw out of this gate.
     */
    fun isEntitled(context: Context, billing: BillingManager?): Boolean {
        return try {
            // This short-circuits, so a premium result skips trialActive() and the first-launch
            // stamping.
            billing?.isPremium == true ||
                trialActive(context) ||
                SettingsPrefs.testerUnlock(context)
        } catch (t: Throwable) {
            true // safest on failure: never lock the listener out
        }
    }

    /**
     * Three-tier model:
     *   2 = Plus  — billing reports Plus, or hidden tester unlock
     *   1 = Core  — billing reports premium
     *   0 = free
     *
     * Returns 1 on any failure.
     */
    fun tier(context: Context, billing: BillingManager?): Int = try {
        // tier() ignores the trial, so a listener who is only in the trial gets 0. Tester unlock
        // is checked before billing.
        when {
            SettingsPrefs.testerUnlock(context) -> 2
            billing?.isPlus == true -> 2
            billing?.isPremium == true -> 1
            else -> 0
        }
    } catch (t: Throwable) {
        // On failure this returns Core (1), not free (0).
        1
    }

    /**
     * Guard helper: if the listener is no longer entitled, route them to the
     * SubscribeActivity and close the current activity. Returns true when you
     * should stop the current screen because the paywall was launched; false
     * when entitled and the screen should continue rendering.
     * NEVER throws.
     */
    fun guard(activity: Activity, billing: BillingManager?): Boolean {
        return try {
            if (isEntitled(activity, billing)) {
                false
            } else {
                // The "locked" extra is always true on this path.
                activity.startActivity(
                    Intent(activity, SubscribeActivity::class.java)
                        .putExtra("locked", true)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                )
                activity.finish()
                // Callers should return right after a true result because this activity is already
                // finishing.
                true
            }
        } catch (t: Throwable) {
            // Never let an entitlement/navigation glitch crash the app; if we
            // can't tell, stay put.
            false
        }
    }
}
