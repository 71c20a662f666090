// Stand-in for Google's Mobile Ads SDK, which no registry here serves: only the members that
// AdBanner calls.
package com.google.android.gms.ads

class AdSize(val width: Int, val height: Int) {
    companion object {
        /** The standard 320x50 dp banner. */
        @JvmField val BANNER = AdSize(320, 50)
    }
}
