/*
 * Fetches the membership price list and runs a purchase through Alipay or WeChat Pay. Each
 * callback-based network or SDK step becomes a suspend call that returns a ResponseBean. startPay
 * builds the order data and dispatches on PayType. The Alipay path asks the server for an order
 * string and hands it to PayTask on a worker thread, while the WeChat path asks the server for
 * prepay parameters, sends a PayReq and waits for WXPayEntryActivity to report back. Every branch,
 * parse failures included, resumes with a success or error bean instead of throwing.
 */
package com.norritra.pay.viewmodel

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.alipay.sdk.app.PayTask
import com.norritra.pay.PayBean
import com.norritra.pay.PayType
import com.norritra.pay.bean.VipItemBean
import com.norritra.sign.wechat.WeChatUtils
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.wl.ticiqi.wxapi.WXPayEntryActivity
import com.xyzz.myutils.BaseConstant
import com.xyzz.myutils.bean.ResponseBean
import com.xyzz.myutils.show.toast
import com.xyzz.myutils.show.wLog
import com.xyzz.myutils.utils.NetworkUtil
import kotlin.concurrent.thread
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.launch
import kotlinx.coroutines.supervisorScope
import org.json.JSONObject

class PayViewModel : ViewModel() {
    /**
     * Suspends until one of the two NetworkUtil callbacks fires; the request names the android
     * client and the build's channel.
     */
    suspend fun getVipList() = suspendCoroutine<ResponseBean<List<VipItemBean>>> {
        val map = mutableMapOf<String, String>()
        map["type_kind"] = "android"
        map["platform"] = BaseConstant.CHANNEL
        NetworkUtil.sendPostSecret(
            "https://api.paysvc.example/prompt/index/vipList",
            map,
            { res ->
                try {
                    val obj = JSONObject(res)
                    // An errorCode of 0 means the list sits in responseData; any other code
                    // returns the server's msg as the error.
                    if (obj.getInt("errorCode") == 0) {
                        val list: List<VipItemBean> = Gson().fromJson(
                            obj.getJSONArray("responseData").toString(),
                            object : TypeToken<List<VipItemBean>>() {}.type
                        )
                        it.resume(ResponseBean.success(list))
                    } else {
                        it.resume(ResponseBean.error(obj.getString("msg")))
                    }
                } catch (e: Exception) {
                    // Malformed JSON or a missing field ends here, and the raw response is
                    // appended so the error carries the body that failed to parse.
                    it.resume(ResponseBean.error("格式异常,$res"))
                }
            },
            { msg ->
                it.resume(ResponseBean.error(msg))
            }
        )
    }

