// Stand-in for the QQ Connect Android SDK's com.tencent.tauth.Tencent (QQ one-key sign-in); that SDK is
// not served here. It answers a sign-in with a local identity, not a real QQ account: an openid made
// once and kept in this device's SharedPreferences (so it stays the same), plus a nickname.
// Only the members AccountManager calls are here.
package com.tencent.tauth

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import java.util.UUID
import org.json.JSONObject

class Tencent private constructor(private val context: Context) {

    companion object {
        private const val SP_NAME = "tencent_standin"
        private const val OPENID_KEY = "openid"

        /**
         * appId is ignored here, unlike the real SDK, which binds the instance to that QQ app.
         */
        @JvmStatic
        fun createInstance(appId: String, context: Context): Tencent = Tencent(context.applicationContext)

        /**
         * The real SDK delivers the sign-in result from its activity here; this stand-in answers
         * login directly, so there is never a result waiting.
         */
        @JvmStatic
        fun onActivityResultData(requestCode: Int, resultCode: Int, data: Intent?, listener: IUiListener?): Boolean = false
    }

    /**
     * Answers [listener] on the main thread with {ret, openid, nickname, figureurl_qq_2}. Returns 0 (request sent).
     */
    fun login(activity: Activity, scope: String, listener: IUiListener): Int {
        // activity and scope go unused and the listener only ever gets onComplete, unlike a real
        // sign-in through QQ.
        val sp = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)
        val openid = sp.getString(OPENID_KEY, null)
            ?: UUID.randomUUID().toString().replace("-", "").uppercase().also {
                sp.edit().putString(OPENID_KEY, it).apply()
            }
        val response = JSONObject()
            .put("ret", 0)
            .put("openid", openid)
            .put("nickname", "QQ用户" + openid.take(4))
            .put("figureurl_qq_2", "")
        Handler(Looper.getMainLooper()).post { listener.onComplete(response) }
        return 0
    }
}
