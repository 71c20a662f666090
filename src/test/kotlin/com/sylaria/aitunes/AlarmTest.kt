/*
 * Runs the alarm end to end under Robolectric. It saves a 6:30 alarm with the Chill mix from the
 * alarm screen, fires the scheduled PendingIntent and hands the resulting service start to
 * MusicService by hand. It checks the queue and that playback is set to start. Then it sends the
 * notification's single action and expects playback stopped and the notification removed.
 */
package com.sylaria.aitunes

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Switch
import android.widget.TimePicker
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AlarmTest {
    @Test
    fun savedAlarmPlaysItsMixAndTheNotificationStopsIt() {
        Host.home()
        val screen = Host.launch(Intent(Host.app, AlarmActivity::class.java))
        screen.findViewById<TimePicker>(R.id.alarmTimePicker).apply { hour = 6; minute = 30 }
        // The mix radio buttons carry their mix id as a tag, and the first one tagged Chill is
        // clicked.
        val mixes = screen.findViewById<RadioGroup>(R.id.alarmMixGroup)
        (0 until mixes.childCount).map { mixes.getChildAt(it) as RadioButton }.first { it.tag == Mixes.CHILL }.performClick()
        screen.findViewById<Switch>(R.id.alarmEnable).isChecked = true
        screen.findViewById<View>(R.id.alarmSave).performClick()
        // The summary joins the 12-hour time and the mix title with a middle dot.
        assertEquals("6:30 AM · \uD83C\uDF19 Chill", AlarmScheduler.describe(Host.app))

        val alarm = shadowOf(Host.app.getSystemService(AlarmManager::class.java)).peekNextScheduledAlarm()!!
        assertTrue(alarm.triggerAtMs > System.currentTimeMillis())
        alarm.operation!!.send(); Host.idle()
        // Robolectric records started services instead of running them, so the queue is drained
        // until the alarm's play start appears.
        val start = generateSequence { shadowOf(Host.app).nextStartedService }.first { it.action == AlarmScheduler.ACTION_ALARM_PLAY }
        assertEquals(Mixes.CHILL, start.getStringExtra(AlarmScheduler.EXTRA_MIX_ID))
        // onStartCommand is called directly because nothing delivers the recorded start.
        Host.startMusicService().get().onStartCommand(start, 0, 1); Host.idle()

        val controller = Host.controller()
        val tracks = TrackRepository.load(Host.app)
        // The Chill mix queues the whole cached catalog in reverse order.
        assertEquals(tracks.reversed().map { it.file }, (0 until controller.mediaItemCount).map { controller.getMediaItemAt(it).mediaId })
        assertTrue(controller.playWhenReady)

        val notifications = shadowOf(Host.app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        val stop = notifications.getNotification(AlarmReceiver.NOTIFICATION_ID).actions.single()
        assertEquals("Stop", stop.title)
        stop.actionIntent.send(); Host.idle()
        assertFalse(controller.playWhenReady)
        assertNull(notifications.getNotification(AlarmReceiver.NOTIFICATION_ID))
    }
}
