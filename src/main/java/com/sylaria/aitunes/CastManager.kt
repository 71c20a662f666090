package com.sylaria.aitunes

import android.app.Activity
import androidx.mediarouter.app.MediaRouteButton
import androidx.mediarouter.media.MediaRouteSelector
import com.google.android.gms.cast.CastMediaControlIntent

/** Makes the player's route button offer the Cast devices on the network. */
object CastManager {
    fun setupCastButton(activity: Activity, button: MediaRouteButton) {
        button.routeSelector = MediaRouteSelector.Builder()
            .addControlCategory(
                CastMediaControlIntent.categoryForCast(CastMediaControlIntent.DEFAULT_MEDIA_RECEIVER_APPLICATION_ID)
            )
            .build()
    }
}
