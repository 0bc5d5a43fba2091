/*
 * A floating window that scrolls a text block upward like a teleprompter, and that the user can
 * drag and resize. Its size lives in viewWidth and viewHeight and its position in currentX and
 * currentY; every drag or resize is followed by FloatManager.updateFloatView. Playback settings
 * sit in one WindowPlayParameter whose LiveData values the initView observers apply to the views,
 * and the settings window receives that same object. Starting playback checks a free-use counter
 * for non-VIP users, then runs a three-second countdown.
 */
package com.ixravo.ticiqi.window

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.widget.NestedScrollView
import androidx.lifecycle.lifecycleScope
import com.norritra.sign.AccountExtraInfo
import com.norritra.sign.AccountManager
import com.ixravo.ticiqi.R
import com.ixravo.ticiqi.bean.TiciBean
import com.xyzz.myutils.show.iLog
import com.xyzz.myutils.show.toast
import com.xyzz.myutils.utils.dp2px
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * With only the primary constructor, ticiBean stays null, so the content shows no text and the VIP
 * gate in the play handler never blocks.
 */
class HomeLinePlayWindow(
    context: Context,
    attributeSet: AttributeSet? = null,
    defStyle: Int = 0
) : FloatView(context, attributeSet, defStyle) {
    constructor(
        context: Context,
        ticiBean: TiciBean
    ): this(context) {
        // The bean is read on attach to seed currentPlayLines, and is also passed on to the
        // landscape window.
        this.ticiBean = ticiBean
    }

    /**
     * Both sizes are in pixels. setViewWidth caps width at the screen width, and setViewHeight
     * caps height at the space below currentY minus 20dp.
     */
    private var viewWidth: Int = 0
    private var viewHeight: Int = 0

    init {
        viewWidth = resources.displayMetrics.widthPixels - dp2px(26f)
        // For example, a 2340px tall screen at density 3 loses 391dp, which is 1173px, leaving a
        // height of 1167px.
        viewHeight = resources.displayMetrics.heightPixels - dp2px(391f)
        LayoutInflater.from(context).inflate(R.layout.window_home_lines_play, this, true)
        currentX = (resources.displayMetrics.widthPixels - viewWidth) / 2
        // This works out to a top edge 126dp below the screen top, because 391dp minus 265dp is
        // 126dp. currentX above leaves 13dp on each side.
        currentY = resources.displayMetrics.heightPixels - dp2px(265f) - viewHeight
    }

    /**
     * This caps only the upper bound. The 80dp minimum is applied by the resize handler before it
     * calls this.
     */
    private fun setViewWidth(value: Int) {
        viewWidth = if (value > resources.displayMetrics.widthPixels) {
            resources.displayMetrics.widthPixels
        } else {
            value
        }
    }

    private fun setViewHeight(value: Int) {
        // The cap depends on currentY, so a lower window gets less room. With a 2340px screen,
        // currentY at 378 and 20dp equal to 60px, the cap is 1902px.
        viewHeight = if (value > (resources.displayMetrics.heightPixels - currentY - dp2px(20f))) {
            (resources.displayMetrics.heightPixels - currentY - dp2px(20f))
        } else {
            value
        }
    }

    override fun getViewWidth(): Int {
        return viewWidth
    }

    override fun getViewHeight(): Int {
        return viewHeight
    }

    private var moveX: Float = 0f
    private var moveY: Float = 0f

    /**
     * Raw screen coordinates are used so the deltas don't shift as the window itself moves. Each
     * MOVE takes its delta from the previous event, not from the DOWN point.
     */
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        return if (event == null) {
            super.onTouchEvent(event)
        } else {
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    moveX = event.rawX
                    moveY = event.rawY
                }

                MotionEvent.ACTION_MOVE -> {
                    val dx = event.rawX - moveX
                    val dy = event.rawY - moveY
                    moveX = event.rawX
                    moveY = event.rawY
                    moveView(dx, dy)

                    //更新显示View
                    FloatManager.updateFloatView(this)
                }
            }
            // Every event, handled or not, still goes to the superclass, and its result is
            // returned.
            super.onTouchEvent(event)
        }
    }

    //当前播放的词句
    private var ticiBean: TiciBean? = null

    //悬浮窗播放参数类
    val windowPlayParameter by lazy {
        // Created lazily on first use. The settings button hands this same instance to
        // LinePlaySettingWindow, so changes made there reach the observers here.
        WindowPlayParameter()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Setting this value feeds the currentPlayLines observer, which shows the bean's text in
        // the content view.
        windowPlayParameter.currentPlayLines.value = ticiBean
        initListener()

        // The window can shrink no smaller than 80dp wide by 40dp high.
        val minWidth = dp2px(80f)
        val minHeight = minWidth / 2
        var startX = 0f
        var startY = 0f
        // upWindow works as a resize handle. Returning true consumes its touch stream, so these
        // drags never reach the window's own onTouchEvent move handling.
        findViewById<ImageView>(R.id.upWindow).setOnTouchListener { _, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    startX = event.rawX
                    startY = event.rawY
                }

                MotionEvent.ACTION_MOVE -> {
                    val dx = (event.rawX - startX)
                    val dy = (event.rawY - startY)
                    startX = event.rawX
                    startY = event.rawY

                    // Width grows by twice the drag because currentX re-centres the window, so
                    // each side edge follows the finger. For example, 600 px dragged 10 px becomes
                    // 620 px and currentX moves 10 px left.
                    val widthTmp = (viewWidth.toFloat() + dx * 2)
                    if (widthTmp < minWidth) {
                        setViewWidth(minWidth)
                    } else {
                        setViewWidth(widthTmp.roundToInt())
                    }
                    currentX = (resources.displayMetrics.widthPixels - viewWidth) / 2

                    // Height changes by the plain drag distance, because currentY stays fixed and
                    // only the bottom edge follows the finger.
                    val heightTmp = (viewHeight.toFloat() + dy)
                    if (heightTmp < minHeight) {
                        setViewHeight(minHeight)
                    } else {
                        setViewHeight(heightTmp.roundToInt())
                    }
                    FloatManager.updateFloatView(this)
                }
            }
            return@setOnTouchListener true
        }
    }

    override fun initView() {
        // Posting waits until layout has run, so canScrollVertically sees the measured content.
        findViewById<NestedScrollView>(R.id.nsWindow).post {
            lifecycleScope.launch {
                // While paused, the loop polls every 200ms. Otherwise it scrolls one pixel per
                // step and pauses itself once the bottom is reached.
                while (true) {
                    //执行挂起，判断是否暂停了滚动
                    if (windowPlayParameter.isPause.value == true) {
                        delay(200)
                        continue
                    }
                    //还能向下滚动则继续滚动
                    if (findViewById<NestedScrollView>(R.id.nsWindow).canScrollVertically(1)) {
                        findViewById<NestedScrollView>(R.id.nsWindow).scrollBy(0, 1)
                        // Delay per pixel is 110 minus playVelocity. A velocity of 100 gives 10ms
                        // per pixel (about 100px a second), and 10 gives 100ms. abs keeps the
                        // delay non-negative if the velocity passes 110.
                        delay(abs(110 - windowPlayParameter.playVelocity).toLong())
                    } else {
                        //暂停滚动
                        windowPlayParameter.isPause.value = true
                    }
                }
            }
        }

        //设置:是否暂停
        windowPlayParameter.isPause.observe(this) {
            // Selected means playing. The play button's click handler reads this flag to choose
            // between starting and pausing.
            findViewById<ImageView>(R.id.playBtnWindow).isSelected = !it
            //统计使用次数
            if (!it) {
                //检查是否是VIP
                if (AccountManager.getUser()?.isVip() != true) {
                    // Each unpause by a non-VIP user adds one to this counter. The play handler
                    // blocks further starts once it reaches 2.
                    AccountExtraInfo.selfAddInt("free_use_count_k")
                }
            }
        }

        //设置:阅读区域比例
        findViewById<NestedScrollView>(R.id.nsWindow).post {
            // Observed inside post so nsWindow already has a height. readArea is a fraction of it:
            // 0.3 with a 1000px scroll view makes both marker views 300px.
            windowPlayParameter.readArea.observe(this) {
                findViewById<View>(R.id.readArea).apply {
                    layoutParams.height =
                        (it * this@HomeLinePlayWindow.findViewById<NestedScrollView>(R.id.nsWindow).height).toInt()
                    // Assigning layoutParams back is what makes the changed height take effect in
                    // layout.
                    layoutParams = layoutParams
                }
                findViewById<View>(R.id.readArea2).apply {
                    layoutParams.height =
                        (it * this@HomeLinePlayWindow.findViewById<NestedScrollView>(R.id.nsWindow).height).toInt()
                    layoutParams = layoutParams
                }
            }
        }

        //设置:简单模式或专业模式
        windowPlayParameter.simpleModel.observe(this) {
            // Simple mode hides both the top and bottom control bars; otherwise both are shown.
            findViewById<ConstraintLayout>(R.id.topView).visibility = if (!it) {
                View.VISIBLE
            } else {
                View.GONE
            }
            findViewById<ConstraintLayout>(R.id.bottomView).visibility = if (it) {
                View.GONE
            } else {
                View.VISIBLE
            }
        }

        //设置:字体大小
        windowPlayParameter.textSize.observe(this) {
            // The size in pixels is 10sp converted by scaledDensity plus the setting. With
            // scaledDensity 3 and a setting of 30, that is 60px.
            findViewById<TextView>(R.id.contentWindow).setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                10 * resources.displayMetrics.scaledDensity + it
            )
        }

        //设置:字体颜色
        windowPlayParameter.textColor.observe(this) {
            findViewById<TextView>(R.id.contentWindow).setTextColor(it)
        }

        //设置:背景透明度
        windowPlayParameter.backgroundAlpha.observe(this) {
            findViewById<View>(R.id.backgroundView).alpha = it
        }

        //设置当前播放的词句
        windowPlayParameter.currentPlayLines.observe(this) {
            findViewById<TextView>(R.id.contentWindow).text = it?.text
        }

        //设置快捷启动的App
        findViewById<LinearLayoutCompat>(R.id.openApps).let {
            // Each ImageView child's tag is split on commas. The first part is used as a package
            // name, and the last part appears in the not-installed toast.
            val count = it.childCount
            if (count > 0) {
                for (i in 0 until count) {
                    it.getChildAt(i).let { child ->
                        if (child is ImageView) {
                            val split = child.tag?.toString()?.split(",")
                            if (split == null) {
                                child.setOnClickListener {
                                    // A child with no tag instead fires a video capture intent
                                    // with the camera facing extra set to 1.
                                    val intent = Intent("android.media.action.VIDEO_CAPTURE")
                                    intent.putExtra(
                                        "android.intent.extras.CAMERA_FACING",
                                        1
                                    )
                                    context.startActivity(intent)
                                }
                                // This returns from the per-child let only, so the loop goes on to
                                // the next child.
                                return@let
                            }
                            try {
                                // If the package is found, its icon replaces the layout's image.
                                // Any exception leaves the original image in place and is only
                                // logged.
                                context.packageManager.getApplicationInfo(
                                    split.first(),
                                    PackageManager.GET_META_DATA
                                ).let { info ->
                                    child.setImageDrawable(info.loadIcon(context.packageManager))
                                }
                            } catch (e: Exception) {
                                iLog("未安装,${split}")
                            }
                            child.setOnClickListener {
                                // Any exception from the launch lookup or startActivity falls into
                                // the catch and shows the toast.
                                try {
                                    //在已注册的应用中找到对应应用
                                    val launchIntent =
                                        context.packageManager.getLaunchIntentForPackage(split.first())
                                    //启动应用程序
                                    context.startActivity(launchIntent)
                                } catch (e: Exception) {
                                    toast("手机未安装" + split.last())
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    //横屏
    private fun revolveWindow() {
        // The landscape window gets this window's reference, and this window is hidden rather than
        // removed.
        FloatManager.pushFloatView(
            LandscapeHomeLinePlayWindow(
                context,
                ticiBean,
                this
            )
        )
        visibility = View.GONE
    }

    /**
     * Wires the close, rotate, app-row, small-window, play/pause and settings buttons. Before
     * opening a new settings window, the settings button removes any LinePlaySettingWindow already
     * shown.
     */
    private fun initListener() {
        //关闭
        findViewById<ImageView>(R.id.closeWindow).setOnClickListener {
            // Close removes every floating view, not just this one.
            FloatManager.removeAll()
        }
        //横屏
        findViewById<ImageView>(R.id.revolveWindow).setOnClickListener {
            revolveWindow()
        }
        //辅助悬浮窗
        findViewById<ImageView>(R.id.videoWindow).setOnClickListener {
            findViewById<HorizontalScrollView>(R.id.openOtherApp).apply {
                visibility = if (!it.isSelected) {
                    View.VISIBLE
                }else{
                    View.GONE
                }
            }
            // The selected state is made to mirror whether the app row is now visible.
            it.isSelected = findViewById<HorizontalScrollView>(R.id.openOtherApp).visibility == View.VISIBLE
        }
        //看小窗
        findViewById<ImageView>(R.id.seeWindow).setOnClickListener {
            // Playback is paused before EnterWindow is pushed.
            windowPlayParameter.isPause.value = true
            FloatManager.pushFloatView(
                EnterWindow(
                    context,
                    this
                )
            )
        }
        //播放/暂停
        findViewById<ImageView>(R.id.playBtnWindow).setOnClickListener {
            //检查
            if (!it.isSelected) {
                // A non-VIP user whose counter is at least 2 is sent to the VIP tip unless the
                // bean is an example. A null bean makes the isExamples check false, so playback
                // goes ahead.
                if (!(AccountManager.getUser()
                        ?.isVip() == true) && AccountExtraInfo.getInt("free_use_count_k") >= 2
                ) {
                    if (ticiBean?.isExamples == false) {
                        FloatManager.pushFloatView(OpenVipTipWindow(context))
                        return@setOnClickListener
                    }
                }
            }

            if (!it.isSelected) {
                // The button is disabled during the countdown so repeated taps can't start more
                // countdowns. The countdown window shows 3, 2 and 1, one second each.
                lifecycleScope.launch {
                    findViewById<ImageView>(R.id.playBtnWindow).isEnabled = false
                    val countDownWindow = CountDownWindow(context)
                    FloatManager.pushFloatView(countDownWindow)
                    repeat(3) { t ->
                        countDownWindow.text = 3 - t
                        delay(1000)
                    }
                    FloatManager.removeView(countDownWindow)
                    findViewById<ImageView>(R.id.playBtnWindow).isEnabled = true
                    // isSelected is still false here, because only the isPause observer flips it,
                    // so this sets isPause to false and starts scrolling.
                    windowPlayParameter.isPause.value = it.isSelected
                }
            } else {
                // While playing, isSelected is true, so this pauses at once with no countdown.
                windowPlayParameter.isPause.value = it.isSelected
            }
        }
        //词句小窗设置
        findViewById<ImageView>(R.id.windowPlaySetting).setOnClickListener {
            //移除已有页面
            FloatManager.getAllView().firstOrNull { view -> view is LinePlaySettingWindow }?.let { view ->
                FloatManager.removeView(view)
            }
            //重新展示
            FloatManager.pushFloatView(
                LinePlaySettingWindow(
                    context,
                    windowPlayParameter
                )
            )
        }
    }

}
