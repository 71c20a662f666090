/*
 * Backdates the first-launch time to move through the trial and checks which screen the launcher
 * intent opens. Six days in gives home, and eight days gives a locked Subscribe screen that cannot
 * be left with back. It then reveals and enables the tester unlock from More, after which even a
 * 30-day-old install opens home.
 */
package com.sylaria.aitunes

import android.view.View
import android.widget.Switch
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class TrialGateTest {
    /**
     * Sets first_launch_time to daysAgo whole days before now. Six days is inside the 7-day trial
     * checked in RulesTest, and eight is past it.
     */
    private fun startTrial(daysAgo: Long) {
        Host.app.getSharedPreferences("ai_tunes_settings", 0).edit()
            .putLong("first_launch_time", System.currentTimeMillis() - daysAgo * 24 * 60 * 60 * 1000).apply()
    }

    @Test
    fun trialOpensHomeThenLocksToSubscribeUntilTesterUnlock() {
        // Onboarding is skipped so the launcher's choice depends only on the trial.
        Host.pastOnboarding()
        startTrial(daysAgo = 6)
        assertTrue(Host.launch(Host.launcherIntent()) is MainActivity)

        startTrial(daysAgo = 8)
        val subscribe = Host.launch(Host.launcherIntent())
        assertTrue(subscribe is SubscribeActivity)
        // Back on the locked screen does not finish it and shows a toast instead. The screen shows
        // "coming soon" and hides the subscribe button.
        @Suppress("DEPRECATION") subscribe.onBackPressed()
        assertFalse(subscribe.isFinishing)
        assertEquals(Host.app.getString(R.string.locked_back_toast), ShadowToast.getTextOfLatestToast())
        assertEquals(View.VISIBLE, subscribe.findViewById<View>(R.id.comingSoon).visibility)
        assertEquals(View.GONE, subscribe.findViewById<View>(R.id.subscribeNow).visibility)

        // More is gated as well; the tester unlock is reached inside the trial.
        startTrial(daysAgo = 1)
        val more = Robolectric.buildActivity(MoreActivity::class.java).setup().get()
        val tester = more.findViewById<Switch>(R.id.testerUnlockSwitch)
        // Four taps on the version text keep the tester switch hidden; the fifth reveals it, and
        // clicking the switch gives tier 2.
        repeat(4) { more.findViewById<TextView>(R.id.versionText).performClick() }
        assertEquals(View.GONE, tester.visibility)
        more.findViewById<TextView>(R.id.versionText).performClick()
        assertEquals(View.VISIBLE, tester.visibility)
        tester.performClick()
        assertEquals(2, TrialGate.tier(Host.app, null))

        startTrial(daysAgo = 30)
        assertTrue(Host.launch(Host.launcherIntent()) is MainActivity)
    }
}
