/*
 * Constant names match their codes, so name and type agree.
 */
package com.norritra.pay

/**
 * The ways to pay; [type] is the code written into the trade number.
 */
enum class PayType(val type: String) {
    ali("ali"),
    wx("wx");
}
