/*
 * Builds the More settings screen, where each switch writes its new value through SettingsPrefs
 * and confirms it with a toast. Other rows open the EQ, alarm, week, legal and SONA screens.
 * onCreate runs all setup inside a try, so any failure shows a plain error text instead of
 * crashing. The alarm row's label is built in onCreate and rebuilt in onResume, so it reflects
 * changes made on the alarm screen. Two fields carry the version-label tap count between clicks.
 */
package com.sylaria.aitunes

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

class MoreActivity : AppCompatActivity() {

    /**
     * Number of version-label taps in the current run, each tap no more than 3 s after the one
     * before; reset to 0 once the run reaches 5.
     */
    private var versionTaps = 0
    /**
     * Time of the last version tap. It starts at 0, so the first tap always starts a new run at 1.
     */
    private var lastVersionTapMs = 0L

    /**
     * The getter runs on every access, so each use asks BillingHolder again; any exception is
     * logged and turns into null rather than failing the caller.
     */
    private val billing: BillingManager? get() = runCatching { BillingHolder.get(this@MoreActivity) }.getOrElse { Log.w("MoreActivity", "billing unavailable"); null }

    override fun onCreate(savedInstanceState: Bundle?) {
        try {
            super.onCreate(savedInstanceState)
            onCreateInternal()
        } catch (t: Throwable) {
            Log.e("MoreActivity", "onCreate failed", t)
            // Wrapped in runCatching so that a second failure while showing the error text cannot
            // crash the activity.
            runCatching {
                val tv = TextView(this).apply {
                    text = "More couldn't load.\n\n${t.javaClass.name}: ${t.message}"
                    textSize = 16f
                    setPadding(48, 48, 48, 48)
                }
                setContentView(tv)
            }
        }
    }

    private fun onCreateInternal() {
        // When the guard returns true, the method returns before any layout or listener is set up.
        if (TrialGate.guard(this, billing)) return
        setContentView(R.layout.activity_more)
        TabBar.attach(this, TabBar.TAB_MORE)

        val bg: Switch = findViewById(R.id.bgPlaybackSwitch)
        val notif: Switch = findViewById(R.id.notifSwitch)
        val wifi: Switch = findViewById(R.id.wifiOnlySwitch)
        val clear: Button = findViewById(R.id.clearDownloadsButton)
        val version: TextView = findViewById(R.id.versionText)
        val sonaRow: View = findViewById(R.id.sonaRow)
        val privacyRow: View = findViewById(R.id.privacyRow)
        val termsRow: View = findViewById(R.id.termsRow)

        // Background playback
        bg.isChecked = SettingsPrefs.backgroundPlayback(this)
        bg.setOnCheckedChangeListener { _, checked ->
            SettingsPrefs.setBackgroundPlayback(this, checked)
            Toast.makeText(this, getString(if (checked) R.string.setting_bg_on else R.string.setting_bg_off), Toast.LENGTH_SHORT).show()
        }

        // Notification controls (restart note)
        notif.isChecked = SettingsPrefs.notificationControls(this)
        notif.setOnCheckedChangeListener { _, checked ->
            SettingsPrefs.setNotificationControls(this, checked)
            Toast.makeText(this, getString(R.string.setting_restart_note), Toast.LENGTH_LONG).show()
        }

        // Metered switch, its hint and the clear-downloads button are hidden.
        wifi.visibility = View.GONE
        findViewById<View>(R.id.wifiHint)?.visibility = View.GONE
        clear.visibility = View.GONE

        // Artist introductions
        val intros: Switch = findViewById(R.id.artistIntrosSwitch)
        intros.isChecked = SettingsPrefs.artistIntros(this)
        intros.setOnCheckedChangeListener { _, checked ->
            SettingsPrefs.setArtistIntros(this, checked)
            Toast.makeText(this, if (checked) "Artist introductions on" else "Artist introductions off", Toast.LENGTH_SHORT).show()
        }

        // EQ, alarm and week rows
        findViewById<View>(R.id.eqRow).setOnClickListener { startActivity(Intent(this, EqActivity::class.java)) }
        val alarmRowText: TextView = findViewById(R.id.alarmRowText)
        runCatching {
            val desc = AlarmScheduler.describe(this)
            // The description is shown only when an alarm is set; otherwise the row shows the bare
            // title.
            alarmRowText.text = getString(R.string.alarm_title) + if (AlarmScheduler.isSet(this)) " · $desc" else ""
        }
        findViewById<View>(R.id.alarmRow).setOnClickListener { startActivity(Intent(this, AlarmActivity::class.java)) }
        findViewById<View>(R.id.weekRow).setOnClickListener { startActivity(Intent(this, WeekActivity::class.java)) }

        // About
        version.text = getString(R.string.version_label, appVersion())

        // Hidden tester unlock: tapping the version label 5 times, each tap within 3 s of the
        // previous one, reveals the switch and its hint. They stay visible while the unlock is on.
        val testerSwitch: Switch = findViewById(R.id.testerUnlockSwitch)
        val testerHint: TextView = findViewById(R.id.testerUnlockHint)
        testerSwitch.isChecked = SettingsPrefs.testerUnlock(this)
        if (testerSwitch.isChecked) { testerSwitch.visibility = View.VISIBLE; testerHint.visibility = View.VISIBLE }
        testerSwitch.setOnCheckedChangeListener { _, checked ->
            SettingsPrefs.setTesterUnlock(this, checked)
            Toast.makeText(this, if (checked) getString(R.string.tester_unlocked_on) else getString(R.string.tester_unlocked_off), Toast.LENGTH_LONG).show()
        }
        version.setOnClickListener {
            val now = System.currentTimeMillis()
            // The gap must be strictly under 3000 ms. Taps at 0, 1000, 2500, 4000 and 6900 ms
            // count 1 through 5 and reveal the switch, while a gap of exactly 3000 ms restarts the
            // count at 1.
            versionTaps = if (now - lastVersionTapMs < 3000) versionTaps + 1 else 1
            lastVersionTapMs = now
            if (versionTaps >= 5) { versionTaps = 0; testerSwitch.visibility = View.VISIBLE; testerHint.visibility = View.VISIBLE }
        }

        // Privacy / Terms via LegalActivity.
        privacyRow.setOnClickListener { openLegal(LegalActivity.DOC_PRIVACY) }
        termsRow.setOnClickListener { openLegal(LegalActivity.DOC_TERMS) }

        // SONA row
        sonaRow.setOnClickListener { startActivity(Intent(this, SonaActivity::class.java)) }
    }

    private fun openLegal(doc: String) {
        // The document key travels as an extra, which LegalActivity reads to choose between
        // privacy and terms.
        startActivity(Intent(this, LegalActivity::class.java).putExtra(LegalActivity.EXTRA_DOC, doc))
    }

    override fun onResume() {
        super.onResume()
        // onResume also runs right after onCreate. If the layout was never set, findViewById
        // returns null, assigning that to a non-null TextView throws, and runCatching absorbs the
        // error.
        runCatching {
            val alarmRowText: TextView = findViewById(R.id.alarmRowText)
            val desc = AlarmScheduler.describe(this)
            alarmRowText.text = getString(R.string.alarm_title) + if (AlarmScheduler.isSet(this)) " · $desc" else ""
        }
    }

    private fun appVersion(): String = try {
        // A missing versionName or an unknown package both fall back to "1.0".
        packageManager.getPackageInfo(packageName, 0).versionName ?: "1.0"
    } catch (_: PackageManager.NameNotFoundException) { "1.0" }
}
