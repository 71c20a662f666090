/*
 * Builds the alarm screen from the hour, minute, enabled flag and mix id saved by AlarmScheduler,
 * with one radio button for each entry in Mixes.all. On save it reads the picker and the checked
 * button's tag, then either schedules through AlarmScheduler and toasts its describe() summary, or
 * cancels the alarm, and closes the screen in both cases. Any failure while building the screen
 * closes the activity instead of showing a broken form.
 */
package com.sylaria.aitunes

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Switch
import android.widget.TimePicker
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity

/**
 * Set the daily station alarm. Saving shows a confirmation toast and closes
 * the screen.
 */
class AlarmActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        try {
            setContentView(R.layout.activity_alarm)

            val timePicker = findViewById<TimePicker>(R.id.alarmTimePicker)
            val mixGroup = findViewById<RadioGroup>(R.id.alarmMixGroup)
            val enableSwitch = findViewById<Switch>(R.id.alarmEnable)
            val saveBtn = findViewById<Button>(R.id.alarmSave)

            // Populate mix choices.
            val selectedId = AlarmScheduler.getMixId(this)
            // Each button carries its mix id in its tag, and a generated view id lets RadioGroup
            // track the checked button and lets findViewById find it again on save; the saved mix
            // starts checked.
            for (m in Mixes.all) {
                val rb = RadioButton(this)
                rb.text = "${m.emoji} ${m.title}"
                rb.tag = m.id
                rb.id = View.generateViewId()
                if (m.id == selectedId) rb.isChecked = true
                mixGroup.addView(rb)
            }

            // The picker shows 12-hour mode, but setHour and getHour still use 0..23, so a saved
            // 19 shows as 7 PM and reads back as 19.
            timePicker.setIs24HourView(false)
            timePicker.setHour(AlarmScheduler.getHour(this))
            timePicker.setMinute(AlarmScheduler.getMinute(this))

            enableSwitch.isChecked = AlarmScheduler.isSet(this)

            saveBtn.setOnClickListener {
                try {
                    val hour = timePicker.getHour()
                    val minute = timePicker.getMinute()

                    // If no button is checked this id is -1, findViewById returns null, and the
                    // saved mix id is kept.
                    val checkedId = mixGroup.checkedRadioButtonId
                    val checkedRb = findViewById<RadioButton>(checkedId)
                    val mixId = (checkedRb?.tag as? String) ?: AlarmScheduler.getMixId(this)

                    if (enableSwitch.isChecked) {
                        // schedule runs before describe so the toast reports the time and mix just
                        // saved.
                        AlarmScheduler.schedule(this, hour, minute, mixId)
                        Toast.makeText(
                            this,
                            "Alarm saved: ${AlarmScheduler.describe(this)}",
                            Toast.LENGTH_LONG
                        ).show()
                    } else {
                        AlarmScheduler.cancel(this)
                        Toast.makeText(this, "Alarm turned off", Toast.LENGTH_LONG).show()
                    }
                    // finish is reached only if the save steps above did not throw; otherwise the
                    // screen stays open.
                    finish()
                } catch (_: Throwable) {
                    // Save should never crash the app.
                }
            }
        } catch (_: Throwable) {
            try { finish() } catch (_: Throwable) {}
        }
    }
}
