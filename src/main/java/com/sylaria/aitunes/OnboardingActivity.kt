/*
 * Runs a three-page first-run tour, then records completion and opens MainActivity. onCreate
 * builds the views through onCreateInternal, whose nested showPage keeps the page field, the
 * visible page, the dot row, Skip's visibility and Next's label in step. Skip and the last Next
 * both go through finishOnboarding, which saves the done flag in OnboardingPrefs, starts
 * MainActivity and finishes. A failure during setup also routes there.
 */
package com.sylaria.aitunes

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

/**
 * Small first-run tour (a few pages). Shown once; later launches skip
 * straight to MainActivity. Every callback is wrapped: a broken/missing
 * onboarding must never prevent the player from opening.
 */
class OnboardingActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        try {
            super.onCreate(savedInstanceState)
            onCreateInternal()
        } catch (t: Throwable) {
            // Fail open: take the user to the app, never to a dead end.
            Log.e("OnboardingActivity", "onCreate failed", t)
            // safeFinish goes through finishOnboarding, so a setup failure also saves the done
            // flag before MainActivity opens.
            safeFinish()
        }
    }

    /**
     * Must equal the size of the pages list in onCreateInternal, because showPage clamps indexes
     * and buildDots draws dots from this value.
     */
    private val pageCount = 3
    private var page = 0

    private fun onCreateInternal() {
        setContentView(R.layout.activity_onboarding)

        val pages = listOf<LinearLayout>(
            findViewById(R.id.obPage1),
            findViewById(R.id.obPage2),
            findViewById(R.id.obPage3),
        )
        val dots = findViewById<TextView>(R.id.obDots)
        val skip = findViewById<Button>(R.id.skipButton)
        val next = findViewById<Button>(R.id.nextButton)

        fun showPage(index: Int) {
            // Clamps the index, so showPage(3) leaves page at 2.
            page = index.coerceIn(0, pageCount - 1)
            pages.forEachIndexed { i, p -> p.visibility = if (i == page) View.VISIBLE else View.GONE }
            dots.text = buildDots()
            // On the last page Skip is hidden and Next reads "Get Started", and the next click on
            // it finishes onboarding.
            skip.visibility = if (page == pageCount - 1) View.GONE else View.VISIBLE
            next.text = if (page == pageCount - 1) "Get Started" else "Next"
        }

        skip.setOnClickListener { finishOnboarding() }
        next.setOnClickListener {
            if (page == pageCount - 1) finishOnboarding()
            else showPage(page + 1)
        }

        showPage(0)
    }

    /**
     * With page = 1 this yields "○ ● ○".
     */
    private fun buildDots(): String =
        (0 until pageCount).joinToString(" ") { if (it == page) "●" else "○" }

    private fun finishOnboarding() {
        try {
            OnboardingPrefs.setDone(this)
            // MainActivity starts even if the flag write failed, because setDone catches its own
            // errors.
            startActivity(Intent(this, MainActivity::class.java))
        } catch (t: Throwable) {
            Log.e("OnboardingActivity", "finish failed", t)
        } finally {
            // Runs in finally, so the activity closes even when startActivity throws.
            try { finish() } catch (_: Throwable) {}
        }
    }

    private fun safeFinish() {
        finishOnboarding()
    }

    /** Persists whether onboarding was completed; all paths fail open. */
    object OnboardingPrefs {
        private const val FILE = "ai_tunes_onboarding"
        private const val KEY_DONE = "onboarding_done"

        fun isDone(context: Context): Boolean =
            try {
                context.getSharedPreferences(FILE, Context.MODE_PRIVATE)
                    .getBoolean(KEY_DONE, false)
            } catch (t: Throwable) {
                // A broken prefs store must not trap anyone in onboarding.
                Log.w("OnboardingPrefs", "read failed; treating as done")
                // A read failure counts as completed.
                true
            }

        fun setDone(context: Context) =
            try {
                // apply() queues the write in the background and returns before it reaches disk.
                context.getSharedPreferences(FILE, Context.MODE_PRIVATE)
                    .edit().putBoolean(KEY_DONE, true).apply()
            } catch (t: Throwable) {
                Log.w("OnboardingPrefs", "write failed")
            }
    }
}
