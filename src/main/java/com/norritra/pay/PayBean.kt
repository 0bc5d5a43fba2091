/*
 * Carries one order's fields and flattens them into form parameters.
 */
package com.norritra.pay

/**
 * An order request to the pay server.
 */
class PayBean(
    val tradeNo: String,
    val price: Double,
    val body: String,
    val packageName: String,
    val appName: String,
    val version: Int,
) {
    /**
     * Numbers go through toString, so a price of 30 is sent as "30.0".
     */
    fun toMap(): Map<String, String> = mapOf(
        "trade_no" to tradeNo,
        "price" to price.toString(),
        "body" to body,
        "package_name" to packageName,
        "app_name" to appName,
        "version" to version.toString(),
    )
}
