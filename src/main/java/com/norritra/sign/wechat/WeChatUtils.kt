/*
 * Mutable so pay can swap the id before WeChat APIs are created.
 */
package com.norritra.sign.wechat

/**
 * The WeChat app id shared by sign-in and pay; pay replaces it with the id its order names.
 */
object WeChatUtils {
    var APP_ID: String = "YOUR_WX_APP_ID"
}