    /**
     * The id parameter only goes into the trade number; the returned bean is whatever the chosen
     * pay path resumes with.
     */
    suspend fun startPay(
        context: ComponentActivity,
        id: Int,
        t: VipItemBean,
        payType: PayType
    ): ResponseBean<Unit> =
        supervisorScope {
            // name_itemId_id_channel_payType_last 4 digits of the unix time_1
            val tradeNo =
                "${t.name}_${t.id}_${id}_${BaseConstant.CHANNEL.removePrefix("_")}_${payType.type}_${
                    (System.currentTimeMillis() / 1000).toString().takeLast(4)
                }" +
                        "_1"
            // Trade number example: name Gold, item id 3, id 7, CHANNEL _hw, payType.type 1 and
            // epoch seconds ending 1234 give Gold_3_7_hw_1_1234_1. A null describe falls back to a
            // fixed label, and the app's package name and label go into the order.
            val payBean = PayBean(
                tradeNo,
                t.now_price,
                t.describe ?: "会员",
                context.packageName,
                context.applicationInfo.loadLabel(context.packageManager).toString(),
                1
            )
            // The when is exhaustive over PayType, so a new pay type needs a branch here before
            // this compiles.
            when (payType) {
                PayType.ali -> sendAliPay(context, payBean)
                PayType.wx -> sendWexinPay(context, payBean)
            }
        }

    internal suspend fun sendAliPay(
        context: ComponentActivity,
        payBean: PayBean
    ): ResponseBean<Unit> {
        return suspendCoroutine {
            NetworkUtil.sendPostSecret(
                "https://api.paysvc.example/prompt/index/sendAliPay",
                payBean.toMap(),
                { res ->
                    try {
                        // responseData is taken as the order string that PayTask consumes.
                        val orderInfo = JSONObject(res).getString("responseData")
                        // startAliPay suspends, so it is launched in viewModelScope to call it
                        // from this plain callback; if the ViewModel is cleared first, the launch
                        // is cancelled and this call never resumes.
                        viewModelScope.launch {
                            it.resume(startAliPay(context, orderInfo))
                        }
                    } catch (e: Exception) {
                        it.resume(ResponseBean.error("格式异常,$res"))
                    }
                },
                { msg ->
                    it.resume(ResponseBean.error(msg))
                }
            )
        }
    }
    internal suspend fun sendWexinPay(context: ComponentActivity, payBean: PayBean): ResponseBean<Unit> {
        return suspendCoroutine {
            NetworkUtil.sendPostSecret("https://api.paysvc.example/prompt/index/sendWexinPay",
                payBean.toMap(),{ res->
                try {
                val obj1= JSONObject(res)
                    if(obj1.getInt("errorCode")==0){
                        try{
                            // Parses res a second time; obj2 is the responseData object of the
                            // same body obj1 holds.
                            val obj2 = JSONObject(res).getJSONObject("responseData")
                            // The value is discarded, so a missing notify_url throws into the
                            // catch below.
                            obj2.getString("notify_url")
                            val obj3 = obj2.getJSONObject("app_response")
                            val appid = obj3.getString("appid")
                            val wxAPI = WXAPIFactory.createWXAPI(context, appid, false)
                            // Overwrites WeChatUtils.APP_ID with the app id the server returned,
                            // then registers that id before sending.
                            WeChatUtils.APP_ID=appid
                            wxAPI.registerApp(appid)
                            val wxPayReq = PayReq()
                            wxPayReq.appId=appid
                            wxPayReq.partnerId=obj3.getString("partnerid")
                            wxPayReq.prepayId=obj3.getString("prepayid")
                            wxPayReq.nonceStr=obj3.getString("noncestr")
                            wxPayReq.timeStamp=obj3.getString("timestamp")
                            wxPayReq.packageValue=obj3.getString("package")
                            wxPayReq.sign=obj3.getString("sign")
                            // Without WeChat, or when it refuses the request, no pay result ever comes back.
                            if (!wxAPI.sendReq(wxPayReq)) {
                                it.resume(ResponseBean.error("未安装微信或微信不可用"))
                                // Exits only the response lambda, so no pay listener is installed
                                // for a request WeChat never took.
                                return@sendPostSecret
                            }
                            // Result of the WeChat pay screen: null means paid, otherwise the error message
                            WXPayEntryActivity.setPayCall{ m->
                                if(m==null){
                                    it.resume(ResponseBean.OK)
                                }else{
                                    it.resume(ResponseBean.error(m))
                                }
                                // The listener clears itself after the first result, so a later
                                // pay screen cannot resume this finished continuation.
                                WXPayEntryActivity.setPayCall(null)
                            }
                        }catch (e:Exception){
                            // Missing prepay fields land here; the body's errorMsg is preferred,
                            // else a generic server-error text, and the message is shown as a
                            // toast as well as returned.
                            val msg= try {
                                JSONObject(res).getString("errorMsg")
                            } catch (e: Exception) {
                                "服务器异常"
                            }
                            toast(context, msg)
                            it.resume(ResponseBean.error(msg))
                        }
                    }else{
                        val msg=obj1.getString("msg")
                        it.resume(ResponseBean.error(msg))
                    }
                } catch (e: Exception) {
                    it.resume(ResponseBean.error("格式异常,$res"))
                }
            }){ msg ->
                it.resume(ResponseBean.error(msg))
            }

        }
    }
    internal suspend fun startAliPay(context: ComponentActivity, orderInfo: String): ResponseBean<Unit> =
        suspendCoroutine {
            // payV2 blocks while the Alipay screen runs, so it is called on a new thread rather
            // than the caller's.
            thread {
                try {
                    val result = PayTask(context).payV2(orderInfo, true)
                    // Only resultStatus 9000 counts as paid; any other status returns memo, or a
                    // generic failure text when memo is absent.
                    if (result["resultStatus"] == "9000") {
                        it.resume(ResponseBean.OK)
                    } else {
                        wLog(this, result.toString())
                        it.resume(ResponseBean.error(result["memo"] ?: "支付失败"))
                    }
                } catch (e: Exception) {
                    // An SDK exception is logged with its stack trace and reported as a plain
                    // failure.
                    wLog(this, e.stackTraceToString())
                    it.resume(ResponseBean.error("支付失败"))
                }
            }
        }
}
