package com.sylaria.aitunes

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The app's start in its host here: `mvn -q test -Dtest=AppStart` (README). */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        CatalogServer.start()
        val service = Host.startMusicService()
        val activity = Host.launch(Host.launcherIntent())
        println("== ${activity.javaClass.simpleName}")
        Host.visibleTexts(activity.window.decorView).forEach { println(it) }
        service.destroy()
    }
}
