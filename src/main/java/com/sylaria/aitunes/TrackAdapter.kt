/*
 * Binds a list of Track rows into item_track views for a RecyclerView and hands taps on the row,
 * like button and download button back through the constructor callbacks. submit replaces the
 * whole list and redraws every row. onBindViewHolder then calls isPlus and isLiked for each bind,
 * so those lambdas decide lock, download and heart state at bind time rather than when the data is
 * submitted.
 */
package com.sylaria.aitunes

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

/**
 * Reusable track list row. Supports optional per-row like/download buttons
 * and a dark-background mode.
 */
class TrackAdapter(
    private val onTrackClick: (Track) -> Unit,
    private val onDownloadClick: (Track) -> Unit,
    private val isPremium: () -> Boolean,
    private val showDownloadButton: Boolean = false,
    private val isLiked: (Track) -> Boolean = { false },
    private val onLikeClick: (Track) -> Unit = {},
    private val isPlus: () -> Boolean = isPremium,
    private val dark: Boolean = false
) : RecyclerView.Adapter<TrackAdapter.ViewHolder>() {

    // Replaced as a whole by submit; it stays empty until the first call, so getItemCount returns
    // 0 before then.
    private var tracks: List<Track> = emptyList()

    fun submit(tracks: List<Track>, premium: Boolean) {
        this.tracks = tracks
        // No diff is computed, so every visible row is rebound even when the new list has the same
        // contents.
        notifyDataSetChanged()
    }

    // Each child is looked up once per inflated row so that binding reuses the references;
    // item_track has to contain all eight ids because each field is a non-null type.
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val trackArt: ImageView = itemView.findViewById(R.id.trackArt)
        val trackTitle: TextView = itemView.findViewById(R.id.trackTitle)
        val trackArtist: TextView = itemView.findViewById(R.id.trackArtist)
        val trackDuration: TextView = itemView.findViewById(R.id.trackDuration)
        val bonusBadge: TextView = itemView.findViewById(R.id.bonusBadge)
        val lockIcon: ImageView = itemView.findViewById(R.id.lockIcon)
        val likeButton: ImageButton = itemView.findViewById(R.id.likeButton)
        val downloadButton: ImageButton = itemView.findViewById(R.id.downloadButton)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_track, parent, false)
        return ViewHolder(v)
    }

    override fun getItemCount() = tracks.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val track = tracks[position]
        // Read once per bind so that the lock state and the download alpha agree; when no isPlus
        // is given, it is the isPremium lambda.
        val plus = isPlus()
        // Example: a bonus track with plus false is locked, so the lock shows and the download
        // button is hidden; with plus true it shows only the bonus badge.
        val locked = track.bonus && !plus

        holder.trackTitle.text = track.title
        holder.trackArtist.text = track.artist
        holder.trackDuration.text = track.durationLabel
        ArtLoader.load(holder.trackArt, track.artUrl, R.mipmap.ic_launcher)

        // Only sets white tints; when dark is false, the layout's own colors are left as they are.
        if (dark) {
            holder.trackTitle.setTextColor(Color.WHITE)
            holder.trackArtist.setTextColor(Color.WHITE)
            holder.trackDuration.setTextColor(Color.WHITE)
            holder.lockIcon.setColorFilter(Color.WHITE)
            holder.likeButton.setColorFilter(Color.WHITE)
            holder.downloadButton.setColorFilter(Color.WHITE)
        }

        holder.bonusBadge.visibility = if (track.bonus) View.VISIBLE else View.GONE
        holder.lockIcon.visibility = if (locked) View.VISIBLE else View.GONE
        // Hidden when the adapter has no download buttons or the row is a locked bonus track.
        holder.downloadButton.visibility =
            if (showDownloadButton && !locked) View.VISIBLE else View.GONE
        // Users without plus see a faded download button that still calls onDownloadClick when
        // tapped.
        holder.downloadButton.alpha = if (plus) 1f else 0.35f

        holder.likeButton.setImageResource(
            if (isLiked(track)) R.drawable.ic_heart_filled else R.drawable.ic_heart_outline
        )
        // Listeners are set on every bind so that a recycled holder calls back with the track now
        // in its row, not the one it showed before.
        holder.likeButton.setOnClickListener { onLikeClick(track) }

        holder.itemView.setOnClickListener { onTrackClick(track) }
        holder.downloadButton.setOnClickListener { onDownloadClick(track) }
    }
}
