/*
 * Mutable record of the server's user fields, decoded by Gson in AccountManager.
 */
package com.norritra.sign

/**
 * The signed-in user as the account server sends it (field names are the server's).
 */
class UserInfo {
    var user_id: Int = 0
    var user_nick: String? = null
    var user_avatar: String? = null

    /**
     * "" when never a member, else "yyyy-MM-dd HH:mm:ss".
     */
    var user_vipExpire: String = ""
    var is_vip: Int = 0
    var is_permanent: Int = 0

    val isVip: Boolean
        get() = is_vip == 1

    /**
     * Renamed for Java because the property already compiles to isVip; only the value 1 counts as
     * a member.
     */
    @JvmName("isVipFun")
    fun isVip(): Boolean = is_vip == 1

    fun isPermanentVip(): Boolean = is_permanent == 1
}
