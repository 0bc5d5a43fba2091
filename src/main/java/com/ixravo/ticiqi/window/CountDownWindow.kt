/*
 * Shows a number in a square floating window, centred on screen when built; the value lives in
 * text and reaches the countText view on every change and again whenever the window is attached.
 */
package com.ixravo.ticiqi.window

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.ixravo.ticiqi.R
import com.xyzz.myutils.utils.dp2px

@SuppressLint("ViewConstructor")
class CountDownWindow constructor(
    context: Context, attributeSet: AttributeSet? = null, defSty: Int = 0
) : FloatView(context, attributeSet, defSty) {
    private val windowWidth = dp2px(this, 30F)

    /**
     * The safe call in the setter skips the view update when countText can't be found, and
     * initView then shows the stored value on attach.
     */
    var text = 0
        set(value) {
            field = value
            findViewById<TextView>(R.id.countText)?.text = value.toString()
        }

    override fun getViewWidth(): Int = windowWidth
    override fun getViewHeight(): Int = windowWidth

    override fun initView() {
        findViewById<TextView>(R.id.countText).text = text.toString()
    }


    init {
        LayoutInflater.from(context).inflate(R.layout.window_count_down, this, true)
        // For example, a windowWidth of 90 on a 1080-pixel-wide screen gives currentX = (1080 -
        // 90) / 2 = 495.
        this.currentX = (resources.displayMetrics.widthPixels - windowWidth) / 2
        this.currentY = (resources.displayMetrics.heightPixels - windowWidth) / 2
    }


    override fun updateViewLayout(view: View?, params: ViewGroup.LayoutParams?) {
        super.updateViewLayout(view, params)
    }
}
