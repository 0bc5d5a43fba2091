/*
 * Decodes a list envelope with Gson.
 */
package com.xyzz.myutils.bean

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/**
 * The server envelope {code, msg, data: [...]} with the list decoded into [T].
 */
class NetWorkListDataBean<T> {
    var code: Int = 0
    var msg: String? = null
    var data: List<T>? = null

    companion object {
        /**
         * Builds the type NetWorkListDataBean<clazz> at run time, so Gson decodes list items as T
         * instead of generic maps.
         */
        @JvmStatic
        fun <T> toNetWorkBean(json: String, clazz: Class<T>): NetWorkListDataBean<T> =
            Gson().fromJson(json, TypeToken.getParameterized(NetWorkListDataBean::class.java, clazz).type)
    }
}
