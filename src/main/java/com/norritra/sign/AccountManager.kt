/*
 * Keeps the current user in memory, in private preferences as Gson JSON and in a LiveData, and
 * every change goes through setUser or publish so all three agree. Sign-in runs as an identity
 * from QQ or WeChat, then a post to the account server through requestUser, whose parsed answer
 * signIn stores. init must run first because prefs() reads the application it saves, and QQ
 * sign-in also needs the host activity to pass its results to qqOnActivityResultData.
 */
package com.norritra.sign

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.google.gson.Gson
import com.norritra.sign.wechat.WeChatUtils
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.tencent.tauth.IUiListener
import com.tencent.tauth.Tencent
import com.tencent.tauth.UiError
import com.xyzz.myutils.bean.ResponseBean
import com.xyzz.myutils.show.toast
import com.xyzz.myutils.utils.NetworkUtil
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONObject

/**
 * The signed-in user: kept on the device between launches, published through [userInfoData],
 * refreshed from the account server.
 */
object AccountManager {
    internal const val HOST = "http://api.prompter.example"
    private const val QQ_APP_ID = "YOUR_QQ_APP_ID"
    private const val SP_NAME = "account_manager"
    private const val USER_KEY = "user_k"

    private lateinit var app: Application
    private val gson = Gson()
    /**
     * The in-memory copy the getters read; it changes before the LiveData delivers, so readers see
     * a new user at once.
     */
    private var current: UserInfo? = null
    private val data = MutableLiveData<UserInfo?>(null)

    /**
     * The listener of the QQ sign-in in progress, handed the activity results.
     */
    private var qqListener: IUiListener? = null

    val user: UserInfo?
        get() = current

    /**
     * The property above already compiles to a Java getUser, so this function needs another JVM
     * name; the same holds for the two pairs below.
     */
    @JvmName("getUserFun")
    fun getUser(): UserInfo? = current

    val userId: Int?
        get() = current?.user_id

    @JvmName("getUserIdFun")
    fun getUserId(): Int? = current?.user_id

    val userInfoData: LiveData<UserInfo?>
        get() = data

    @JvmName("getUserInfoDataFun")
    fun getUserInfoData(): LiveData<UserInfo?> = data

    /**
     * Restores the user saved on this device.
     */
    fun init(app: Application) {
        this.app = app
        val saved = prefs().getString(USER_KEY, null)
        // A missing or unreadable saved entry starts the app signed out instead of failing.
        val user = saved?.let {
            try {
                gson.fromJson(it, UserInfo::class.java)
            } catch (e: Exception) {
                null
            }
        }
        publish(user)
    }

    /**
     * Re-reads the signed-in user from the server and keeps the answer.
     */
    suspend fun refreshInfo(): ResponseBean<UserInfo> {
        // Signed out, no request is made and the error is returned at once.
        val id = userId ?: return ResponseBean.error("请先登录")
        val result = requestUser("/prompt/user/info", mapOf("user_id" to "$id"))
        // A sign-out while the request ran wins over its answer.
        if (result.isSuccess && userId == id) setUser(result.data)
        return result
    }

    /**
     * Signs out on this device.
     */
    fun logout() {
        setUser(null)
    }

