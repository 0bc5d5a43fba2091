/*
 * Shows a script's text in a scroll view that scrolls itself one pixel at a time, in either
 * direction, and pauses when it can go no further. Playback and appearance settings come from
 * LinesPlaySettingViewModel as LiveData, and observers in onCreate apply them to the views.
 * Tapping the content toggles pause, with a countdown before resuming and a play limit for non-VIP
 * users. fillView sizes spacer views from the scroll view's height, so it runs from posted blocks
 * after layout. The orientation tabs request landscape or portrait, and onConfigurationChanged
 * keeps their selection in step.
 */
package com.ixravo.ticiqi.ui.activity

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.core.view.isVisible
import androidx.core.widget.NestedScrollView
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.norritra.sign.AccountExtraInfo
import com.norritra.sign.AccountManager
import com.ixravo.ticiqi.R
import com.ixravo.ticiqi.bean.TiciBean
import com.ixravo.ticiqi.dialog.LinesPlaySettingDialog
import com.ixravo.ticiqi.dialog.OpenVipTipDialog
import com.ixravo.ticiqi.view.ImageTextView
import com.ixravo.ticiqi.viewmodel.LinesPlaySettingViewModel
import com.google.gson.Gson
import com.xyzz.myutils.utils.dp2px
import kotlin.math.absoluteValue
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class LinesPlayActivity : AppCompatActivity(R.layout.activity_lines_play) {

    /**
     * Parsed from the JSON that getIntent stores; it stays null when the extra is missing or holds
     * Gson's "null" text.
     */
    private val ticiBean by lazy {
        intent?.getStringExtra(TICI_DATA_KEY)?.let { Gson().fromJson(it, TiciBean::class.java) }
    }

    private val linesPlaySettingDialog by lazy {
        LinesPlaySettingDialog(this)
    }
    /**
     * Scoped to this activity through ViewModelProvider(this), so the settings survive recreation.
     */
    internal val settingViewModel by lazy {
        ViewModelProvider(this).get(LinesPlaySettingViewModel::class.java)
    }

    private val openVipTipDialog by lazy {
        OpenVipTipDialog(this)
    }

    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        findViewById<ImageTextView>(R.id.playText).text = ticiBean?.text
        // Posted so that the scroll view has been laid out and its height is known before the
        // spacers are sized.
        findViewById<NestedScrollView>(R.id.ns).post { fillView() }
        findViewById<NestedScrollView>(R.id.ns).post {
            // Auto-scroll loop: one pixel per step, pausing itself at the end of the text
            lifecycleScope.launch {
                // Runs until lifecycleScope is cancelled when the activity is destroyed; while
                // paused it only polls every 200 ms.
                while (true) {
                    if (settingViewModel.isPause.value == true) {
                        delay(200)
                    } else {
                        // Image mode reverses the direction, scrolling upward by -1 pixel per
                        // step.
                        val way = if (settingViewModel.isImage.value == true) -1 else 1
                        if (findViewById<NestedScrollView>(R.id.ns).canScrollVertically(way)) {
                            findViewById<NestedScrollView>(R.id.ns).scrollBy(0, way)
                            // Per-pixel delay is |110 - playVelocity| ms; for example, velocity 60
                            // gives 50 ms, about 20 px per second, and velocity 110 gives no
                            // delay.
                            delay((110 - settingViewModel.playVelocity).absoluteValue.toLong())
                        } else {
                            // At the end the loop keeps running but sets pause, which shows
                            // pauseView and waits for a tap.
                            settingViewModel.isPause.value = true
                        }
                    }
                }
            }
        }

        initListener()
        settingViewModel.textSize.observe(this) {
            // Base of 10 sp converted to pixels, plus the setting taken as pixels; with
            // scaledDensity 3 and a setting of 20 this gives 50 px.
            val size = 10 * resources.displayMetrics.scaledDensity + it
            findViewById<ImageTextView>(R.id.playText).setTextSize(TypedValue.COMPLEX_UNIT_PX, size)
        }
        settingViewModel.textColor.observe(this) {
            findViewById<ImageTextView>(R.id.playText).setTextColor(it)
        }
        settingViewModel.backgroundColor.observe(this) {
            findViewById<LinearLayoutCompat>(R.id.rootView).setBackgroundColor(it)
        }
        settingViewModel.isImage.observe(this) {
            findViewById<ImageTextView>(R.id.playText).isImageEnabled = it ?: false
            // Swaps the spacer sizes to match the new direction.
            fillView()
            // Mirrors the position as content height minus viewport height minus old scrollY;
            // content 3000, viewport 1000 and scrollY 500 give 1500.
            findViewById<NestedScrollView>(R.id.ns).scrollY =
                findViewById<LinearLayoutCompat>(R.id.nsContent).height -
                findViewById<NestedScrollView>(R.id.ns).height -
                findViewById<NestedScrollView>(R.id.ns).scrollY
        }
        settingViewModel.isHighlight.observe(this) {
            findViewById<View>(R.id.lightAreaTop).isVisible = it
            findViewById<View>(R.id.lightAreaBottom).isVisible = it
        }
        // Observed once the scroll view is laid out, so the bands are computed from its height.
        findViewById<NestedScrollView>(R.id.ns).post {
            settingViewModel.highlightArea.observe(this) {
                findViewById<View>(R.id.lightAreaTop).apply {
                    val layoutParams = this.layoutParams
                    // Each band is half the viewport times (1 - area); with height 1000 and area
                    // 0.4, each band is 300 px, leaving 400 px clear in the middle. Null counts as
                    // 0, so the bands fill both halves.
                    layoutParams.height = (this@LinesPlayActivity.findViewById<NestedScrollView>(R.id.ns).height / 2 * (1 - (it ?: 0f))).toInt()
                    setLayoutParams(layoutParams)
                }
                findViewById<View>(R.id.lightAreaBottom).apply {
                    val layoutParams = this.layoutParams
                    layoutParams.height = (this@LinesPlayActivity.findViewById<NestedScrollView>(R.id.ns).height / 2 * (1 - (it ?: 0f))).toInt()
                    setLayoutParams(layoutParams)
                }
            }
        }
        settingViewModel.notHighlightAlpha.observe(this) {
            // The alpha is inverted, so a setting of 0.3 gives the bands an alpha of 0.7.
            findViewById<View>(R.id.lightAreaTop).alpha = 1 - (it ?: 0f)
            findViewById<View>(R.id.lightAreaBottom).alpha = 1 - (it ?: 0f)
        }
        settingViewModel.isPause.observe(this) {
            findViewById<ImageView>(R.id.pauseView).isVisible = it
            // Each start of playback by a non-VIP user uses up one free play
            if (settingViewModel.isPause.value == false && AccountManager.getUser()?.isVip != true) {
                // This runs on every change to false, including the resume after the countdown, so
                // each start adds one to the stored count.
                AccountExtraInfo.selfAddInt("free_use_count_k")
            }
        }

        // The initial tab selection follows the current orientation, and landscape also gets a 12
        // dp bottom margin on the tab bar.
        findViewById<LinearLayoutCompat>(R.id.horizontalModel).isSelected =
            resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
        findViewById<LinearLayoutCompat>(R.id.verticalModel).isSelected =
            !findViewById<LinearLayoutCompat>(R.id.horizontalModel).isSelected
        if (findViewById<LinearLayoutCompat>(R.id.horizontalModel).isSelected) {
            val layoutParams = (findViewById<LinearLayoutCompat>(R.id.screenOriTab).layoutParams as FrameLayout.LayoutParams)
            layoutParams.bottomMargin = this@LinesPlayActivity.dp2px(12f)
            findViewById<LinearLayoutCompat>(R.id.screenOriTab).layoutParams = layoutParams
        }
    }

    private fun initListener() {
        findViewById<LinearLayoutCompat>(R.id.nsContent).setOnClickListener {
            // Starting is blocked only when paused, the user is not VIP, two or more starts are
            // already counted, and isExamples is exactly false. A null bean skips the check.
            if (settingViewModel.isPause.value == true && AccountManager.getUser()?.isVip != true && AccountExtraInfo.getInt("free_use_count_k") >= 2 && ticiBean?.isExamples == false) {
                openVipTipDialog.show()
                return@setOnClickListener
            }
            if (settingViewModel.isPause.value == true) {
                lifecycleScope.launch {
                    // Disabled so that taps during the countdown are ignored.
                    findViewById<LinearLayoutCompat>(R.id.nsContent).isEnabled = false
                    findViewById<TextView>(R.id.playCountDown).isVisible = true
                    // Shows delayPlay down to 1, one number per second; a delayPlay of 3 shows 3,
                    // 2, 1 and then plays, and 0 starts at once.
                    for (i in 0 until settingViewModel.delayPlay) {
                        findViewById<TextView>(R.id.playCountDown).text = (settingViewModel.delayPlay - i).toString()
                        delay(1000)
                    }
                    // It was paused when the countdown started, so this flip resumes playback.
                    settingViewModel.isPause.value = !(settingViewModel.isPause.value ?: false)
                    findViewById<LinearLayoutCompat>(R.id.nsContent).isEnabled = true
                    findViewById<TextView>(R.id.playCountDown).isVisible = false
                }
            } else {
                settingViewModel.isPause.value = !(settingViewModel.isPause.value ?: false)
            }
        }
        findViewById<ImageView>(R.id.playSetting).setOnClickListener {
            linesPlaySettingDialog.show()
        }
        findViewById<LinearLayoutCompat>(R.id.horizontalModel).setOnClickListener {
            // Taps on the tab that is already selected do nothing.
            if (it.isSelected) return@setOnClickListener
            // The new tab is selected either by onCreate, if the activity is recreated, or by
            // onConfigurationChanged, if the change is delivered here.
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        }
        findViewById<LinearLayoutCompat>(R.id.verticalModel).setOnClickListener {
            if (it.isSelected) return@setOnClickListener
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
    }

    @SuppressLint("SetTextI18n")
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        findViewById<LinearLayoutCompat>(R.id.horizontalModel).isSelected =
            newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE
        findViewById<LinearLayoutCompat>(R.id.verticalModel).isSelected =
            !findViewById<LinearLayoutCompat>(R.id.horizontalModel).isSelected
    }

    /**
     * Pads the text with spacers so it starts partway into the viewport and can scroll fully past.
     * In text mode the leading spacer is half the viewport and the trailing one is a full
     * viewport; image mode swaps them for upward scrolling.
     */
    private fun fillView() {
        findViewById<View>(R.id.playTextPre).apply {
            val layoutParams = this.layoutParams
            if (settingViewModel.isImage.value == true) {
                layoutParams.height = this@LinesPlayActivity.findViewById<NestedScrollView>(R.id.ns).height
            } else {
                layoutParams.height = this@LinesPlayActivity.findViewById<NestedScrollView>(R.id.ns).height / 2
            }
            setLayoutParams(layoutParams)
        }
        findViewById<View>(R.id.playTextNext).apply {
            val layoutParams = this.layoutParams
            if (settingViewModel.isImage.value == true) {
                layoutParams.height = this@LinesPlayActivity.findViewById<NestedScrollView>(R.id.ns).height / 2
            } else {
                layoutParams.height = this@LinesPlayActivity.findViewById<NestedScrollView>(R.id.ns).height
            }
            setLayoutParams(layoutParams)
        }
    }

    companion object {
        private const val TICI_DATA_KEY = "tici_data_k"

        /**
         * Serializes the bean to JSON under TICI_DATA_KEY, where ticiBean reads it back; a null
         * bean makes ticiBean null.
         */
        fun getIntent(context: Context, bean: TiciBean? = null): Intent {
            val intent = Intent(context, LinesPlayActivity::class.java)
            intent.putExtra(TICI_DATA_KEY, Gson().toJson(bean))
            return intent
        }
    }
}
