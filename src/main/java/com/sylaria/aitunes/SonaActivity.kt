/*
 * Runs a chat screen where each question, typed or tapped from a suggestion chip, is added to a
 * message list along with the reply from SonaBrain.answer, and both appear in a RecyclerView.
 * onCreate wraps all setup in a catch-all that shows a plain error TextView if anything throws.
 * The messages list is shared with ChatAdapter, and addMessage is the only place it grows; it
 * notifies the adapter and scrolls to the newest item. When TrialGate.guard returns true, setup
 * stops before any view or listener is built.
 */
package com.sylaria.aitunes

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Sona in a chat page: a RecyclerView conversation built from the offline
 * [SonaBrain] — no network, no AI.
 */
class SonaActivity : AppCompatActivity() {

    /**
     * Assigned in onCreateInternal; addMessage uses it, so reading it before setup throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var adapter: ChatAdapter
    /**
     * The same list instance is handed to ChatAdapter, which reads it directly, so every add must
     * be followed by a notify call.
     */
    private val messages = mutableListOf<Message>()

    /**
     * Any throw from BillingHolder.get is logged and turned into null, so the trial gate receives
     * null instead of the activity failing.
     */
    private fun getBilling(): BillingManager? = try { BillingHolder.get(this) } catch (t: Throwable) { Log.w(TAG, "billing unavailable"); null }

    override fun onCreate(savedInstanceState: Bundle?) {
        try {
            // super.onCreate sits inside the try so that a failure there also reaches the error
            // view.
            super.onCreate(savedInstanceState)
            onCreateInternal()
        } catch (t: Throwable) {
            Log.e(TAG, "onCreate failed", t)
            // A nested try, because building the error view can itself fail.
            try {
                val msg = TextView(this).apply {
                    text = "Sona couldn't start.\n\n${t.javaClass.name}: ${t.message}"
                    textSize = 16f
                    setPadding(48, 48, 48, 48)
                }
                setContentView(msg)
            } catch (_: Throwable) {
                // Last-ditch: don't crash the whole app.
            }
        }
    }

    private fun onCreateInternal() {
        // Returning here leaves adapter uninitialised, but no listener that could reach addMessage
        // has been registered yet.
        if (TrialGate.guard(this, getBilling())) return
        setContentView(R.layout.activity_sona)
        findViewById<ImageButton>(R.id.sonaBack).setOnClickListener { finish() }

        val list = findViewById<RecyclerView>(R.id.sonaMessages)
        adapter = ChatAdapter(messages)
        // stackFromEnd keeps a short conversation at the bottom, next to the input field.
        list.layoutManager = LinearLayoutManager(this).apply { stackFromEnd = true }
        list.adapter = adapter

        val chips = findViewById<LinearLayout>(R.id.sonaChips)
        val suggestions = listOf(
            getString(R.string.sona_q_plans),
            getString(R.string.sona_q_downloads),
            getString(R.string.sona_q_trial),
            getString(R.string.sona_q_ads),
            getString(R.string.sona_q_find),
        )
        for (q in suggestions) {
            val chip = Button(this, null, android.R.attr.buttonStyleSmall).apply {
                text = q
                isAllCaps = false
                setOnClickListener { ask(q) }
            }
            val lp = LinearLayout.LayoutParams(WRAP, WRAP)
            // Converts 4dp to pixels; at density 2.0 each side gets an 8px margin.
            val m = (4 * resources.displayMetrics.density).toInt()
            lp.setMargins(m, m, m, m)
            chips.addView(chip, lp)
        }

        val input = findViewById<EditText>(R.id.sonaInput)
        val send = findViewById<Button>(R.id.sonaSend)
        // Shared by the send button and the keyboard's send action; blank input is ignored, and
        // the field is cleared before the question is asked.
        fun submit() {
            val q = input.text.toString()
            if (q.isNotBlank()) { input.setText(""); ask(q) }
        }
        send.setOnClickListener { submit() }
        // Returns true only for IME_ACTION_SEND to consume the event; other actions fall through
        // to default handling.
        input.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == android.view.inputmethod.EditorInfo.IME_ACTION_SEND) { submit(); true } else false
        }

        // Seeds the conversation, so the greeting is always item 0.
        addMessage(SonaBrain.greeting(), fromUser = false)
    }

    /**
     * The question is appended before its answer, so each reply sits directly below the question
     * it answers.
     */
    private fun ask(question: String) {
        addMessage(question, fromUser = true)
        addMessage(SonaBrain.answer(question), fromUser = false)
    }

    private fun addMessage(text: String, fromUser: Boolean) {
        messages.add(Message(text, fromUser))
        // The new item's index is size - 1; after the greeting, size is 1, so index 0 is notified.
        adapter.notifyItemInserted(messages.size - 1)
        try {
            // Any throw while scrolling is ignored, so the message stays in the list even if the
            // scroll fails.
            findViewById<RecyclerView>(R.id.sonaMessages).scrollToPosition(messages.size - 1)
        } catch (t: Throwable) {
        }
    }

    private data class Message(val text: String, val fromUser: Boolean)

    private inner class ChatAdapter(private val items: List<Message>) :
        RecyclerView.Adapter<ChatAdapter.ChatHolder>() {

        /**
         * Type 1 marks user messages and 0 marks bot messages; onCreateViewHolder uses this to
         * choose the layout.
         */
        override fun getItemViewType(position: Int) = if (items[position].fromUser) 1 else 0

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ChatHolder {
            val layout = if (viewType == 1) R.layout.item_chat_user else R.layout.item_chat_bot
            val view = LayoutInflater.from(parent.context).inflate(layout, parent, false)
            return ChatHolder(view)
        }

        override fun onBindViewHolder(holder: ChatHolder, position: Int) {
            holder.text.text = items[position].text
        }

        override fun getItemCount() = items.size

        inner class ChatHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            /**
             * Both item layouts must contain a chatText view, or findViewById returns null for
             * this non-null property.
             */
            val text: TextView = itemView.findViewById(R.id.chatText)
        }
    }

    private companion object {
        /**
         * Used for both the width and the height of every suggestion chip.
         */
        const val WRAP = ViewGroup.LayoutParams.WRAP_CONTENT
        private const val TAG = "SonaActivity"
    }
}
