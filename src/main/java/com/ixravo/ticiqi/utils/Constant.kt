/*
 * Holds the limit of 3 free uses and the key for the used count.
 */
package com.ixravo.ticiqi.utils

object Constant {
    /**
     * 总共的免费使用次数
     */
    const val FREE_USE_MAX = 3

    /**
     * 已免费使用的次数
     */
    const val FREE_USE_COUNT_K = "free_use_count_k"
}
