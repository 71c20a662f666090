// Stand-in for Google's Mobile Ads SDK, which no registry here serves: only the members that
// AdBanner calls.
package com.google.android.gms.ads

import android.content.Context

object MobileAds {
    fun initialize(context: Context, onComplete: () -> Unit) {
        onComplete()
    }
}
