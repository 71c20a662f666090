package com.sylaria.aitunes

import android.util.Log
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds

/**
 * Loads a standard banner ad into a container ViewGroup, but ONLY when the
 * user is not premium. For paid/tester users the container is removed and
 * hidden so no ad space is reserved.
 *
 * All work is wrapped in Throwable handlers; a failed banner is logged and the
 * container is hidden rather than crashing the Activity.
 *
 * Test ad unit IDs (safe for dev, NOT real revenue):
 *   App ID:    ca-app-pub-3940256099942544~3347511713
 *   Banner:    ca-app-pub-3940256099942544/6300978111
 */
object AdBanner {

    private const val TAG = "AdBanner"

    // Public Google test app id & banner unit id.
    const val TEST_APP_ID = "ca-app-pub-3940256099942544~3347511713"
    const val BANNER_AD_UNIT_ID = "ca-app-pub-3940256099942544/6300978111"

    /**
     * Volatile so a flag set on one thread is seen by the others. It is set only after initialize
     * returns without throwing, so a failed init is tried again on the next call.
     */
    @Volatile private var adsInitialized = false

    /**
     * Show a banner in [container] if [billing] reports the user is NOT
     * premium. If they ARE premium, the container is cleared/hidden instead.
     * [billing] may be null; the user is then treated as free unless the
     * tester unlock is on.
     */
    fun showIfNeeded(
        activity: AppCompatActivity,
        container: ViewGroup,
        billing: BillingManager?
    ) {
        try {
            // A null billing counts as not premium, so only the tester unlock can suppress the ad
            // then.
            val premium = (billing?.isPremium == true) || SettingsPrefs.testerUnlock(activity)
            if (premium) {
                // Views are removed as well as hidden, so a user who turns premium keeps no live
                // AdView in the layout.
                container.removeAllViews()
                container.visibility = View.GONE
                return
            }

            initAds(activity)

            // At most one AdView is added. Later calls reload the existing child instead of
            // stacking a second banner. If child 0 is not an AdView, nothing loads but the
            // container is still made visible.
            if (container.childCount == 0) {
                val adView = AdView(activity)
                adView.adUnitId = BANNER_AD_UNIT_ID
                adView.setAdSize(AdSize.BANNER)
                container.addView(adView)
                adView.loadAd(AdRequest.Builder().build())
            } else {
                (container.getChildAt(0) as? AdView)?.loadAd(AdRequest.Builder().build())
            }
            container.visibility = View.VISIBLE
        } catch (t: Throwable) {
            Log.w(TAG, "banner failed", t)
            try {
                // This has its own try because the container may be the thing that failed.
                container.visibility = View.GONE
            } catch (_: Throwable) {
                // ignore
            }
        }
    }

    private fun initAds(activity: AppCompatActivity) {
        if (adsInitialized) return
        try {
            // Pre-initialize WorkManager before the ads SDK starts.
            initWorkManagerBestEffort(activity)
            MobileAds.initialize(activity) { /* no-op */ }
            adsInitialized = true
        } catch (t: Throwable) {
            // Never let ad SDK init crash the app; banner simply won't show.
            Log.w(TAG, "MobileAds init failed", t)
        }
    }

    /** Best-effort: pre-initialize WorkManager with a default
     *  Configuration, looked up by reflection. */
    private fun initWorkManagerBestEffort(activity: AppCompatActivity) {
        try {
            val wmClass = Class.forName("androidx.work.WorkManager")
            val cfgClass = Class.forName("androidx.work.Configuration")
            val builderClass = Class.forName("androidx.work.Configuration\$Builder")
            val builder = builderClass.getDeclaredConstructor().newInstance()
            val cfg = builderClass.getMethod("build").invoke(builder)
            val init = wmClass.getMethod(
                "initialize",
                android.content.Context::class.java,
                cfgClass
            )
            // initialize is static, so the receiver is null. The application context keeps the
            // activity from being held.
            init.invoke(null, activity.applicationContext, cfg)
        } catch (_: Throwable) {
            // WorkManager isn't on the classpath, or the API surface
            // changed. AdMob still initializes; just without our pre-init.
        }
    }
}
