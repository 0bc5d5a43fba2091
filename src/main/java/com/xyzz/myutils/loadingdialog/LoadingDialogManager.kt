/*
 * A factory hands out spinner dialogs bound to one context; each wraps a lazily built platform
 * Dialog and guards show and dismiss.
 */
package com.xyzz.myutils.loadingdialog

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Window
import android.widget.ProgressBar

/**
 * Makes the loading dialogs: `LoadingDialogManager.createLoadingDialog().create(context)`.
 */
object LoadingDialogManager {

    fun interface Factory {
        fun create(context: Context): ILoadingDialog
    }

    fun createLoadingDialog(): Factory = Factory { ProgressLoadingDialog(it) }

    /**
     * A small modal dialog holding a spinner; the back key and outside taps do not close it.
     */
    private class ProgressLoadingDialog(private val context: Context) : ILoadingDialog {
        /**
         * Built on first show or dismiss, so an unused instance creates no window.
         */
        private val dialog: Dialog by lazy {
            Dialog(context).apply {
                requestWindowFeature(Window.FEATURE_NO_TITLE)
                setContentView(ProgressBar(context))
                window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                setCancelable(false)
                setCanceledOnTouchOutside(false)
            }
        }

        override fun show() {
            val activity = context as? Activity
            // Showing over a finishing or destroyed activity would fail to add the window, so the
            // call is dropped; non-activity contexts are not checked.
            if (activity != null && (activity.isFinishing || activity.isDestroyed)) return
            if (!dialog.isShowing) dialog.show()
        }

        override fun dismiss() {
            // Dismissing a dialog that is not showing does nothing.
            if (dialog.isShowing) dialog.dismiss()
        }
    }
}
