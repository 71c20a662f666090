// Stand-in for Google's Mobile Ads SDK, which no registry here serves: only the members that
// AdBanner calls. It loads no ads.
package com.google.android.gms.ads

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}
