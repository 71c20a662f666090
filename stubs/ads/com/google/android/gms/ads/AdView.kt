// Stand-in for Google's Mobile Ads SDK, which no registry here serves: only the members that
// AdBanner calls. The banner space shows a plain "Ad" label instead of an ad.
package com.google.android.gms.ads

import android.content.Context
import android.view.Gravity
import android.widget.TextView

class AdView(context: Context) : TextView(context) {
    var adUnitId: String = ""

    fun setAdSize(size: AdSize) {
        minHeight = (size.height * resources.displayMetrics.density).toInt()
        gravity = Gravity.CENTER
    }

    fun loadAd(request: AdRequest) {
        text = "Ad"
    }
}
