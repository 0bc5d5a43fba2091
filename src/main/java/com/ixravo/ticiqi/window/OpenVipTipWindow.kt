/*
 * Shows a full-screen membership prompt. Tapping outside the card or on the decline text removes
 * it through FloatManager, while the accept text opens OpeningMemberActivity and then calls
 * FloatManager.removeAll instead of removing only this view.
 */
package com.ixravo.ticiqi.window

import android.content.Context
import android.content.Intent
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.TextView

import androidx.appcompat.widget.LinearLayoutCompat

import com.ixravo.ticiqi.R
import com.ixravo.ticiqi.ui.activity.OpeningMemberActivity
import com.xyzz.myutils.utils.dp2px

class OpenVipTipWindow : FloatView {

    private val windowWidth = dp2px(288f)
    private val windowHeight = dp2px(363f)

    constructor(
        context: Context,
        attributeSet: AttributeSet? = null,
        defSty: Int = 0
    ) : super(context, attributeSet, defSty) {
        LayoutInflater.from(context).inflate(R.layout.window_open_vip_tip, this)
    }

    override fun getViewWidth(): Int = resources.displayMetrics.widthPixels

    override fun getViewHeight(): Int = resources.displayMetrics.heightPixels

    override fun initView() {
        setOnClickListener { FloatManager.removeView(this) }
        // The empty listener consumes taps on the card, so they do not reach the outer listener
        // that removes the window.
        findViewById<LinearLayoutCompat>(R.id.openVipWindow).setOnClickListener { }
        findViewById<TextView>(R.id.notOpenVip).setOnClickListener {
            FloatManager.removeView(this)
        }
        findViewById<TextView>(R.id.openVip).setOnClickListener {
            val intent = Intent(context, OpeningMemberActivity::class.java)
            // FLAG_ACTIVITY_NEW_TASK is needed because the view's context need not be an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
            FloatManager.removeAll()
        }
    }
}
