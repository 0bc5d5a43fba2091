/*
 * Mutable plan record; absent fields keep their defaults of zero or null.
 */
package com.norritra.pay.bean

/**
 * One membership plan from the pay server; [expire] is its length in months.
 */
class VipItemBean {
    var id: Int = 0
    var name: String? = null
    var describe: String? = null
    var now_price: Double = 0.0
    var original_price: Double = 0.0
    var expire: Int = 0
}
