/*
 * Builds a full-width settings panel that sits at the bottom of the screen, with three tabs that
 * switch between three panels. When the window is built with a WindowPlayParameter, initView binds
 * each control both ways. It first fills the seek bars, labels and toggle from the current values,
 * and its listeners then write user changes back into the parameter. The script list is loaded
 * from TiciViewModel in a coroutine on this view's lifecycleScope, and choosing an entry sets
 * currentPlayLines. The close button removes the window through FloatManager.removeView.
 */
package com.ixravo.ticiqi.window

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.SeekBar
import android.widget.TextView

import androidx.appcompat.widget.LinearLayoutCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.ViewModelProvider

import com.ixravo.ticiqi.R
import com.ixravo.ticiqi.viewmodel.TiciViewModel
import com.xyzz.myutils.utils.dp2px

import kotlinx.coroutines.launch

class LinePlaySettingWindow : FloatView {
    /**
     * Read by getViewHeight and by the constructor to anchor the window to the bottom edge.
     */
    private var viewHeight = dp2px(230f)

    /**
     * The lookup uses this view as the ViewModelStoreOwner and is lazy, so it happens on first use
     * inside the coroutine in initView.
     */
    private val ticiViewModel: TiciViewModel by lazy {
        ViewModelProvider(this).get(TiciViewModel::class.java)
    }

    override fun getViewWidth(): Int = resources.displayMetrics.widthPixels

    override fun getViewHeight(): Int = viewHeight

    /**
     * Null when the window is built with the plain constructor; initView then wires only the tab
     * switching.
     */
    private var windowPlayParameter: WindowPlayParameter? = null

    /**
     * The field is assigned only after the delegated constructor returns, so initView sees it only
     * if it runs after construction.
     */
    constructor(context: Context, windowPlayParameter: WindowPlayParameter) : this(context) {
        this.windowPlayParameter = windowPlayParameter
    }

    constructor(
        context: Context,
        attributeSet: AttributeSet? = null,
        defSty: Int = 0
    ) : super(context, attributeSet, defSty) {
        // Passing attachToRoot true makes this view the parent of the inflated layout, so the
        // findViewById calls below find its children.
        LayoutInflater.from(context).inflate(R.layout.window_line_play_setting, this, true)
        currentX = 0
        // Pins the top edge so the panel ends at the screen bottom: with viewHeight 690 px on a
        // 2000 px tall screen, currentY is 1310.
        currentY = resources.displayMetrics.heightPixels - viewHeight
    }

    override fun initView() {
        initPage()
        // Everything below depends on the parameter; without it the controls keep their layout
        // defaults and write nothing back.
        windowPlayParameter?.let { parameter ->
            findViewById<TextView>(R.id.windowTextSize).text =
                parameter.textSize.value.toString()
            // A null text size falls back to 0 on the bar.
            findViewById<SeekBar>(R.id.textSizeProgressWindow).progress =
                parameter.textSize.value ?: 0
            findViewById<SeekBar>(R.id.textSizeProgressWindow)
                .setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                    override fun onProgressChanged(
                        seekBar: SeekBar?,
                        progress: Int,
                        fromUser: Boolean
                    ) {
                        // Only user drags write back, so setting progress from code does not push
                        // into the LiveData, though the label follows in both cases.
                        if (fromUser) {
                            parameter.textSize.value = progress
                        }
                        findViewById<TextView>(R.id.windowTextSize).text = progress.toString()
                    }

                    override fun onStartTrackingTouch(seekBar: SeekBar?) = Unit
                    override fun onStopTrackingTouch(seekBar: SeekBar?) = Unit
                })
            findViewById<TextView>(R.id.playVelocityWindow).text =
                parameter.playVelocity.toString()
            findViewById<SeekBar>(R.id.playVelocityProgressWindow).progress =
                parameter.playVelocity
            findViewById<SeekBar>(R.id.playVelocityProgressWindow)
                .setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                    override fun onProgressChanged(
                        seekBar: SeekBar?,
                        progress: Int,
                        fromUser: Boolean
                    ) {
                        // playVelocity is a plain Int, so a change notifies no observer and is
                        // seen only by code that reads the field later; the label shows the stored
                        // value.
                        if (fromUser) {
                            parameter.playVelocity = progress
                        }
                        findViewById<TextView>(R.id.playVelocityWindow).text =
                            parameter.playVelocity.toString()
                    }

