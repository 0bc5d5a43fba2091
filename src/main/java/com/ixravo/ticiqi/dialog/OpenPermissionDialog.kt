/*
 * Shows a permission status dialog with one row each for audio recording, managing external
 * storage and drawing overlays. Every time the dialog appears, show() checks each permission and
 * writes a status label and the row's selected flag. The click handlers set in onCreate read that
 * flag to choose between a toast for a granted permission and a request for a missing one. Each
 * request path dismisses the dialog, so the status is recomputed on the next show.
 */
package com.ixravo.ticiqi.dialog

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Bundle
import android.view.ContextThemeWrapper
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.ixravo.ticiqi.R
import com.ixravo.ticiqi.window.FloatManager
import com.hjq.permissions.XXPermissions
import com.xyzz.myutils.show.toast

class OpenPermissionDialog(context: Context) : Dialog(context) {
    init {
        window?.decorView?.setBackgroundColor(Color.TRANSPARENT)
        window?.decorView?.setPadding(0, 0, 0, 0)
        // Full width, with a wrap-content height (-1, -2).
        window?.setLayout(-1, -2)
        setContentView(R.layout.dialog_check_permission)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        findViewById<FrameLayout>(R.id.audioPermission).setOnClickListener {
            if (it.isSelected) {
                toast("已开启")
            } else {
                ((it.context as ContextThemeWrapper).baseContext as? Activity)?.requestPermissions(arrayOf("android.permission.RECORD_AUDIO"), 0)
                dismiss()
            }
        }
        findViewById<FrameLayout>(R.id.storagePermission).setOnClickListener {
            if (it.isSelected) {
                toast("已开启")
            } else {
                // The result callback ignores both the permission list and the flag, so the dialog
                // does not react to the outcome.
                XXPermissions.with(context).permission("android.permission.MANAGE_EXTERNAL_STORAGE").request{ _: MutableList<String>?, _: Boolean ->}
                dismiss()
            }
        }

        findViewById<FrameLayout>(R.id.floatPermission).setOnClickListener {
            if (it.isSelected) {
                toast("已开启")
            } else {
                // Starts the intent FloatManager builds; a grant made there shows up only on the
                // next show().
                context.startActivity(FloatManager.getOpenOverlayPermission())
                dismiss()
            }
        }
    }

    override fun show() {
        // Status is recomputed on every show, so a row whose permission was revoked asks again.
        super.show()
        val audioPermission = ContextCompat.checkSelfPermission(context, "android.permission.RECORD_AUDIO") == PackageManager.PERMISSION_GRANTED
        if (audioPermission) {
            findViewById<TextView>(R.id.audioEnabled).text = "已开启"
        } else {
            findViewById<TextView>(R.id.audioEnabled).text = "去开启"
        }
        findViewById<FrameLayout>(R.id.audioPermission).isSelected = audioPermission

        val storagePermission = XXPermissions.isGranted(context, "android.permission.MANAGE_EXTERNAL_STORAGE")
        if (storagePermission) {
            findViewById<TextView>(R.id.storageEnabled).text = "已开启"
        } else {
            findViewById<TextView>(R.id.storageEnabled).text = "去开启"
        }
        findViewById<FrameLayout>(R.id.storagePermission).isSelected = storagePermission

        val floatPermission =FloatManager.isOverlayPermission()
        if (floatPermission) {
            findViewById<TextView>(R.id.floatEnabled).text = "已开启"
        } else {
            findViewById<TextView>(R.id.floatEnabled).text = "去开启"
        }
        findViewById<FrameLayout>(R.id.floatPermission).isSelected = floatPermission
    }
}
