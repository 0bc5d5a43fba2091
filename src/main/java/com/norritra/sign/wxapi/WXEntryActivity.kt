/*
 * Passes each intent the WeChat SDK delivers to the lazily built IWXAPI, which calls back onReq or
 * onResp on this same activity. Known responses log and close the screen, and a successful
 * response first signs in with its authorization code, closing once that call returns.
 */
package com.norritra.sign.wxapi

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.norritra.sign.AccountManager
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.xyzz.myutils.show.iLog
import kotlinx.coroutines.launch

class WXEntryActivity : AppCompatActivity(), IWXAPIEventHandler {
    /**
     * Lazy, so the API is built on the first handleIntent call, once the activity can serve as its
     * context.
     */
    private val api: IWXAPI by lazy { WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID", true) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        api.handleIntent(this.intent, this)
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Covers a further response delivered while this activity instance already exists.
        api.handleIntent(intent, this)
    }

    override fun onReq(baseReq: BaseReq?) {

    }

    override fun onResp(baseResp: BaseResp?) {
        // A null response returns without finish, so the screen stays open.
        if (baseResp == null) return
        // For example, errCode -2 logs the cancel and closes, while any code other than -4, -2 or
        // 0 closes silently.
        when (baseResp.errCode) {
            -4 -> {
                // 用户拒绝授权
                iLog(this, "用户拒绝授权")
                finish()
            }
            -2 -> {
                iLog(this, "用户取消授权")
                finish()
            }
            0 -> {
                // 授权成功
                iLog(this, "用户同意授权")
                // The authorization code signs the user in; the screen closes once that has answered.
                val code = (baseResp as SendAuth.Resp).code
                lifecycleScope.launch {
                    // A missing code is passed on as an empty string rather than null.
                    AccountManager.wechatCodeSign(this@WXEntryActivity, code.orEmpty())
                    finish()
                }
            }
            else -> finish()
        }
    }
}
