/*
 * Screen for equalizer settings. It reads the state from EqualizerManager into a switch, five band
 * sliders and a bass slider, and writes each user change straight back. Sliders convert to
 * millibels through the companion helpers. Presets are applied by name and the whole UI is then
 * re-read, since a preset changes every value. All setup runs inside runCatching, so a failure
 * stops the wiring without crashing the screen.
 */
package com.sylaria.aitunes

import android.os.Bundle
import android.widget.Button
import android.widget.SeekBar
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

class EqActivity : AppCompatActivity() {

    /**
     * Position i in both lists is band i passed to EqualizerManager; refreshUi and updateBandLabel
     * index them by band, so each must hold five entries.
     */
    private val bandBars = mutableListOf<SeekBar>()
    private val bandLabels = mutableListOf<TextView>()
    private var bassBar: SeekBar? = null
    private var bassLabel: TextView? = null
    private var enableSwitch: Switch? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        runCatching {
            setContentView(R.layout.activity_eq)
            wireViews()
            refreshUi()
        }
    }

    private fun wireViews() {
        enableSwitch = findViewById<Switch?>(R.id.eqEnable)?.apply {
            isChecked = EqualizerManager.isEnabled(this@EqActivity)
            setOnCheckedChangeListener { _, checked ->
                runCatching { EqualizerManager.setEnabled(this@EqActivity, checked) }
            }
        }

        for (i in 0 until 5) {
            // Ids are looked up by the names eqBand0..eqBand4 and eqBandLabel0..eqBandLabel4. A
            // missing one makes the !! below throw; onCreate's runCatching absorbs that, and the
            // remaining wiring and refreshUi do not run.
            val barId = resources.getIdentifier("eqBand$i", "id", packageName)
            val labelId = resources.getIdentifier("eqBandLabel$i", "id", packageName)
            val bar = findViewById<SeekBar?>(barId)
            val label = findViewById<TextView?>(labelId)
            bandBars.add(bar!!)
            bandLabels.add(label!!)
            bar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seek: SeekBar, progress: Int, fromUser: Boolean) {
                    // Ignores programmatic changes, such as refreshUi setting progress, so
                    // re-reading the state never writes it back.
                    if (!fromUser) return
                    runCatching {
                        EqualizerManager.setBandLevel(this@EqActivity, i, progressToMillibels(progress))
                        updateBandLabel(i)
                    }
                }
                override fun onStartTrackingTouch(seek: SeekBar) {}
                override fun onStopTrackingTouch(seek: SeekBar) {}
            })
        }

        bassBar = findViewById(R.id.eqBass)
        bassLabel = findViewById(R.id.eqBassLabel)
        bassBar?.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seek: SeekBar, progress: Int, fromUser: Boolean) {
                if (!fromUser) return
                runCatching {
                    // Bass strength is the slider progress times ten, for example progress 50
                    // sends 500; refreshUi divides by ten on the way back.
                    EqualizerManager.setBassStrength(this@EqActivity, (progress * 10).toShort())
                    updateBassLabel()
                }
            }
            override fun onStartTrackingTouch(seek: SeekBar) {}
            override fun onStopTrackingTouch(seek: SeekBar) {}
        })

        listOf(
            R.id.presetNormal to "Normal",
            R.id.presetBass to "Bass Boost",
            R.id.presetTreble to "Treble Boost",
            R.id.presetVocal to "Vocal",
            R.id.presetDance to "Dance",
        ).forEach { (id, name) ->
            findViewById<Button?>(id)?.setOnClickListener {
                runCatching {
                    // Here this is the activity, since the click lambda has no receiver of its
                    // own.
                    EqualizerManager.applyPreset(this, name)
                    refreshUi()
                }
            }
        }
    }

    private fun refreshUi() {
        runCatching {
            enableSwitch?.isChecked = EqualizerManager.isEnabled(this)
            val levels = EqualizerManager.bandLevels(this)
            for (i in 0 until 5) {
                // A missing level counts as 0 mB, which puts the slider at its center of 15.
                bandBars[i].progress = millibelsToProgress(levels.getOrElse(i) { 0 })
                updateBandLabel(i)
            }
            bassBar?.progress = EqualizerManager.bassStrength(this) / 10
            updateBassLabel()
        }
    }

    /**
     * The label is rebuilt from the slider progress, not from stored levels: progress 20 gives (20
     * - 15) * 100 = 500 mB, shown as +5.0 dB.
     */
    private fun updateBandLabel(index: Int) {
        runCatching {
            // One decibel is 100 millibels.
            val db = progressToMillibels(bandBars[index].progress) / 100.0
            val sign = if (db >= 0) "+" else ""
            bandLabels[index].text = "Band ${index + 1}: $sign%.1f dB".format(db)
        }
    }

    private fun updateBassLabel() {
        runCatching {
            // Shows the raw slider progress as a percentage, not the value sent to
            // EqualizerManager.
            bassLabel?.text = "Bass boost: ${bassBar?.progress ?: 0}%"
        }
    }

    companion object {
        // SeekBar progress 0..30 maps to -1500..1500 millibel (center = 0).
        private fun progressToMillibels(progress: Int): Short =
            ((progress.coerceIn(0, 30) - 15) * 100).toShort()

        /**
         * Integer division truncates toward zero, so -750 mB gives -7 + 15 = 8, and 1550 mB clamps
         * to 30.
         */
        private fun millibelsToProgress(millibels: Short): Int =
            (millibels / 100 + 15).coerceIn(0, 30)
    }
}