    /**
     * QQ one-key sign-in: the QQ identity, then the account server's user for it.
     */
    suspend fun qqOneKeySign(activity: Activity): ResponseBean<UserInfo> {
        val tencent = Tencent.createInstance(QQ_APP_ID, activity.applicationContext)
        // The QQ callback is bridged into a suspension; whichever of complete, error or cancel
        // fires resumes it, and each clears the listener so later results are not routed to it.
        val identity: ResponseBean<JSONObject> = suspendCancellableCoroutine { continuation ->
            val listener = object : IUiListener {
                override fun onComplete(response: Any?) {
                    qqListener = null
                    continuation.resume(
                        (response as? JSONObject)?.let { ResponseBean.success(it) }
                            ?: ResponseBean.error("QQ登录失败")
                    )
                }

                override fun onError(error: UiError?) {
                    qqListener = null
                    continuation.resume(ResponseBean.error("QQ登录失败," + error?.errorMessage))
                }

                override fun onCancel() {
                    qqListener = null
                    continuation.resume(ResponseBean.error("已取消QQ登录"))
                }
            }
            qqListener = listener
            // Cancelling the caller's coroutine also drops the listener.
            continuation.invokeOnCancellation { qqListener = null }
            tencent.login(activity, "all", listener)
        }
        val json = identity.data
        // An error, or a success without an openid, ends here; a success carries no msg, so it
        // falls back to the generic failure text.
        val result = if (json == null || json.optString("openid").isEmpty()) {
            ResponseBean.error(identity.msg ?: "QQ登录失败")
        } else {
            signIn(mapOf("way" to "qq", "openid" to json.optString("openid"), "nick" to json.optString("nickname"),
                "avatar" to json.optString("figureurl_qq_2")))
        }
        // Failures are toasted here as well as returned.
        if (!result.isSuccess) activity.toast(result.msg)
        return result
    }

    /**
     * Hands an activity result to the QQ sign-in in progress.
     */
    fun qqOnActivityResultData(requestCode: Int, resultCode: Int, data: Intent?) {
        // With no sign-in in progress the listener passed is null.
        Tencent.onActivityResultData(requestCode, resultCode, data, qqListener)
    }

    /**
     * WeChat one-key sign-in: asks the WeChat app for authorisation; its answer comes back to
     * the WeChat callback activity.
     */
    fun wechatOneKeySign(activity: Activity) {
        val api = WXAPIFactory.createWXAPI(activity, WeChatUtils.APP_ID, true)
        api.registerApp(WeChatUtils.APP_ID)
        val req = SendAuth.Req()
        req.scope = "snsapi_userinfo"
        // The state is marked with the current time, so each request carries a distinct value.
        req.state = "sign_in_${System.currentTimeMillis()}"
        // sendReq answering false is reported at once as WeChat missing or unusable.
        if (!api.sendReq(req)) {
            activity.toast("未安装微信或微信不可用")
        }
    }

    /**
     * WeChat sign-in, second step: the code of WeChat's answer, then the account server's user for it.
     */
    suspend fun wechatCodeSign(activity: Activity, code: String): ResponseBean<UserInfo> {
        val result = signIn(mapOf("way" to "wechat", "code" to code))
        if (!result.isSuccess) activity.toast(result.msg)
        return result
    }

    private suspend fun signIn(params: Map<String, String>): ResponseBean<UserInfo> {
        val result = requestUser("/prompt/user/login", params)
        // Only a success replaces the stored user; a failed sign-in keeps the previous one.
        if (result.isSuccess) setUser(result.data)
        return result
    }

    /**
     * Posts the form and maps the envelope: code 200 with a data object becomes success with the
     * decoded user, another code becomes an error with msg, and anything unparseable, including a
     * missing data object, becomes the format error with the raw body.
     */
    private suspend fun requestUser(path: String, params: Map<String, String>): ResponseBean<UserInfo> =
        suspendCoroutine { continuation ->
            NetworkUtil.sendPostSecret(
                HOST + path,
                params,
                success = {
                    val result: ResponseBean<UserInfo> = try {
                        val obj = JSONObject(it)
                        if (obj.getInt("code") == 200) {
                            ResponseBean.success(gson.fromJson(obj.getJSONObject("data").toString(), UserInfo::class.java))
                        } else {
                            ResponseBean.error(obj.optString("msg"))
                        }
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

    private fun setUser(user: UserInfo?) {
        val editor = prefs().edit()
        // Signing out removes the entry, so the next init starts signed out.
        if (user == null) editor.remove(USER_KEY) else editor.putString(USER_KEY, gson.toJson(user))
        editor.apply()
        publish(user)
    }

    private fun publish(user: UserInfo?) {
        current = user
        // LiveData.setValue is only allowed on the main thread, so other threads post and the
        // value arrives later.
        if (Looper.myLooper() == Looper.getMainLooper()) data.value = user else data.postValue(user)
    }

    /**
     * Reads app, so calling this before init throws.
     */
    private fun prefs() = app.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)
}
