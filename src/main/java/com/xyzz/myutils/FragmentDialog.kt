package com.xyzz.myutils

import android.app.Dialog
import androidx.annotation.LayoutRes
import androidx.fragment.app.Fragment

/**
 * Builds (does not show) a dialog over this fragment's context whose content is [layoutId].
 */
fun Fragment.createDialog(@LayoutRes layoutId: Int): Dialog =
    com.xyzz.myutils.utils.createDialog(requireContext(), layoutId)
