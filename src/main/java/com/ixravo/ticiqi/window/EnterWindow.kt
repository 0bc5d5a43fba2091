/*
 * A small square floating button that can stand in for a HomeLinePlayWindow. Building it with that
 * window hides the window, and tapping the button shows the window again and removes the button
 * through FloatManager. Dragging moves it with FloatView.moveView and sends each new position to
 * FloatManager, and a drag past a small threshold cancels the tap.
 */
package com.ixravo.ticiqi.window

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import com.ixravo.ticiqi.R
import com.xyzz.myutils.utils.dp2px
import kotlin.math.abs

class EnterWindow : FloatView {

    private val windowWidth = dp2px(this, 50F)

    constructor(context: Context, attributeSet: AttributeSet? = null, defSty: Int = 0) : super(
        context,
        attributeSet,
        defSty
    ) {
        LayoutInflater.from(context).inflate(R.layout.window_enter, this, true)
        // Starts at the right edge, one window size above the point a third of the way down the
        // screen.
        this.currentX = resources.displayMetrics.widthPixels - windowWidth
        this.currentY = resources.displayMetrics.heightPixels / 3 - windowWidth

    }

    constructor(
        context: Context, homeLinePlayWindow: HomeLinePlayWindow
    ) : this(context) {
        this.homeLinePlayWindow = homeLinePlayWindow
        homeLinePlayWindow.visibility = View.GONE
        this.tag = homeLinePlayWindow
    }

    override fun getViewWidth(): Int = windowWidth

    override fun getViewHeight(): Int = windowWidth
    override fun initView() {
        setOnClickListener {
            homeLinePlayWindow?.visibility = View.VISIBLE
            FloatManager.removeView(this)
        }
    }

    /**
     * Also set as the view's tag by the second constructor; it stays null when the button is built
     * with only a context, and the click then just removes the button.
     */
    private var homeLinePlayWindow: HomeLinePlayWindow? = null

    private var moveX = 0F
    private var moveY = 0F
    private var moveTotal = 0F
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        if (event == null) return super.onTouchEvent(event)
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                moveX = event.rawX
                moveY = event.rawY
                moveTotal = 0F
            }

            MotionEvent.ACTION_MOVE -> {
                val xOff = event.rawX - moveX
                val yOff = event.rawY - moveY
                // 累计移动距离,超过阈值时抬起不再视为点击
                moveTotal += abs(xOff) + abs(yOff)
                moveX = event.rawX
                moveY = event.rawY
                moveView(xOff, yOff)
                FloatManager.updateFloatView(this)
            }

            MotionEvent.ACTION_UP -> {
                // Consuming the release after more than 10 pixels of total travel keeps
                // super.onTouchEvent from firing the click. For example, steps of 4 right and 7
                // down add up to 11, so no click happens.
                if (moveTotal > 10) {
                    return true
                }
            }
        }
        return super.onTouchEvent(event)
    }


}
