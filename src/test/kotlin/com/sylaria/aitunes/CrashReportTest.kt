/*
 * A crash on a background thread must leave its trace in the crash file. The next Home start shows
 * the trace in a dialog and deletes the file, so a second launch opens no new dialog.
 */
package com.sylaria.aitunes

import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class CrashReportTest {
    @Test
    fun crashTraceIsShownOnceOnTheNextStart() {
        // The exception escapes the thread and reaches the default handler before join returns.
        Thread { throw IllegalStateException("player exploded") }.apply { start(); join() }
        val saved = File(Host.app.filesDir, AITunesApp.LAST_CRASH_FILE)
        assertTrue(saved.readText().contains("player exploded"))

        Host.home()
        val report = ShadowDialog.getLatestDialog()
        assertTrue(Host.visibleTexts(report.window!!.decorView).any { it.contains("player exploded") })
        assertFalse(saved.exists())
        Host.launch(Host.launcherIntent())
        // The same dialog instance shows that the second start opened none.
        assertSame(report, ShadowDialog.getLatestDialog())
    }
}
