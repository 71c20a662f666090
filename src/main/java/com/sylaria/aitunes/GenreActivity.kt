/*
 * Shows one genre's name on its colour and lists the cached catalog tracks whose genre matches the
 * key from the intent extra. Row taps go through play, which checks the tier before handing a
 * queue to StationPlayback. Tier 1 and above counts as premium and tier 2 and above as Plus, for
 * downloads, row display and bonus tracks.
 */
package com.sylaria.aitunes

import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/** One genre's page: its name and colour, and the catalog's tracks of that genre. */
class GenreActivity : AppCompatActivity() {

    /**
     * If the billing lookup fails, the page uses no billing manager. If the tier lookup fails, it
     * uses tier 1. Either way the page still opens.
     */
    private fun billing(): BillingManager? = try { BillingHolder.get(this) } catch (t: Throwable) { null }
    private fun tier(): Int = try { TrialGate.tier(this, billing()) } catch (t: Throwable) { 1 }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A true result from the guard ends onCreate before any layout is set.
        if (TrialGate.guard(this, billing())) return
        setContentView(R.layout.activity_genre)
        // A missing extra becomes an empty key, which matches only tracks whose genre is empty.
        val key = intent.getStringExtra(EXTRA_GENRE_KEY).orEmpty()
        findViewById<TextView>(R.id.genreTitle).apply {
            text = GenreInfo.displayName(key)
            setBackgroundColor(GenreInfo.colorOf(key))
        }
        val tracks = TrackRepository.load(this).filter { it.genre == key }
        val list = findViewById<RecyclerView>(R.id.genreTracks)
        // The like handler flips the stored like and rebinds every row so each row's like state
        // stays current.
        val adapter = TrackAdapter(
            onTrackClick = { play(it, tracks) },
            onDownloadClick = { DownloadHelper.download(this, it) },
            isPremium = { tier() >= 1 },
            isLiked = { SettingsPrefs.isLiked(this, it.file) },
            onLikeClick = { t ->
                SettingsPrefs.setLiked(this, t.file, !SettingsPrefs.isLiked(this, t.file))
                list.adapter?.notifyDataSetChanged()
            },
            isPlus = { tier() >= 2 }
        )
        adapter.submit(tracks, premium = tier() >= 1)
        list.layoutManager = LinearLayoutManager(this)
        list.adapter = adapter
    }

    /** As the Library plays: a bonus track below Plus opens Subscribe, bonus tracks stay out of the queue. */
    private fun play(track: Track, queue: List<Track>) {
        if (track.bonus && tier() < 2) {
            startActivity(Intent(this, SubscribeActivity::class.java))
            Toast.makeText(this, getString(R.string.bonus_locked), Toast.LENGTH_SHORT).show()
            return
        }
        // Below Plus, the queue drops bonus tracks. The tapped track is not bonus at this point,
        // because that case returned above.
        StationPlayback.play(this, if (tier() >= 2) queue else queue.filter { !it.bonus }, track)
    }

    companion object {
        const val EXTRA_GENRE_KEY = "genre_key"
    }
}
