/*
 * Opens Sona from the More screen and reads every visible text in the message list. A typed
 * question appends the user's line and Sona's answer after the opening greeting. A suggestion chip
 * appends its own question and answer. Blank input adds nothing.
 */
package com.sylaria.aitunes

import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SonaTest {
    @Test
    fun questionsAndChipsGetAnswersAndBlankInputSendsNothing() {
        Host.home()
        val more = Host.launch(Intent(Host.app, MoreActivity::class.java))
        more.findViewById<View>(R.id.sonaRow).performClick()
        val sona = Host.launch(shadowOf(Host.app).nextStartedActivity)
        val messages = sona.findViewById<RecyclerView>(R.id.sonaMessages)
        val input = sona.findViewById<EditText>(R.id.sonaInput)
        fun said() = Host.visibleTexts(messages)

        input.setText("How many skips do I get?")
        sona.findViewById<View>(R.id.sonaSend).performClick(); Host.idle()
        // Sona's reply to the full question equals its answer for the bare keyword "skip", so a
        // question is matched by keyword.
        assertEquals(listOf(SonaBrain.greeting(), "How many skips do I get?", SonaBrain.answer("skip")), said())

        // The first chip posts the plans question as the user's message, followed by the plans
        // answer.
        sona.findViewById<LinearLayout>(R.id.sonaChips).getChildAt(0).performClick(); Host.idle()
        assertEquals(listOf(Host.app.getString(R.string.sona_q_plans), SonaBrain.answer("plans")), said().takeLast(2))

        input.setText("   ")
        sona.findViewById<View>(R.id.sonaSend).performClick(); Host.idle()
        // Five items: the greeting, plus two for the typed question, plus two for the chip; the
        // blank send added none.
        assertEquals(5, messages.adapter!!.itemCount)
    }
}
