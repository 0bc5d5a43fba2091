/*
 * Counters live in a private preferences file, one key per user id and counter name, starting from
 * 0.
 */
package com.norritra.sign

import android.content.Context
import com.xyzz.myutils.utils.MyUtils

/**
 * Per-user counters kept on the device, keyed by the signed-in user's id (0 when signed out).
 */
object AccountExtraInfo {
    private const val NAME = "account_extra_info"

    private val sp by lazy { MyUtils.application.getSharedPreferences(NAME, Context.MODE_PRIVATE) }

    /**
     * User 12 and key "share" give "12_share"; signed out gives "0_share".
     */
    private fun keyOf(key: String) = "${AccountManager.userId ?: 0}_$key"

    fun getInt(key: String): Int = sp.getInt(keyOf(key), 0)

    fun selfAddInt(key: String) {
        sp.edit().putInt(keyOf(key), getInt(key) + 1).apply()
    }
}
