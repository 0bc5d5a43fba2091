/*
 * Applies window settings before the content and returns the dialog unshown.
 */
package com.xyzz.myutils.utils

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.view.ViewGroup
import android.view.Window
import androidx.annotation.LayoutRes

/**
 * Builds (does not show) a dialog whose content is [layoutId]: no title, transparent window,
 * full width, height wrapped to the content.
 */
fun createDialog(context: Context, @LayoutRes layoutId: Int): Dialog {
    val dialog = Dialog(context)
    // The title feature must be requested before setContentView, which is why it comes first.
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
    // A transparent, unpadded decor lets the layout's own background reach the window edges.
    dialog.window?.decorView?.setBackgroundColor(Color.TRANSPARENT)
    dialog.window?.decorView?.setPadding(0, 0, 0, 0)
    dialog.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    dialog.setContentView(layoutId)
    return dialog
}
