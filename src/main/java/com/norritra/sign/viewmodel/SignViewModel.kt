/*
 * Wraps the account-deletion post in a suspension that resumes with a ResponseBean rather than
 * throwing.
 */
package com.norritra.sign.viewmodel

import androidx.lifecycle.ViewModel
import com.norritra.sign.AccountManager
import com.xyzz.myutils.bean.ResponseBean
import com.xyzz.myutils.utils.NetworkUtil
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import org.json.JSONObject

/**
 * Holds no state of its own; the local sign-out stays with AccountManager.
 */
class SignViewModel : ViewModel() {

    /**
     * Deletes the account [userId] on the server. The caller signs out locally on success.
     */
    suspend fun logout(userId: Int): ResponseBean<Unit> = suspendCoroutine { continuation ->
        NetworkUtil.sendPostSecret(
            AccountManager.HOST + "/prompt/user/cancel",
            mapOf("user_id" to "$userId"),
            success = {
                val result = try {
                    val obj = JSONObject(it)
                    // Code 200 maps to the shared OK value; another code gives the server's msg,
                    // and an unparseable body gives the format error with the body.
                    if (obj.getInt("code") == 200) ResponseBean.OK else ResponseBean.error(obj.optString("msg"))
                } catch (e: Exception) {
                    ResponseBean.error("格式异常,$it")
                }
                continuation.resume(result)
            },
            error = {
                continuation.resume(ResponseBean.error(it))
            }
        )
    }
}
