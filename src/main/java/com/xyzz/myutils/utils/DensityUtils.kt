/*
 * Adding 0.5 before truncation rounds: 5 dp at density 1.5 is 7.5, giving 8 px.
 */
package com.xyzz.myutils.utils

import android.content.Context
import android.view.View

/**
 * dp to whole pixels, rounded.
 */
fun Context.dp2px(dp: Float): Int = (dp * resources.displayMetrics.density + 0.5f).toInt()

fun View.dp2px(dp: Float): Int = context.dp2px(dp)

@JvmName("dp2pxOf")
fun dp2px(view: View, dp: Float): Int = view.dp2px(dp)
