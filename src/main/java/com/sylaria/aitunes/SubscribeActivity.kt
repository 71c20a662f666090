package com.sylaria.aitunes

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity

/**
 * Subscribe page, reachable from the bottom tab bar or as a locked screen
 * (when started with [EXTRA_LOCKED]).
 *
 * The subscription itself is bought through [BillingManager]; this page
 * reflects the current tier:
 *   - no subscription -> buy buttons for the products that can be
 *     purchased (after a lapsed trial, the trial-ended line is shown on top),
 *     or a "coming soon" note when none can be
 *   - Premium         -> active status, plus the Premium+ upgrade if it
 *     can be purchased
 *   - Premium+        -> active status only
 * An active subscription reached from the locked screen unlocks and returns
 * to the app immediately.
 */
class SubscribeActivity : AppCompatActivity() {

    companion object {
        const val EXTRA_LOCKED = "locked"
    }

    private lateinit var statusTitle: TextView
    private lateinit var statusMessage: TextView
    private lateinit var subscribeStandard: Button
    private lateinit var subscribePlus: Button
    private lateinit var comingSoon: TextView
    /** True when opened from the locked (trial-ended) screen. */
    private var locked = false

    // Any billing failure is treated as "no billing".
    private fun getBilling(): BillingManager? = try {
        BillingHolder.get(this)
    } catch (e: Throwable) {
        // Callers only use safe calls, so a null here turns off buying and status updates instead
        // of crashing.
        Log.w("AITunes", "billing unavailable"); null
    }

    // 1 = Premium, 2 = Premium+, anything else = not subscribed.
    private fun tier(): Int = try {
        // Any failure reading the tier falls through to the not-subscribed view with its buy
        // buttons.
        TrialGate.tier(this, getBilling())
    } catch (e: Throwable) {
        0
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_subscribe)

        statusTitle = findViewById(R.id.statusTitle)
        statusMessage = findViewById(R.id.statusMessage)
        subscribeStandard = findViewById(R.id.subscribeNow)
        subscribePlus = findViewById(R.id.subscribePlus)
        comingSoon = findViewById(R.id.comingSoon)

        // These product ids must match the ones checked by canPurchase in refresh(). With no
        // billing, a tap does nothing.
        subscribeStandard.setOnClickListener { getBilling()?.launchPurchase(this, "aitunes_premium_monthly") }
        subscribePlus.setOnClickListener { getBilling()?.launchPurchase(this, "aitunes_premium_plus_monthly") }

        // Re-render whenever the billing status changes.
        getBilling()?.onStatusChanged = { runOnUiThread { refresh() } }
        refresh()

        // This is read after the first refresh(), so that pass runs as unlocked: no trial-ended
        // line and no unlock. onResume always follows onCreate and refreshes again with this
        // value.
        locked = intent != null && intent.getBooleanExtra(EXTRA_LOCKED, false)
        if (locked) {
            // No way forward but a purchase: hide the tab bar.
            findViewById<View>(R.id.bottomNav)?.visibility = View.GONE
        } else {
            TabBar.attach(this, TabBar.TAB_PREMIUM)
        }
    }

    // Locked: back doesn't leave the page, it only shows a toast.
    @Suppress("DEPRECATION")
    override fun onBackPressed() {
        if (locked) {
            // The activity stays open, because back never finishes it while locked.
            Toast.makeText(this, getString(R.string.locked_back_toast), Toast.LENGTH_SHORT).show()
        } else {
            super.onBackPressed()
        }
    }

    override fun onResume() {
        super.onResume()
        refresh()
    }

    private fun refresh() {
        // Only the not-subscribed branch uses this. The subscribed branches unlock instead.
        val lockBanner = if (locked) getString(R.string.trial_ended) + "\n\n" else ""
        when (tier()) {
            2 -> {
                // Premium+: upgraded status only, never a downgrade.
                statusTitle.text = getString(R.string.premium_plus_active_title)
                statusMessage.text = getString(R.string.premium_plus_active_message)
                subscribeStandard.visibility = View.GONE
                subscribePlus.visibility = View.GONE
                comingSoon.visibility = View.GONE
                unlockIfLocked()
            }
            1 -> {
                // Premium: offer the upgrade if it can be purchased;
                // otherwise just the active status.
                statusTitle.text = getString(R.string.premium_active_title)
                statusMessage.text = getString(R.string.premium_active_message) +
                        "\n\n" + getString(R.string.upgrade_to_plus)
                subscribeStandard.visibility = View.GONE
                // The == true check turns a missing BillingManager into false, which hides the
                // button.
                val plusReady = getBilling()?.canPurchase("aitunes_premium_plus_monthly") == true
                subscribePlus.visibility = if (plusReady) View.VISIBLE else View.GONE
                if (plusReady) subscribePlus.text = getString(R.string.subscribe_button_plus)
                comingSoon.visibility = View.GONE
                unlockIfLocked()
            }
            else -> {
                statusTitle.text = getString(R.string.subscribe_title)
                statusMessage.text = lockBanner + getString(R.string.subscribe_message)
                // Show only the buy buttons that can be purchased.
                val standardReady = getBilling()?.canPurchase("aitunes_premium_monthly") == true
                val plusReady = getBilling()?.canPurchase("aitunes_premium_plus_monthly") == true
                subscribeStandard.visibility = if (standardReady) View.VISIBLE else View.GONE
                subscribePlus.visibility = if (plusReady) View.VISIBLE else View.GONE
                if (standardReady) subscribeStandard.text = getString(R.string.subscribe_button_standard)
                if (plusReady) subscribePlus.text = getString(R.string.subscribe_button_plus)
                // When neither product can be purchased, the page shows only the coming-soon note
                // and no buy button.
                comingSoon.visibility = if (standardReady || plusReady) View.GONE else View.VISIBLE
                if (comingSoon.visibility == View.VISIBLE) comingSoon.text = getString(R.string.coming_soon)
            }
        }
    }

    // Active subscription from the locked screen: unlock and return to the
    // app immediately.
    private fun unlockIfLocked() {
        if (!locked) return
        // Cleared before navigating, so a later refresh (status callback or onResume) cannot start
        // MainActivity a second time, and back works normally again.
        locked = false
        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }
}
