package com.sylaria.aitunes

import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import android.os.Looper
import android.os.Parcel
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.media3.session.MediaLibraryService
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/** The parts of Android that Robolectric leaves to the caller: binding, delivering starts, looping. */
object Host {
    val app: Application get() = RuntimeEnvironment.getApplication()

    fun idle() {
        repeat(3) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Android calls onBind after onCreate; binds made during onCreate reach the binder through this. */
    private class LateBinder : Binder() {
        var target: IBinder? = null
        override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean =
            target!!.transact(code, data, reply, flags)
    }

    /** Creates MusicService and lets controllers bind to it, as Android does for a media app. */
    fun startMusicService(): ServiceController<MusicService> {
        val binder = LateBinder()
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, MusicService::class.java), binder)
        val service = Robolectric.buildService(MusicService::class.java).create()
        binder.target = service.get().onBind(Intent(MediaLibraryService.SERVICE_INTERFACE))
        idle()
        return service
    }

    /** Launches [intent]'s activity, then each activity it hands on to while finishing, as Android does. */
    fun launch(intent: Intent): Activity {
        var activity = Robolectric.buildActivity(Class.forName(intent.component!!.className).asSubclass(Activity::class.java), intent).setup().get()
        idle()
        while (activity.isFinishing) {
            val next = shadowOf(app).nextStartedActivity ?: break
            activity = Robolectric.buildActivity(Class.forName(next.component!!.className).asSubclass(Activity::class.java), next).setup().get()
            idle()
        }
        return activity
    }

    fun launcherIntent(): Intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!

    /** The texts on screen, in layout order. */
    fun visibleTexts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { visibleTexts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
