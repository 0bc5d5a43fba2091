// Stand-in for the QQ Connect Android SDK's com.tencent.tauth.UiError (see Tencent.kt).
package com.tencent.tauth

class UiError(
    @JvmField val errorCode: Int,
    @JvmField val errorMessage: String?,
    @JvmField val errorDetail: String?,
)
