/*
 * Asks Play for update info. When an update is available and an immediate update is allowed, it
 * starts Play's immediate update flow on the given activity.
 */
package com.sylaria.aitunes

import android.app.Activity
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.appupdate.AppUpdateOptions
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.UpdateAvailability

/** Asks Google Play for a newer version and, when one is allowed, starts Play's update flow. */
object UpdateManager {
    /**
     * Passed with the update flow so the activity's result for it can be told apart.
     */
    private const val REQUEST_CODE = 4711

    fun checkForUpdate(activity: Activity) {
        val manager = AppUpdateManagerFactory.create(activity)
        // The info arrives after checkForUpdate has returned. A failed query, or an update that
        // does not qualify, does nothing.
        manager.appUpdateInfo.addOnSuccessListener { info ->
            if (info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE &&
                info.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)
            ) {
                manager.startUpdateFlowForResult(
                    info, activity, AppUpdateOptions.defaultOptions(AppUpdateType.IMMEDIATE), REQUEST_CODE
                )
            }
        }
    }
}
