/*
 * Every form reduces to Context.toast; Fragment.toast shows nothing while the fragment has no
 * context.
 */
package com.xyzz.myutils.show

import android.app.Dialog
import android.content.Context
import android.view.View
import android.widget.Toast
import androidx.fragment.app.Fragment

/**
 * Short toasts from whatever the caller has at hand. A null message shows an empty toast.
 */
fun Context.toast(msg: CharSequence?) {
    // The application context keeps the toast from holding an activity; the receiver is used when
    // none is set.
    Toast.makeText(applicationContext ?: this, msg ?: "", Toast.LENGTH_SHORT).show()
}

@JvmName("toastWith")
fun toast(context: Context, msg: CharSequence?) = context.toast(msg)

fun Fragment.toast(msg: CharSequence?) {
    context?.toast(msg)
}

fun Dialog.toast(msg: CharSequence?) = context.toast(msg)

fun View.toast(msg: CharSequence?) = context.toast(msg)
