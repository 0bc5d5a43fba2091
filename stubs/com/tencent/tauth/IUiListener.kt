// Stand-in for the QQ Connect Android SDK's com.tencent.tauth.IUiListener (see Tencent.kt).
package com.tencent.tauth

interface IUiListener {
    fun onComplete(response: Any?)
    fun onError(error: UiError?)
    fun onCancel()
}
