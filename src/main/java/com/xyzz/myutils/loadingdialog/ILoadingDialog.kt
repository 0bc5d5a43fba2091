/*
 * Contract that lets screens show and hide a spinner without knowing its dialog.
 */
package com.xyzz.myutils.loadingdialog

/**
 * A modal busy indicator. Repeated or unbalanced calls are harmless.
 */
interface ILoadingDialog {
    fun show()
    fun dismiss()
}
