/*
 * Shows each mix as a rounded card with a gradient in a RecyclerView, and reports taps through the
 * onMixClick callback. onCreateViewHolder builds each card in code as a FrameLayout holding emoji,
 * title and subtitle TextViews, and MixHolder finds them again by child index. onBindViewHolder
 * fills in the texts, colours the card's gradient from the mix and attaches the click handler for
 * that mix.
 */
package com.sylaria.aitunes

import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

class MixRailAdapter(
    private val mixes: List<Mixes.Mix> = Mixes.all,
    private val onMixClick: (Mixes.Mix) -> Unit
) : RecyclerView.Adapter<MixRailAdapter.MixHolder>() {

    /**
     * Child indexes 0, 1 and 2 follow the addView order in onCreateViewHolder. Reordering those
     * calls would swap the texts or make the casts fail.
     */
    inner class MixHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val frame = itemView as FrameLayout
        val emoji: TextView = frame.getChildAt(0) as TextView
        val title: TextView = frame.getChildAt(1) as TextView
        val subtitle: TextView = frame.getChildAt(2) as TextView
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MixHolder {
        val ctx = parent.context
        val density = ctx.resources.displayMetrics.density

        // Sizes are in dp scaled by screen density. At density 2.0 a card is 340 by 260 pixels,
        // with 12-pixel margins and 24-pixel padding.
        val cardW = (170 * density).toInt()
        val cardH = (130 * density).toInt()
        val margin = (6 * density).toInt()
        val pad = (12 * density).toInt()

        val frame = FrameLayout(ctx).apply {
            layoutParams = ViewGroup.MarginLayoutParams(cardW, cardH).apply {
                setMargins(margin, margin, margin, margin)
            }
            isClickable = true
            isFocusable = true
            // Uses the theme's selectable background as the foreground for touch feedback. If the
            // attribute is missing or loading it throws, the card just has no feedback.
            try {
                val tv = TypedValue()
                if (ctx.theme.resolveAttribute(android.R.attr.selectableItemBackground, tv, true)) {
                    foreground = ctx.getDrawable(tv.resourceId)
                }
            } catch (_: Throwable) {}
        }

        val emoji = TextView(ctx).apply {
            layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                gravity = android.view.Gravity.TOP or android.view.Gravity.START
            }
            setPadding(pad, pad, 0, 0)
            textSize = 30f
        }

        val title = TextView(ctx).apply {
            layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                gravity = android.view.Gravity.BOTTOM or android.view.Gravity.START
            }
            // Title and subtitle both sit at the bottom, and the 34dp bottom padding lifts the
            // title above the single-line subtitle.
            setPadding(pad, 0, 0, (34 * density).toInt())
            setTextColor(Color.WHITE)
            textSize = 17f
            setTypeface(typeface, Typeface.BOLD)
        }

        val subtitle = TextView(ctx).apply {
            layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                gravity = android.view.Gravity.BOTTOM or android.view.Gravity.START
            }
            setPadding(pad, 0, pad, pad)
            setTextColor(Color.parseColor("#E0E0E0"))
            textSize = 12f
            maxLines = 1
        }

        frame.addView(emoji)
        frame.addView(title)
        frame.addView(subtitle)

        // Each card gets its own GradientDrawable with only the shape set, and its colours arrive
        // in onBindViewHolder. clipToOutline clips the children to this rounded shape.
        frame.background = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = 14f * density
        }
        frame.clipToOutline = true

        return MixHolder(frame)
    }

    override fun onBindViewHolder(holder: MixHolder, position: Int) {
        val mix = mixes[position]
        try {
            val gd = holder.itemView.background as? GradientDrawable
            gd?.let {
                it.orientation = GradientDrawable.Orientation.TL_BR
                it.colors = intArrayOf(mix.color, mix.colorDark)
            }
        } catch (_: Throwable) {}

        holder.emoji.text = mix.emoji
        holder.title.text = mix.title
        holder.subtitle.text = mix.subtitle

        // Rebinding replaces the listener, so a recycled card reports the mix it now shows.
        holder.itemView.setOnClickListener { onMixClick(mix) }
    }

    override fun getItemCount(): Int = mixes.size
}
