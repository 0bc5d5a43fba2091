/*
 * Builds the prompt entirely in init: window styling first, then the layout, then the two button
 * handlers, so it is ready when the caller calls show.
 */
package com.ixravo.ticiqi.dialog

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import com.ixravo.ticiqi.R
import com.ixravo.ticiqi.ui.activity.OpeningMemberActivity
import com.xyzz.myutils.utils.dp2px

/**
 * The membership prompt of the full-screen prompter, the dialog form of OpenVipTipWindow: open
 * goes to OpeningMemberActivity, the other button (or a tap outside) closes it.
 */
class OpenVipTipDialog(context: Context) : Dialog(context) {
    init {
        window?.decorView?.setBackgroundColor(Color.TRANSPARENT)
        window?.decorView?.setPadding(0, 0, 0, 0)
        // Fixed width of 288 dp, for example 864 px at density 3, with the height following the
        // layout.
        window?.setLayout(context.dp2px(288f), ViewGroup.LayoutParams.WRAP_CONTENT)
        setContentView(R.layout.dialog_open_vip_tip)
        findViewById<View>(R.id.notOpenVip).setOnClickListener {
            dismiss()
        }
        findViewById<View>(R.id.openVip).setOnClickListener {
            val intent = Intent(context, OpeningMemberActivity::class.java)
            // Starting an activity from a non-activity context needs a new task, so the flag is
            // added only then.
            if (context !is android.app.Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
            dismiss()
        }
    }
}
