/*
 * Keeps one SharedPreferences file of int values for the library, opened from MyUtils.application
 * on the first getInstance() call; putInt applies its edit asynchronously.
 */
package com.xyzz.myutils.utils

import android.content.Context
import android.content.SharedPreferences

/**
 * The library's SharedPreferences, bound to [MyUtils.application].
 */
class SPUtil private constructor(private val sp: SharedPreferences) {

    fun getInt(key: String, def: Int): Int = sp.getInt(key, def)

    fun putInt(key: String, v: Int) {
        sp.edit().putInt(key, v).apply()
    }

    companion object {
        private const val NAME = "my_utils_sp"

        @Volatile
        private var instance: SPUtil? = null

        @JvmStatic
        fun getInstance(): SPUtil = instance ?: synchronized(this) {
            // Checked again under the lock so that two racing first calls build only one instance,
            // which is never cleared once set.
            instance ?: SPUtil(MyUtils.application.getSharedPreferences(NAME, Context.MODE_PRIVATE))
                .also { instance = it }
        }
    }
}
