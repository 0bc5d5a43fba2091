/*
 * Base class for views shown as their own system overlay windows. Subclasses supply the size and
 * an initView hook, and keep their position in currentX and currentY. updateParams copies position
 * and size into a single WindowManager.LayoutParams object, which is reused for the add and for
 * every later update, so flags set on it persist. The view also serves as its own LifecycleOwner
 * and ViewModelStoreOwner: its lifecycle follows inflation, attach, draw, visibility and detach,
 * and its view models are cleared once it is detached.
 */
package com.ixravo.ticiqi.window

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.PixelFormat
import android.os.Build
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import com.xyzz.myutils.show.iLog

@SuppressLint("ViewConstructor")
abstract class FloatView @JvmOverloads constructor(context: Context, set: AttributeSet? = null, defSty: Int = 0) :
    FrameLayout(context, set, defSty), LifecycleOwner, ViewModelStoreOwner {
    private val lifecycleRegistry = LifecycleRegistry(this)

    abstract fun getViewHeight(): Int
    abstract fun getViewWidth(): Int

    /**
     * Built on first use instead of in the constructor, so an overriding initWmParams runs after
     * the subclass's own fields are set up.
     */
    private val wmParams: WindowManager.LayoutParams by lazy {
        WindowManager.LayoutParams().apply {
            initWmParams(this)
        }
    }

    init {
        lifecycleRegistry.currentState = Lifecycle.State.INITIALIZED
    }

    override fun getLifecycle(): Lifecycle {
        return lifecycleRegistry
    }

    val lp get() = wmParams

    // 将view中的变量更新到wmParam中
    fun updateParams(): WindowManager.LayoutParams {
        // Only x, y, width and height are refreshed here; flags and the other values from
        // initWmParams or the flag methods are left untouched.
        wmParams.x = currentX
        wmParams.y = currentY
        wmParams.width = getViewWidth()
        wmParams.height = getViewHeight()
        return wmParams
    }

    // 初始化wmParams,可以重写以实现自定义的属性
    protected open fun initWmParams(layoutParams: WindowManager.LayoutParams) {
        layoutParams.apply {
            packageName = context.packageName
            flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL or
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or
                    WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN or
                    WindowManager.LayoutParams.FLAG_SCALED or
                    WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR or
                    WindowManager.LayoutParams.FLAG_SPLIT_TOUCH

            // TYPE_APPLICATION_OVERLAY is the overlay type apps must use from Android 8.0;
            // TYPE_PHONE covers older versions.
            type = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) WindowManager.LayoutParams.TYPE_PHONE
            else WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
            format = PixelFormat.RGBA_8888
            // TOP | START makes x and y offsets from the top-left corner of the screen, which
            // matches the bounds that moveView clamps to.
            gravity = Gravity.TOP or Gravity.START
            width = ViewGroup.LayoutParams.WRAP_CONTENT
            height = ViewGroup.LayoutParams.WRAP_CONTENT
            x = 0
            y = 0
        }

    }

    /**
     * 向wmParams中添加一个flag,并通过FloatManager更新
     */
    fun addParamsFlag(flag: Int) {
        // If the view has not been added yet, the update fails and is logged, but the flag stays
        // in wmParams and takes effect when the view is added.
        wmParams.flags = wmParams.flags or flag
        FloatManager.updateFloatView(this)
    }


    /**
     * 从wmParams中移除一个flag,并通过FloatManager更新
     */
    fun removeParamsFlag(flag: Int) {
        wmParams.flags = wmParams.flags and flag.inv()
        FloatManager.updateFloatView(this)
    }

    // 禁止接受触摸事件
    open fun closeTouchable() {
        wmParams.flags = wmParams.flags or WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
        FloatManager.updateFloatView(this)
    }

    // 可以接受触摸事件
    open fun openTouchable() {
        wmParams.flags = wmParams.flags and WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE.inv()
        FloatManager.updateFloatView(this)
    }

    // 当前窗口位置
    var currentX = 0
    var currentY = 0

    // The fraction of a pixel that a move leaves over is kept for the next one, so slow drags add up.
    private var restX = 0f
    private var restY = 0f

    // 移动View的位置
    protected open fun moveView(xOff: Float, yOff: Float) {
        val x = currentX + restX + xOff
        val y = currentY + restY + yOff
        // toInt truncates toward zero. For example, currentX 100, restX 0.4 and xOff 0.3 give x =
        // 100.7, so currentX stays 100 and restX becomes 0.7.
        currentX = x.toInt()
        currentY = y.toInt()
        restX = x - currentX
        restY = y - currentY
        // Clamps to the range 0 to screen size minus view size, checking the upper bound first, so
        // a view larger than the screen ends at 0. The remainder is kept even when a clamp
        // applies.
        if (currentX >= resources.displayMetrics.widthPixels - getViewWidth()) currentX =
            resources.displayMetrics.widthPixels - getViewWidth()
        if (currentY >= resources.displayMetrics.heightPixels - getViewHeight()) currentY =
            resources.displayMetrics.heightPixels - getViewHeight()
        if (currentX <= 0) currentX = 0
        if (currentY <= 0) currentY = 0
    }

    protected open fun onPositionChange() {}


    open fun addToWindowsManager(windowManager: WindowManager): Boolean {
        try {
            // Returning false on failure tells FloatManager.pushFloatView not to stack the view.
            windowManager.addView(this, updateParams())
        } catch (e: Exception) {
            iLog("添加失败")
            this@FloatView.iLog(e.stackTraceToString())
            return false
        }
        return true
    }

    open fun removeFromWindowsManager(windowManager: WindowManager) {
        // Failures, such as removing a view that was never added, are logged and swallowed, so
        // FloatManager.removeView still drops the view from its stack.
        try {
            windowManager.removeView(this)
        } catch (e: Exception) {
            iLog("移除失败")
        }
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        lifecycleRegistry.currentState = Lifecycle.State.CREATED
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // RESUMED is set only here, so after a visibility drop to STARTED the lifecycle returns to
        // RESUMED on the next draw.
        lifecycleRegistry.currentState = Lifecycle.State.RESUMED
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        lifecycleRegistry.currentState = Lifecycle.State.STARTED
        // Runs on every attach, so a view that is removed and added again gets initView a second
        // time.
        initView()
    }

    abstract fun initView()

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Clearing the store calls onCleared on every ViewModel it holds before the lifecycle is
        // marked DESTROYED.
        viewModelStore.clear()
        lifecycleRegistry.currentState = Lifecycle.State.DESTROYED
    }

    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        if (visibility != View.VISIBLE) lifecycleRegistry.currentState = Lifecycle.State.STARTED
    }

    override fun onWindowVisibilityChanged(visibility: Int) {
        super.onWindowVisibilityChanged(visibility)
        if (visibility != View.VISIBLE) lifecycleRegistry.currentState = Lifecycle.State.STARTED
    }


    private val store = ViewModelStore()

    override fun getViewModelStore(): ViewModelStore {
        return store
    }

}
