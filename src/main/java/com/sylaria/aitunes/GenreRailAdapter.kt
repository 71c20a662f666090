/*
 * Builds each genre tile in code and binds it to one entry of the genre list. onCreateViewHolder
 * stacks three children in a FrameLayout in a fixed order: art image, gradient scrim, then label.
 * RailHolder reads the art and label back by child index, so the two must agree. onBindViewHolder
 * loads art through GenreArt, falls back to the genre color when loading throws or returns null,
 * and wires the tap to the genre key.
 */
package com.sylaria.aitunes

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

// Horizontal genre row: the genres as tappable 130dp tiles over a genre-art image
// (with a flat-color fallback if no art is available), name bottom-aligned.
// Tapping a tile hands its key to `onGenreClick`.
class GenreRailAdapter(
    private val genres: List<GenreInfo.Genre> = GenreInfo.genres,
    private val onGenreClick: (String) -> Unit
) : RecyclerView.Adapter<GenreRailAdapter.RailHolder>() {

    /**
     * Children are read at indexes 0 and 2 because index 1 is the scrim; reordering the addView
     * calls breaks these casts.
     */
    inner class RailHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val frame = itemView as FrameLayout
        val art = frame.getChildAt(0) as ImageView
        val label = frame.getChildAt(2) as TextView
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RailHolder {
        val ctx = parent.context
        // Sizes are dp converted to pixels: at density 2.0 a tile is 260px square with 12px
        // margins.
        val d = ctx.resources.displayMetrics.density
        val tile = (130 * d).toInt()
        val margin = (6 * d).toInt()

        // Root tile (rounded clip via its background, set below; the per-genre
        // fallback color is set on the art in onBind).
        val frame = FrameLayout(ctx).apply {
            layoutParams = ViewGroup.MarginLayoutParams(tile, tile).apply {
                setMargins(margin, margin, margin, margin)
            }
            isClickable = true
            isFocusable = true
            // A failure while resolving the attribute only leaves the tile without press feedback
            // instead of failing view creation.
            try {
                // Pressed/focus feedback from the theme's
                // selectableItemBackground attribute.
                val tv = TypedValue()
                if (ctx.theme.resolveAttribute(android.R.attr.selectableItemBackground, tv, true)) {
                    foreground = ctx.getDrawable(tv.resourceId)
                }
            } catch (t: Throwable) { }
        }

        val art = ImageView(ctx).apply {
            layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT)
            scaleType = ImageView.ScaleType.CENTER_CROP
        }
        // Scrim so the bottom-aligned name reads on bright/atmospheric art.
        val scrim = View(ctx).apply {
            layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT)
            // BOTTOM_TOP fades from about 80% opaque black at the bottom edge to fully transparent
            // at the top.
            background = GradientDrawable(
                GradientDrawable.Orientation.BOTTOM_TOP,
                intArrayOf(0xCC000000.toInt(), 0x00000000))
        }
        val label = TextView(ctx).apply {
            layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT).apply { gravity = Gravity.BOTTOM }
            gravity = Gravity.CENTER
            setTextColor(0xFFFFFFFF.toInt())
            textSize = 15f
            setTypeface(typeface, Typeface.BOLD)
            setPadding(0, 0, 0, (10 * d).toInt())
        }

        frame.addView(art)
        frame.addView(scrim)
        frame.addView(label)
        // The shape has no fill; it only supplies the rounded outline that clipToOutline uses to
        // clip the children.
        frame.background = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = 14f * d
        }
        frame.clipToOutline = true  // round the image with the background corners
        return RailHolder(frame)
    }

    override fun onBindViewHolder(holder: RailHolder, position: Int) {
        val g = genres[position]
        val bmp = runCatching { GenreArt.load(holder.itemView.context, g.key) }.getOrNull()
        if (bmp != null) {
            holder.art.setImageBitmap(bmp)
            // Clears a fallback color that a recycled holder may still carry from an earlier
            // genre.
            holder.art.setBackgroundColor(0)
        } else {
            // Drops any bitmap from a previous binding so the flat genre color shows through.
            holder.art.setImageDrawable(null)
            holder.art.setBackgroundColor(g.color)
        }
        holder.label.text = g.display
        // The listener is replaced on every bind so a recycled tile reports its current genre key.
        holder.itemView.setOnClickListener { onGenreClick(g.key) }
    }

    override fun getItemCount(): Int = genres.size
}
