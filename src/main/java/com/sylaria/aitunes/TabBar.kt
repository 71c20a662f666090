package com.sylaria.aitunes

import android.content.Intent
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.bottomnavigation.BottomNavigationView

/**
 * Shared bottom tab bar: Home / Library / Premium / More. Attach one line
 * per activity -- `TabBar.attach(this, TabBar.TAB_LIBRARY)`. If the host
 * layout has no [R.id.bottomNav], everything here no-ops. Every call is
 * fully guarded: a failure must never take the page down.
 */
object TabBar {
    /** Selected-tab indices for [attach]. */
    const val TAB_HOME = 0
    const val TAB_LIBRARY = 1
    const val TAB_PREMIUM = 2
    const val TAB_MORE = 3

    /**
     * Wire [activity]'s `R.id.bottomNav` (if present) to navigate between
     * the four top-level screens, with [selected] highlighted. The
     * current activity ignores its own destination (no-op tap, no
     * restart).
     */
    fun attach(activity: AppCompatActivity, selected: Int) {
        try {
            val nav = activity.findViewById<BottomNavigationView>(R.id.bottomNav) ?: return
            // This is set before the listener is attached, so highlighting the current tab does
            // not trigger navigation. Any value other than the four constants highlights More.
            nav.selectedItemId = when (selected) {
                TAB_HOME -> R.id.tab_home
                TAB_LIBRARY -> R.id.tab_library
                TAB_PREMIUM -> R.id.tab_premium
                else -> R.id.tab_more
            }
            nav.setOnItemSelectedListener { item ->
                val dest: Class<*>? = when (item.itemId) {
                    R.id.tab_home -> MainActivity::class.java
                    R.id.tab_library -> LibraryActivity::class.java
                    R.id.tab_premium -> SubscribeActivity::class.java
                    R.id.tab_more -> MoreActivity::class.java
                    else -> null
                }
                // Selecting the tab for the page we're already on does nothing.
                if (dest != null && dest != activity::class.java) {
                    activity.startActivity(
                        Intent(activity, dest).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                    )
                }
                // Every selection is reported as handled.
                true
            }
        } catch (e: Throwable) {
            // The activity must keep running regardless.
        }
    }
}
