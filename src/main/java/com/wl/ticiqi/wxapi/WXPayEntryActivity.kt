/*
 * WeChat starts this screen with its result; handleIntent decodes it and calls onResp, which maps
 * the code to a message, hands it to the stored callback and finishes.
 */
package com.wl.ticiqi.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.norritra.sign.wechat.WeChatUtils
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory

/**
 * WeChat's pay callback screen: passes the pay result to the callback set with [setPayCall]
 * (null when paid, otherwise the message) and finishes. It shows nothing.
 */
class WXPayEntryActivity : Activity(), IWXAPIEventHandler {

    companion object {
        /**
         * Static, so it stays set until replaced or cleared with null.
         */
        private var payCall: ((String?) -> Unit)? = null

        @JvmStatic
        fun setPayCall(call: ((String?) -> Unit)?) {
            payCall = call
        }
    }

    /**
     * Created on first use with the app id current then, so pay must set WeChatUtils.APP_ID before
     * this screen opens.
     */
    private val api: IWXAPI by lazy { WXAPIFactory.createWXAPI(this, WeChatUtils.APP_ID) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (!api.handleIntent(intent, this)) finish()
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Replaces the stored intent so later reads of intent see the new one.
        setIntent(intent)
        if (!api.handleIntent(intent, this)) finish()
    }

    override fun onReq(req: BaseReq?) {
    }

    override fun onResp(resp: BaseResp?) {
        if (resp != null) {
            val message = when (resp.errCode) {
                BaseResp.ErrCode.ERR_OK -> null
                // An empty or missing errStr falls back to a fixed text: a cancel with none reads
                // "支付已取消".
                BaseResp.ErrCode.ERR_USER_CANCEL -> resp.errStr?.takeIf { it.isNotEmpty() } ?: "支付已取消"
                else -> resp.errStr?.takeIf { it.isNotEmpty() } ?: "支付失败"
            }
            payCall?.invoke(message)
        }
        finish()
    }
}
