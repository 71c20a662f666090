/*
 * Builds square cover cards entirely in code, without a layout file, and binds Track data to them
 * for a RecyclerView. onCreateViewHolder assembles a vertical LinearLayout that holds a
 * FrameLayout (art plus lock badge), a title and an artist line. CardHolder then finds those views
 * by child index, so the two must keep the same order. At bind time the art comes from ArtLoader
 * when the track has an art URL, and otherwise from GenreArt or a genre color fill. The lock badge
 * shows for bonus tracks when isPlus is false, and submit swaps the list and redraws all cards.
 */
package com.sylaria.aitunes

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

/**
 * Square cover cards. A track shows the genre cover by default, the album
 * cover art when it has an art URL, and a PLUS lock badge on locked bonus
 * tracks. Tapping a card plays its track.
 */
class TrackCardAdapter(
    private val onTrackClick: (Track) -> Unit,
    private val isPlus: () -> Boolean
) : RecyclerView.Adapter<TrackCardAdapter.CardHolder>() {

    private var tracks: List<Track> = emptyList()

    fun submit(tracks: List<Track>) {
        this.tracks = tracks
        notifyDataSetChanged()
    }

    /**
     * Child positions are: column 0 is the frame (art at 0, lock at 1), column 1 is the title and
     * column 2 is the artist. Reordering the addView calls in onCreateViewHolder makes these casts
     * throw ClassCastException.
     */
    inner class CardHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val column = itemView as LinearLayout
        private val frame = column.getChildAt(0) as ViewGroup
        val art = frame.getChildAt(0) as ImageView
        val lock = frame.getChildAt(1) as TextView
        val title = column.getChildAt(1) as TextView
        val artist = column.getChildAt(2) as TextView
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CardHolder {
        val ctx = parent.context
        // Converts dp to pixels; at a density of 2.0 the cover is 300 px square and the padding is
        // 12 px.
        val dp = ctx.resources.displayMetrics.density
        val sizePx = (150 * dp).toInt()
        val padPx = (6 * dp).toInt()

        // Square cover, with an optional PLUS lock badge in the top-right corner.
        val frame = FrameLayout(ctx).apply {
            layoutParams = LinearLayout.LayoutParams(sizePx, sizePx)
        }
        val art = ImageView(ctx).apply {
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT
            )
            scaleType = ImageView.ScaleType.CENTER_CROP
            // This rounded background, together with clipToOutline, clips the cropped image to 14
            // dp corners. When a track has no genre bitmap, binding fills this same drawable with
            // the genre color.
            background = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                cornerRadius = 14f * dp
            }
            clipToOutline = true
        }
        val lock = TextView(ctx).apply {
            text = "\uD83D\uDD12 PLUS" // 🔒 PLUS
            setTextColor(Color.WHITE)
            textSize = 10f
            setTypeface(typeface, Typeface.BOLD)
            setPadding((6 * dp).toInt(), (4 * dp).toInt(), (6 * dp).toInt(), (4 * dp).toInt())
            background = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                // 0xCC000000 is a Long literal above Int.MAX_VALUE, so toInt wraps it to the ARGB
                // int with alpha 0xCC over black.
                setColor(0xCC000000.toInt())
                cornerRadius = 8f * dp
            }
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                gravity = Gravity.END or Gravity.TOP
                setMargins(padPx, padPx, padPx, padPx)
            }
            // Hidden until onBindViewHolder finds the track locked.
            visibility = View.GONE
        }
        frame.addView(art)
        frame.addView(lock)

        val title = TextView(ctx).apply {
            // The width is fixed to the cover size so that long titles wrap to two lines and
            // ellipsize inside the card instead of widening it.
            layoutParams = LinearLayout.LayoutParams(sizePx, LinearLayout.LayoutParams.WRAP_CONTENT)
            setTextColor(Color.WHITE)
            textSize = 13f
            maxLines = 2
            ellipsize = android.text.TextUtils.TruncateAt.END
            gravity = Gravity.CENTER
            setPadding(0, padPx, 0, 0)
        }
        val artist = TextView(ctx).apply {
            layoutParams = LinearLayout.LayoutParams(sizePx, LinearLayout.LayoutParams.WRAP_CONTENT)
            setTextColor(Color.parseColor("#c9c9d4"))
            textSize = 11f
            maxLines = 1
            ellipsize = android.text.TextUtils.TruncateAt.END
            gravity = Gravity.CENTER
        }

        val column = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            // MarginLayoutParams keeps the margins when the RecyclerView converts these into its
            // own layout params.
            layoutParams = ViewGroup.MarginLayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { setMargins(padPx, padPx, padPx, padPx) }
            isClickable = true
            isFocusable = true
            addView(frame)
            addView(title)
            addView(artist)
            // A subtle tap ripple, when the theme provides one.
            try {
                // Any failure while resolving the attribute leaves the card without a ripple
                // instead of failing row creation.
                val tv = TypedValue()
                if (ctx.theme.resolveAttribute(android.R.attr.selectableItemBackground, tv, true)) {
                    foreground = ctx.getDrawable(tv.resourceId)
                }
            } catch (_: Throwable) {}
        }

        return CardHolder(column)
    }

    override fun getItemCount() = tracks.size

    override fun onBindViewHolder(holder: CardHolder, position: Int) {
        val track = tracks[position]
        // If isPlus throws, the user counts as not plus, so bonus cards show the lock badge.
        val plus = try { isPlus() } catch (_: Throwable) { false }

        // Blank covers both an empty URL and one made only of whitespace.
        if (track.artUrl.isBlank()) {
            // No album cover — the genre cover art is the default.
            val ctx = holder.itemView.context
            val bmp = GenreArt.load(ctx, track.genre)
            if (bmp != null) {
                // The background color is reset to transparent because the holder may be recycled
                // from a card that had a genre color fill.
                holder.art.setImageBitmap(bmp)
                (holder.art.background as? GradientDrawable)?.setColor(Color.TRANSPARENT)
            } else {
                // The image is cleared so that a recycled cover does not linger, and the rounded
                // background shows the genre's color instead.
                holder.art.setImageDrawable(null)
                (holder.art.background as? GradientDrawable)?.setColor(GenreInfo.colorOf(track.genre))
            }
        } else {
            // Album cover available — load the real artwork.
            ArtLoader.load(holder.art, track.artUrl, R.mipmap.ic_launcher)
        }
        holder.title.text = track.title
        holder.artist.text = track.artist
        // Example: bonus true with plus false shows the badge. It is set on every bind so that
        // recycled cards drop a stale badge.
        holder.lock.visibility = if (track.bonus && !plus) View.VISIBLE else View.GONE
        // Set on each bind so that the tap plays the track now shown in this recycled card.
        holder.itemView.setOnClickListener { onTrackClick(track) }
    }
}
