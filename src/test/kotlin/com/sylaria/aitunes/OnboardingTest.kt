/*
 * On a fresh app the launcher intent should open the onboarding tour. Two Next taps reach its last
 * page, whose button reads "Get Started", and a third tap starts MainActivity and finishes the
 * tour. A second launch then opens MainActivity directly, so the tour is shown only once.
 */
package com.sylaria.aitunes

import android.widget.Button
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OnboardingTest {
    @Test
    fun tourShowsOnceAndFinishesOnHome() {
        val tour = Host.launch(Host.launcherIntent())
        assertTrue(tour is OnboardingActivity)
        val next = tour.findViewById<Button>(R.id.nextButton)
        next.performClick()
        next.performClick()
        assertEquals("Get Started", next.text.toString())
        next.performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(Host.app).nextStartedActivity.component?.className)
        assertTrue(tour.isFinishing)

        assertTrue(Host.launch(Host.launcherIntent()) is MainActivity)
    }
}
