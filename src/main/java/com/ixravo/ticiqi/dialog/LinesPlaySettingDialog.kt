/*
 * Shows a full-screen settings dialog for line playback and binds each control to a
 * LinesPlaySettingViewModel taken from the host activity. The content view is set in the
 * constructor. onCreate then copies the current values into sliders, labels and toggles, and
 * attaches listeners that write user changes back. textSize, textColor, backgroundColor, isImage,
 * isHighlight, highlightArea and notHighlightAlpha are read and written through .value, while
 * playVelocity and delayPlay are plain Int properties. Tapping the root layout closes the dialog.
 */
package com.ixravo.ticiqi.dialog

import android.app.Dialog
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.appcompat.widget.AppCompatSeekBar
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.ViewModelProvider
import com.ixravo.ticiqi.R
import com.ixravo.ticiqi.viewmodel.LinesPlaySettingViewModel

class LinesPlaySettingDialog(context: ComponentActivity) : Dialog(context) {

    /**
     * Resolved lazily through the activity's ViewModelProvider, so the dialog edits the same
     * instance that any other lookup in that activity gets. The settings therefore outlive the
     * dialog itself.
     */
    private val settingViewModel: LinesPlaySettingViewModel by lazy { ViewModelProvider(context).get(LinesPlaySettingViewModel::class.java) }

    init {
        window?.decorView?.setBackgroundColor(Color.TRANSPARENT)
        window?.decorView?.setPadding(0, 0, 0, 0)
        // -1 is MATCH_PARENT for both width and height, so the transparent, unpadded window and
        // its root layout fill the screen.
        window?.setLayout(-1, -1)
        // Setting the content here, before onCreate runs, means every findViewById call in
        // onCreate already finds its view.
        setContentView(R.layout.dialog_lines_play_setting)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        findViewById<ConstraintLayout>(R.id.rootView)?.setOnClickListener {
            dismiss()
        }

        findViewById<TextView>(R.id.textSize).text= settingViewModel.textSize.value.toString()
        // The sliders start at the saved values, set before their listeners so nothing is written back.
        findViewById<AppCompatSeekBar>(R.id.textSizeProgress).progress = settingViewModel.textSize.value ?: 0
        findViewById<AppCompatSeekBar>(R.id.textSizeProgress).setOnSeekBarChangeListener(object :
            SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                if (fromUser) {
                    // Only drags by the user are stored, but the label follows every progress
                    // change, including ones set in code.
                    settingViewModel.textSize.value = progress
                }
                findViewById<TextView>(R.id.textSize).text = progress.toString()
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })

        findViewById<TextView>(R.id.playVelocity).text= settingViewModel.playVelocity.toString()
        findViewById<AppCompatSeekBar>(R.id.playVelocityProgress).progress = settingViewModel.playVelocity
        findViewById<AppCompatSeekBar>(R.id.playVelocityProgress).setOnSeekBarChangeListener(object :
            SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                if (fromUser) {
                    settingViewModel.playVelocity = progress
                }
                // Unlike the text size row, this label shows the stored value, which changes only
                // on user drags.
                findViewById<TextView>(R.id.playVelocity).text = settingViewModel.playVelocity.toString()
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })

        val textColorViews = listOf(
            findViewById<FrameLayout>(R.id.textColor1),
            findViewById<FrameLayout>(R.id.textColor2),
            findViewById<FrameLayout>(R.id.textColor3),
            findViewById<FrameLayout>(R.id.textColor4),
            findViewById<FrameLayout>(R.id.textColor5),
            findViewById<FrameLayout>(R.id.textColor6),
            findViewById<FrameLayout>(R.id.textColor7),
            findViewById<FrameLayout>(R.id.textColor8),
            findViewById<FrameLayout>(R.id.textColor9)
        )
        // Each swatch's tag must be a string Color.parseColor accepts, for example "#FF0000". An
        // unknown string makes parseColor throw IllegalArgumentException when the swatch is
        // tapped.
        for (view in textColorViews) {
            view.setOnClickListener{
                settingViewModel.textColor.value = Color.parseColor(it.tag.toString())
            }
        }

        val backgroundColorViews = listOf(
            findViewById<FrameLayout>(R.id.backgroundColor1),
            findViewById<FrameLayout>(R.id.backgroundColor2),
            findViewById<FrameLayout>(R.id.backgroundColor3),
            findViewById<FrameLayout>(R.id.backgroundColor4),
            findViewById<FrameLayout>(R.id.backgroundColor5),
            findViewById<FrameLayout>(R.id.backgroundColor6),
            findViewById<FrameLayout>(R.id.backgroundColor7),
            findViewById<FrameLayout>(R.id.backgroundColor8),
            findViewById<FrameLayout>(R.id.backgroundColor9)
        )
        // Background swatches follow the same tag rule as the text color swatches.
        for (view in backgroundColorViews) {
            view.setOnClickListener{
                settingViewModel.backgroundColor.value = Color.parseColor(it.tag.toString())
            }
        }
        findViewById<AppCompatSeekBar>(R.id.delayPlay).progress=settingViewModel.delayPlay
        findViewById<TextView>(R.id.delayPlayText).text=settingViewModel.delayPlay.toString()
        findViewById<AppCompatSeekBar>(R.id.delayPlay).setOnSeekBarChangeListener(object :
            SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // The label is updated only inside the user branch, so it always mirrors the
                // stored delay rather than changes made in code.
                if (fromUser) {
                    settingViewModel.delayPlay=progress
                    findViewById<TextView>(R.id.delayPlayText).text=settingViewModel.delayPlay.toString()
                }
            }
            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })
        findViewById<ImageView>(R.id.isImage).isSelected = settingViewModel.isImage.value ?: false
        findViewById<ImageView>(R.id.isImage).setOnClickListener {
            // The view's selected state drives the toggle: it flips first, and the new state is
            // then stored.
            it.isSelected=!it.isSelected
            settingViewModel.isImage.value=it.isSelected
        }
        findViewById<ImageView>(R.id.isHighlight).isSelected = settingViewModel.isHighlight.value ?: false
        // The highlight options panel is shown only while highlighting is on, and a null value
        // counts as off.
        findViewById<LinearLayoutCompat>(R.id.highlightView).visibility = if (settingViewModel.isHighlight.value == true) View.VISIBLE else View.GONE
        findViewById<ImageView>(R.id.isHighlight).setOnClickListener {
            it.isSelected=!it.isSelected
            settingViewModel.isHighlight.value=it.isSelected
            findViewById<LinearLayoutCompat>(R.id.highlightView).visibility = if (it.isSelected) View.VISIBLE else View.GONE
        }

        // highlightArea is a float fraction shown on a 0..100 slider. For example, 0.35 becomes
        // progress 35, and progress 35 writes back 0.35f. toInt truncates, so 0.357 shows as 35,
        // and null starts the slider at 0.
        findViewById<AppCompatSeekBar>(R.id.lightArea).progress= ((settingViewModel.highlightArea.value ?: 0f) * 100f).toInt()
        findViewById<AppCompatSeekBar>(R.id.lightArea).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                if (fromUser) {
                    settingViewModel.highlightArea.value=progress/100f
                }
            }
            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })
        // Uses the same fraction-to-percent mapping as the highlight area slider, but has no
        // label.
        findViewById<AppCompatSeekBar>(R.id.notLightAlpha).progress=((settingViewModel.notHighlightAlpha.value ?: 0f) * 100).toInt()
        findViewById<AppCompatSeekBar>(R.id.notLightAlpha).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                if (fromUser) {
                    settingViewModel.notHighlightAlpha.value=progress/100f
                }
            }
            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })
    }

}
