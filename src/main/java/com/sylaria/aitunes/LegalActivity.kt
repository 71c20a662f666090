/*
 * Shows one legal document as a title and body text, taking both from string resources. The terms
 * strings are used only when the intent's doc extra equals DOC_TERMS; any other value, including a
 * missing extra or intent, shows the privacy strings. Any failure during setup is logged and the
 * activity closes.
 */
package com.sylaria.aitunes

import android.os.Bundle
import android.util.Log
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

/** Shows the terms or the privacy text, chosen by EXTRA_DOC */
class LegalActivity : AppCompatActivity() {
    companion object {
        const val EXTRA_DOC = "doc"
        const val DOC_TERMS = "terms"
        /**
         * Never compared directly, since privacy is the fallback branch.
         */
        const val DOC_PRIVACY = "privacy"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        try {
            super.onCreate(savedInstanceState)
            setContentView(R.layout.activity_legal)
            val title = findViewById<TextView>(R.id.legalTitle)
            val body = findViewById<TextView>(R.id.legalBody)

            when (intent?.getStringExtra(EXTRA_DOC)) {
                DOC_TERMS -> {
                    title.text = getString(R.string.terms_title)
                    body.text = getString(R.string.terms_text)
                }
                else -> {
                    title.text = getString(R.string.privacy_title)
                    body.text = getString(R.string.privacy_text)
                }
            }
        } catch (t: Throwable) {
            // A document page must never crash the app
            Log.e("LegalActivity", "onCreate failed", t)
            // Closes the activity after a failure instead of leaving a half-built screen.
            finish()
        }
    }
}
