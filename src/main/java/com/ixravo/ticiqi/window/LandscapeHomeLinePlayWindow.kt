/*
 * A landscape floating window that scrolls a block of text upward one pixel at a time and lets the
 * user resize, drag and control it. It shares `homeLinePlayWindow.windowPlayParameter` with the
 * home window: that object's LiveData fields (pause state, speed, text size, colour, alpha, read
 * area, simple mode and current lines) drive this view through observers set up in `initView`.
 * `homeLinePlayWindow` has to be assigned through the secondary constructor before the view is
 * attached, because `onAttachedToWindow` reads it. Size and position live in `viewWidth`,
 * `viewHeight`, `currentX` and `currentY`, and each drag or resize calls
 * `FloatManager.updateFloatView` afterwards.
 */
package com.ixravo.ticiqi.window

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.forEach
import androidx.core.widget.NestedScrollView
import androidx.lifecycle.lifecycleScope
import com.norritra.sign.AccountExtraInfo
import com.norritra.sign.AccountManager
import com.ixravo.ticiqi.R
import com.ixravo.ticiqi.bean.TiciBean
import com.xyzz.myutils.show.iLog
import com.xyzz.myutils.show.toast
import com.xyzz.myutils.utils.dp2px
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class LandscapeHomeLinePlayWindow @JvmOverloads constructor(
    context: Context, attributeSet: AttributeSet? = null, defStyle: Int = 0
) : FloatView(context, attributeSet, defStyle) {

    /**
     * Delegates to the primary constructor first, so `init` has already inflated the layout and
     * set the size before the bean and the home window are stored.
     */
    constructor(context: Context, ticiBean: TiciBean?, homeLinePlayWindow: HomeLinePlayWindow) : this(
        context
    ) {
        this.ticiBean = ticiBean
        this.homeLinePlayWindow = homeLinePlayWindow
    }

    lateinit var homeLinePlayWindow: HomeLinePlayWindow

    private var moveX: Float = 0F //位移
    private var moveY: Float = 0F

    private var viewHeight = 0
    /**
     * Caps the height at the screen height in pixels. Smaller values are kept as given.
     */
    private fun setViewHeight(value: Int) {
        viewHeight = if (value > resources.displayMetrics.heightPixels)
            resources.displayMetrics.heightPixels
        else value
    }

    private var viewWidth = 0
    /**
     * Caps the width at `widthPixels - currentY`. For example, with `widthPixels` 2400 and
     * `currentY` 108, any value above 2292 becomes 2292.
     */
    private fun setViewWidth(value: Int) {
        viewWidth = if (value > (resources.displayMetrics.widthPixels - currentY))
            resources.displayMetrics.widthPixels - currentY
        else value
    }

    /**
     * Set only by the secondary constructor. On attach it is published as the current lines. Its
     * `isExamples` flag can also allow playback without the free-use limit.
     */
    private var ticiBean: TiciBean? = null

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        // Publishing the bean here fires the `currentPlayLines` observer, which fills the text
        // view.
        homeLinePlayWindow.windowPlayParameter.currentPlayLines.value = ticiBean
        initListener()

        // The resize handle keeps the window at least 80dp wide and half that tall. At density 3
        // that is 240 by 120 px, and the height uses integer division.
        val minWidth = dp2px(80f)
        val minHeight = minWidth / 2
        var mx = 0f
        var my = 0f
        findViewById<ImageView>(R.id.upWindow).setOnTouchListener { _, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    mx = event.rawX
                    my = event.rawY
                }

                MotionEvent.ACTION_MOVE -> {
                    val offsetX = event.rawX - mx
                    val offsetY = event.rawY - my

                    // Storing the latest raw position makes each offset incremental rather than
                    // measured from the initial touch.
                    mx = event.rawX
                    my = event.rawY

                    if (viewWidth + offsetX < minWidth) {
                        setViewWidth(minWidth)
                    } else {
                        setViewWidth((viewWidth + offsetX).roundToInt())
                    }

                    if (viewHeight + offsetY < minHeight) {
                        setViewHeight(minHeight)
                    } else {
                        setViewHeight((viewHeight + offsetY).roundToInt())
                    }

                    FloatManager.updateFloatView(this)
                }
            }
            // Returning true consumes every event on the handle, so resizing never also drags the
            // window.
            return@setOnTouchListener true
        }
    }

    override fun initView() {


        // Posted so the scroll view has been laid out before `canScrollVertically` is queried.
        findViewById<NestedScrollView>(R.id.nsWindow).post {

            lifecycleScope.launch {
                // While paused, the loop polls every 200 ms. Otherwise it scrolls 1 px and waits
                // `|110 - playVelocity|` ms; for example, a speed of 100 gives 10 ms per pixel.
                // Reaching the bottom sets `isPause` to true, which returns the loop to polling.
                // The loop stops only when `lifecycleScope` is cancelled.
                while (true) {
                    if (homeLinePlayWindow.windowPlayParameter.isPause.value == true) {
                        delay(200L)
                        continue
                    }

                    if (findViewById<NestedScrollView>(R.id.nsWindow).canScrollVertically(1)) {
                        findViewById<NestedScrollView>(R.id.nsWindow).scrollBy(0, 1)
                        delay(abs(110 - homeLinePlayWindow.windowPlayParameter.playVelocity).toLong())
                    } else {
                        homeLinePlayWindow.windowPlayParameter.isPause.value = true
                    }
                }
            }

        }

        homeLinePlayWindow.windowPlayParameter.textSize.observe(this) {
            // The stored size is treated as pixels on top of a 10sp base. For example, a value of
            // 30 with `scaledDensity` 3 gives 60 px.
            findViewById<TextView>(R.id.contentWindow).setTextSize(
                TypedValue.COMPLEX_UNIT_PX, it.toFloat() + (10 * resources.displayMetrics.scaledDensity)
            )
        }

        homeLinePlayWindow.windowPlayParameter.textColor.observe(this) {
            findViewById<TextView>(R.id.contentWindow).setTextColor(it)
        }

        homeLinePlayWindow.windowPlayParameter.backgroundAlpha.observe(this) {
            findViewById<View>(R.id.backgroundView).setAlpha(it)
        }

        homeLinePlayWindow.windowPlayParameter.isPause.observe(this) {
            // A selected play button means "playing". Each switch to unpaused by a non-VIP user
            // adds one to `free_use_count_k`, which the play button checks later.
            findViewById<ImageView>(R.id.playBtnWindow).isSelected = !it
            if (it == false && AccountManager.user?.isVip != true) {
                AccountExtraInfo.selfAddInt("free_use_count_k")
            }
        }

        // Posted so that `nsWindow.height` is measured. Both read-area views get the fraction `v`
        // of that height; for example, 0.3 of 600 px gives 180 px.
        findViewById<NestedScrollView>(R.id.nsWindow).post {
            homeLinePlayWindow.windowPlayParameter.readArea.observe(this) { v ->
                findViewById<View>(R.id.readArea).run {
                    val layoutParams = layoutParams
                    layoutParams.height =
                        (v * this@LandscapeHomeLinePlayWindow.findViewById<NestedScrollView>(R.id.nsWindow).height).toInt()
                    this.layoutParams = layoutParams
                }

                findViewById<View>(R.id.readArea2).run {
                    val layoutParams = layoutParams
                    layoutParams.height =
                        (v * this@LandscapeHomeLinePlayWindow.findViewById<NestedScrollView>(R.id.nsWindow).height).toInt()
                    this.layoutParams = layoutParams
                }
            }
        }

        homeLinePlayWindow.windowPlayParameter.simpleModel.observe(this) {
            // Simple mode hides both the top and bottom bars, leaving only the scrolling text.
            findViewById<ConstraintLayout>(R.id.topView).visibility = if (it) View.GONE else View.VISIBLE
            findViewById<ConstraintLayout>(R.id.bottomView).visibility = if (it) View.GONE else View.VISIBLE
        }

        homeLinePlayWindow.windowPlayParameter.currentPlayLines.observe(this) {
            findViewById<TextView>(R.id.contentWindow).text = it?.text
        }

        findViewById<LinearLayoutCompat>(R.id.openApps).forEach {
            if (it is ImageView) {
                // tag 为 "包名,应用名"，没有 tag 的图标打开前置摄像头录像
                val split = it.tag?.toString()?.split(",")
                // The split is taken from the tag text, so a tag without a comma makes `first()`
                // and `last()` the same string.
                if (split == null) {
                    it.setOnClickListener {
                        val intent = Intent("android.media.action.VIDEO_CAPTURE")
                        intent.putExtra("android.intent.extras.CAMERA_FACING", 1)
                        context.startActivity(intent)
                    }
                } else {
                    try {
                        // If the package lookup throws, only a log line is written and the icon
                        // from the layout stays.
                        it.setImageDrawable(
                            context.packageManager.getApplicationInfo(
                                split.first(),
                                PackageManager.GET_META_DATA
                            ).loadIcon(context.packageManager)
                        )
                    } catch (e: Exception) {
                        iLog("未安装,$split")
                    }

                    it.setOnClickListener {
                        // Any exception while building or starting the launch intent shows the
                        // not-installed toast.
                        try {
                            val launchIntentForPackage =
                                context.packageManager.getLaunchIntentForPackage(split.first())
                            context.startActivity(launchIntentForPackage)
                        } catch (e: Exception) {
                            // split.last() is the app name part of the tag.
                            toast("手机未安装" + split.last())
                        }

                    }
                }
            }
        }

    }

    /**
     * Forces landscape on the window parameters before the base class applies its own settings.
     */
    override fun initWmParams(layoutParams: WindowManager.LayoutParams) {
        layoutParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        super.initWmParams(layoutParams)
    }

    private fun initListener() {
        findViewById<ImageView>(R.id.closeWindow).setOnClickListener {
            // Closes every floating view, not only this one.
            FloatManager.removeAll()
        }

        findViewById<ImageView>(R.id.revolveWindow).setOnClickListener {
            // Removes this window and shows the home window again. Playback state stays in the
            // shared parameter object.
            FloatManager.removeView(this)
            homeLinePlayWindow.visibility = View.VISIBLE
        }

        findViewById<ImageView>(R.id.videoWindow).setOnClickListener { v ->
            findViewById<HorizontalScrollView>(R.id.openOtherApp).let {
                // Toggles the app strip. The icon's selected state is then re-read from the
                // resulting visibility, so the two stay in step.
                it.visibility = if (!v.isSelected) View.VISIBLE else View.GONE
            }

            v.isSelected = findViewById<HorizontalScrollView>(R.id.openOtherApp).visibility == View.VISIBLE

        }

        findViewById<ImageView>(R.id.seeWindow).setOnClickListener {
            // Pauses before switching, so the scroll loop stops advancing while `EnterWindow` is
            // shown with the same home window.
            homeLinePlayWindow.windowPlayParameter.isPause.value = true
            FloatManager.removeView(this)
            FloatManager.pushFloatView(
                EnterWindow(
                    context,
                    homeLinePlayWindow
                )
            )
        }

        findViewById<ImageView>(R.id.playBtnWindow).setOnClickListener { view ->

            if (view.isSelected) {
                homeLinePlayWindow.windowPlayParameter.isPause.value =
                    view.isSelected
            } else {

                // Playback may start if the user is VIP, or fewer than two free starts have been
                // counted, or `isExamples` is true or null (`!= false`).
                if (
                    AccountManager.user?.isVip == true ||
                    AccountExtraInfo.getInt("free_use_count_k") < 2 ||
                    ticiBean?.isExamples != false
                ) {

                    // Shows a 3, 2, 1 countdown one second apart with the button disabled to block
                    // repeat taps. It then writes `view.isSelected`, which is still false, so
                    // `isPause` becomes false and scrolling starts.
                    lifecycleScope.launch {
                        findViewById<ImageView>(R.id.playBtnWindow).isEnabled = false
                        val countDownWindow = CountDownWindow(context)
                        FloatManager.pushFloatView(countDownWindow)
                        repeat(3) {
                            countDownWindow.text = 3 - it
                            delay(1000)
                        }
                        FloatManager.removeView(countDownWindow)
                        findViewById<ImageView>(R.id.playBtnWindow).isEnabled = true
                        homeLinePlayWindow.windowPlayParameter.isPause.value =
                            view.isSelected
                    }
                } else {
                    FloatManager.pushFloatView(
                        OpenVipTipWindow(
                            context
                        )
                    )
                }
            }


        }

        findViewById<ImageView>(R.id.windowPlaySetting).setOnClickListener {
            // Removes any settings window already open, so this button never stacks a second one.
            FloatManager.getAllView().filter { it is LinePlaySettingWindow }.getOrNull(0)?.run {
                FloatManager.removeView(this)
            }
            FloatManager.pushFloatView(
                LinePlaySettingWindow(
                    context,
                    homeLinePlayWindow.windowPlayParameter
                )
            )
        }
    }

    /**
     * The size hooks of the base class return the clamped values kept in this class, not measured
     * ones.
     */
    override fun getViewWidth(): Int {
        return viewWidth
    }

    override fun getViewHeight(): Int {
        return viewHeight
    }

    init {
        // Height is taken from the display width minus 36dp and width from the display height
        // minus 391dp, so the axes are swapped relative to the current metrics. For example, with
        // `widthPixels` 1080 and 36dp = 108 px, `viewHeight` is 972 and `currentY` is 108, placing
        // the bottom edge at 1080.
        viewHeight = resources.displayMetrics.widthPixels - dp2px(36f)
        viewWidth = resources.displayMetrics.heightPixels - dp2px(391f)
        LayoutInflater.from(context).inflate(R.layout.window_home_lines_play, this, true)
        currentX = 0
        currentY = resources.displayMetrics.widthPixels - viewHeight
    }

    /**
     * Drags the whole window. Offsets come from raw screen coordinates and the stored last
     * position, so every move event shifts the window by its own delta before `FloatManager` is
     * told to refresh it.
     */
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        if (event == null) {
            return super.onTouchEvent(event)
        }
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                moveX = event.rawX
                moveY = event.rawY
            }

            MotionEvent.ACTION_MOVE -> {
                val offsetX = event.rawX - moveX
                val offsetY = event.rawY - moveY

                moveX = event.rawX
                moveY = event.rawY

                moveView(offsetX, offsetY)

                FloatManager.updateFloatView(this)
            }
        }
        // The result of the base class decides whether later move events in the gesture still
        // arrive here.
        return super.onTouchEvent(event)
    }

}