                    override fun onStartTrackingTouch(seekBar: SeekBar?) = Unit
                    override fun onStopTrackingTouch(seekBar: SeekBar?) = Unit
                })
            listOf(
                findViewById<FrameLayout>(R.id.textColor1),
                findViewById<FrameLayout>(R.id.textColor2),
                findViewById<FrameLayout>(R.id.textColor3),
                findViewById<FrameLayout>(R.id.textColor4),
                findViewById<FrameLayout>(R.id.textColor5),
                findViewById<FrameLayout>(R.id.textColor6),
                findViewById<FrameLayout>(R.id.textColor7),
                findViewById<FrameLayout>(R.id.textColor8),
                findViewById<FrameLayout>(R.id.textColor9),
            ).forEach { view ->
                // Each swatch carries its color string in the view tag
                view.setOnClickListener {
                    // The tag must be a color string that Color.parseColor accepts, such as
                    // #RRGGBB; otherwise the call throws IllegalArgumentException.
                    parameter.textColor.value = Color.parseColor(it.tag.toString())
                }
            }
            // Alpha is stored as a fraction and shown as a percent truncated by toInt: 0.6 shows
            // 60, and a null value shows 0.
            findViewById<TextView>(R.id.backgroundAlphaWindow).text =
                ((parameter.backgroundAlpha.value ?: 0f) * 100).toInt().toString()
            findViewById<SeekBar>(R.id.backgroundAlphaProgressWindow).progress =
                ((parameter.backgroundAlpha.value ?: 0f) * 100).toInt()
            findViewById<SeekBar>(R.id.backgroundAlphaProgressWindow)
                .setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                    override fun onProgressChanged(
                        seekBar: SeekBar?,
                        progress: Int,
                        fromUser: Boolean
                    ) {
                        if (fromUser) {
                            // Converts back to a fraction: progress 45 stores 0.45f.
                            parameter.backgroundAlpha.value = progress.toFloat() / 100f
                            findViewById<TextView>(R.id.backgroundAlphaWindow).text =
                                progress.toString()
                        }
                    }

                    override fun onStartTrackingTouch(seekBar: SeekBar?) = Unit
                    override fun onStopTrackingTouch(seekBar: SeekBar?) = Unit
                })
            // Uses the same percent mapping as alpha; the default 0f shows 0.
            findViewById<TextView>(R.id.readTextWindow).text =
                ((parameter.readArea.value ?: 0f) * 100).toInt().toString()
            findViewById<SeekBar>(R.id.readProgressWindow).progress =
                ((parameter.readArea.value ?: 0f) * 100).toInt()
            findViewById<SeekBar>(R.id.readProgressWindow)
                .setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                    override fun onProgressChanged(
                        seekBar: SeekBar?,
                        progress: Int,
                        fromUser: Boolean
                    ) {
                        if (fromUser) {
                            parameter.readArea.value = progress.toFloat() / 100f
                            findViewById<TextView>(R.id.readTextWindow).text = progress.toString()
                        }
                    }

                    override fun onStartTrackingTouch(seekBar: SeekBar?) = Unit
                    override fun onStopTrackingTouch(seekBar: SeekBar?) = Unit
                })
            // A null value counts as off.
            findViewById<ImageView>(R.id.simpleModelSetting).isSelected =
                parameter.simpleModel.value ?: false
            findViewById<ImageView>(R.id.simpleModelSetting).setOnClickListener {
                // Flips the value relative to the current selection, then makes the selection
                // mirror the stored value so that the view and the LiveData agree.
                parameter.simpleModel.value = !it.isSelected
                it.isSelected = parameter.simpleModel.value ?: false
            }
            findViewById<ImageView>(R.id.windowSettingClose).setOnClickListener {
                FloatManager.removeView(this)
            }
            // getAllTexts is called from a coroutine, so it may suspend; the buttons are added
            // once it returns.
            lifecycleScope.launch {
                val list = ticiViewModel.getAllTexts()
                list.forEach {
                    val radioButton = RadioButton(context)
                    // When the title is null, the label falls back to the first 10 characters of
                    // the text.
                    radioButton.text = it.title ?: it.text.take(10)
                    radioButton.textSize = 18f
                    // A null drawable hides the radio circle, so only the color state list shows
                    // which entry is checked.
                    radioButton.buttonDrawable = null
                    radioButton.setTextColor(
                        ContextCompat.getColorStateList(
                            radioButton.context,
                            R.color.window_tici
                        )
                    )
                    // The bean's id becomes the view id so that checkedId can be matched back to
                    // the entry below; the bean is also kept in the tag.
                    radioButton.tag = it
                    radioButton.id = it.id
                    // -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height.
                    findViewById<RadioGroup>(R.id.radioGroup)
                        .addView(radioButton, RadioGroup.LayoutParams(-1, -2))
                }
                // The listener is attached after every button has been added. With an empty list
                // no button exists and it never fires, and if two beans share an id, find returns
                // the first.
                findViewById<RadioGroup>(R.id.radioGroup).setOnCheckedChangeListener { _, checkedId ->
                    list.find { it.id == checkedId }?.let {
                        parameter.currentPlayLines.value = it
                    }
                }
            }
        }
    }

    /**
     * Pairs each tab header with its panel and keeps exactly one panel visible at a time.
     */
    private fun initPage() {
        val list = listOf(
            findViewById<TextView>(R.id.windowSetting) to findViewById<LinearLayoutCompat>(R.id.playContentSet),
            findViewById<TextView>(R.id.takeSetting) to findViewById<LinearLayoutCompat>(R.id.playPanelSet),
            findViewById<TextView>(R.id.linesSetting) to findViewById<LinearLayoutCompat>(R.id.playTaiciSet),
        )
        // Tracks the pair that is shown, so a click hides only that one instead of looping over
        // all of them.
        var currentSelector: Pair<TextView, LinearLayoutCompat> = list.first()
        // The first tab starts selected, so the loop below makes only its panel visible.
        list.first().first.isSelected = true
        list.forEach { selector ->
            selector.second.visibility =
                if (selector.first.isSelected) View.VISIBLE else View.GONE
            selector.first.setOnClickListener {
                // Clicking the tab that is already current deselects it and then reselects it, so
                // the state stays the same.
                currentSelector.first.isSelected = false
                currentSelector.second.visibility = View.GONE
                currentSelector = selector
                currentSelector.first.isSelected = true
                currentSelector.second.visibility = View.VISIBLE
            }
        }
    }
}
