/*
 * One result type with a private state code; callers build it only through the factories, which
 * fix which of msg and data is set.
 */
package com.xyzz.myutils.bean

/**
 * The result of a request: loading, success (with [data]) or error (with [msg]).
 */
class ResponseBean<T> private constructor(
    private val state: Int,
    val msg: String?,
    val data: T?,
) {
    val isSuccess: Boolean
        get() = state == STATE_SUCCESS

    /**
     * The property's getter already compiles to isSuccess, hence the other JVM name.
     */
    @JvmName("isSuccessFun")
    fun isSuccess(): Boolean = state == STATE_SUCCESS

    /**
     * No longer loading: true for success and for error.
     */
    fun isAccomplish(): Boolean = state != STATE_LOADING

    override fun toString(): String = "ResponseBean(state=$state, msg=$msg, data=$data)"

    companion object {
        private const val STATE_LOADING = 0
        private const val STATE_SUCCESS = 1
        private const val STATE_ERROR = 2

        /**
         * One shared success value for requests that return nothing.
         */
        @JvmField
        val OK: ResponseBean<Unit> = ResponseBean(STATE_SUCCESS, null, Unit)

        @JvmStatic
        fun <T> success(data: T): ResponseBean<T> = ResponseBean(STATE_SUCCESS, null, data)

        @JvmStatic
        fun <T> okData(data: T): ResponseBean<T> = success(data)

        /**
         * Error results always carry null data.
         */
        @JvmStatic
        fun <T> error(msg: String?): ResponseBean<T> = ResponseBean(STATE_ERROR, msg, null)

        /**
         * Loading carries neither msg nor data; isAccomplish is false only for it.
         */
        @JvmStatic
        fun <T> loading(): ResponseBean<T> = ResponseBean(STATE_LOADING, null, null)
    }
}
