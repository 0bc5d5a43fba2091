/*
 * Tests buying membership on OpeningMemberActivity with Alipay and WeChat Pay, the WeChat callback
 * screens, and how PayViewModel handles pay-server answers. weChatAnswers, also used by
 * AccountTest, plays a WeChat reply into a given screen. waitPayCall holds each WeChat Pay answer
 * back until the member screen has set WXPayEntryActivity's callback. PayTask.payForTest decides
 * whether an Alipay payment succeeds, and that flag, the callback and WeChatUtils.APP_ID are reset
 * after every test.
 */
package com.ixravo.ticiqi

import android.app.Activity
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.graphics.Paint
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.alipay.sdk.app.PayTask
import com.ixravo.ticiqi.ui.activity.HomeActivity
import com.ixravo.ticiqi.ui.activity.OpeningMemberActivity
import com.norritra.pay.PayType
import com.norritra.pay.bean.VipItemBean
import com.norritra.sign.AccountManager
import com.norritra.sign.wechat.WeChatUtils
import com.norritra.sign.wxapi.WXEntryActivity
import com.sun.net.httpserver.HttpServer
import com.tencent.mm.opensdk.channel.MMessageActV2
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelpay.PayResp
import com.wl.ticiqi.wxapi.WXPayEntryActivity
import com.xyzz.myutils.utils.NetworkUtil
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.LocalDate

/** Plays the WeChat app: sends [resp] to [screen] the way WeChat answers, and opens that screen. */
internal fun <T : Activity> weChatAnswers(screen: Class<T>, resp: BaseResp): T {
    val app = RuntimeEnvironment.getApplication()
    // The sending context reports WeChat's package name, as a real reply would.
    val weChat = object : ContextWrapper(app) { override fun getPackageName() = "com.tencent.mm" }
    MMessageActV2.send(weChat, MMessageActV2.Args().apply {
        targetPkgName = app.packageName
        targetClassName = screen.name
        content = "weixin://sendresp"
        // The bundle holds the response fields written by toBundle plus the token entry.
        bundle = Bundle().also { resp.toBundle(it); it.putString("wx_token_key", "com.tencent.mm.openapi.token") }
    })
    // send starts the target screen through the application. That intent is read back and built
    // into the activity, so the screen handles the reply during setup().
    return Robolectric.buildActivity(screen, shadowOf(app).nextStartedActivity).setup().get()
}

/** Membership (OpeningMemberActivity, PayViewModel, Alipay stand-in) and the WeChat callback screens. */
@RunWith(RobolectricTestRunner::class)
class PayTest {
    private val server = Stand.server
    /**
     * APP_ID as it was before the test, put back in notPaying.
     */
    private val appId = WeChatUtils.APP_ID

    @After
    fun notPaying() {
        PayTask.payForTest(false)
        // Clears the stored callback so that waitPayCall in a later test waits for a new one.
        WXPayEntryActivity.setPayCall(null)
        WeChatUtils.APP_ID = appId
    }

    /** Signs in with QQ one-key sign-in, as LoginActivity does. */
    private fun signIn(a: OpeningMemberActivity): Int {
        // Runs the suspend sign-in in the screen's scope and waits until AccountManager has a
        // user.
        a.lifecycleScope.launch { AccountManager.qqOneKeySign(a) }
        idleUntil { AccountManager.userId != null }
        return AccountManager.userId!!
    }

    private fun member(intent: Intent? = null): OpeningMemberActivity =
        Robolectric.buildActivity(OpeningMemberActivity::class.java, intent).setup().get()

    private fun waitPayCall() = idleUntil {
        // payCall is private and static, so it is read by reflection. A non-null value means the
        // screen is waiting for WeChat's answer.
        WXPayEntryActivity::class.java.getDeclaredField("payCall").apply { isAccessible = true }.get(null) != null
    }

    @Test
    fun becomeMemberWithAlipay() {
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        home.v<View>(R.id.myTab).performClick()
        // Opened before signing in, the member screen shows the not-signed-in toast, and its scope
        // still serves signIn.
        val notSigned = member(Intent(home, OpeningMemberActivity::class.java))
        assertEquals("您还未登录", lastToast())
        val uid = signIn(notSigned)
        idleUntil { visibleTexts(home).contains("开通会员") }
        home.v<View>(R.id.openVip).performClick()
        val screen = member(shadowOf(home).nextStartedActivity)
        val list = screen.v<ViewGroup>(R.id.vipListView)
        // The plan list arrives later, with three rows expected.
        idleUntil { list.childCount == 3 }
        assertEquals("ID:$uid", screen.v<TextView>(R.id.userId).text.toString())
        fun row(i: Int) = list.getChildAt(i)
        fun texts(i: Int) = listOf(R.id.vipTitle, R.id.nowPrice, R.id.priceDes).map { row(i).findViewById<TextView>(it)!!.text.toString() }
        // The first plan shows its current price and a struck-through original price. Later rows
        // show a per-month price in priceDes instead.
        assertEquals(listOf("1个月会员", "￥18.0", "原价30.0元"), texts(0))
        assertTrue(row(0).findViewById<TextView>(R.id.priceDes)!!.paint.flags and Paint.STRIKE_THRU_TEXT_FLAG != 0)
        assertEquals("15元/月", texts(1)[2])
        assertEquals("10.67元/月", texts(2)[2])
        // Exactly one plan is selected, the first one by default, and clicking row 2 moves the
        // selection to it.
        assertEquals(listOf(true, false, false), (0..2).map { row(it).isSelected })
        row(2).performClick()
        assertEquals(listOf(false, false, true), (0..2).map { row(it).isSelected })
        screen.v<View>(R.id.wechat).performClick()
        assertTrue(screen.v<View>(R.id.wechat).isSelected && !screen.v<View>(R.id.aliPay).isSelected)
        screen.v<View>(R.id.aliPay).performClick()
        assertTrue(screen.v<View>(R.id.aliPay).isSelected && !screen.v<View>(R.id.wechat).isSelected)

        screen.v<View>(R.id.startPay).performClick()
        // With payForTest false, the payment ends unfinished: the screen stays and the server
        // grants nothing.
        idleUntil { lastToast() == "支付未完成" }
        assertFalse(screen.isFinishing)
        assertFalse(server.user(uid)!!.isVip)

        PayTask.payForTest(true)
        screen.v<View>(R.id.startPay).performClick()
        idleUntil { screen.isFinishing }
        assertEquals("支付成功", lastToast())
        // Paying for row 2 makes membership end 12 months from today.
        val expiry = LocalDate.now().plusMonths(12).toString()
        assertEquals(expiry, server.user(uid)!!.vipExpire!!.toLocalDate().toString())
        idleUntil { visibleTexts(home).contains("恭喜成为会员") }
        assertTrue(visibleTexts(home).contains("到期:$expiry"))
    }

    @Test
    fun weChatPayAnswers() {
        val screen = member()
        signIn(screen)
        idleUntil { screen.v<ViewGroup>(R.id.vipListView).childCount == 3 }
        screen.v<View>(R.id.wechat).performClick()
        // No WeChat app: sendReq answers false, and the payment ends there.
        screen.v<View>(R.id.startPay).performClick()
        idleUntil { lastToast() == "未安装微信或微信不可用" }
        assertFalse(screen.isFinishing)
        // WeChat installed (with the pay screen that the SDK opens): the screen waits for its answer.
        shadowOf(screen.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.tencent.mm"
            applicationInfo = ApplicationInfo().apply {
                packageName = "com.tencent.mm"
                metaData = Bundle().apply { putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME", "com.tencent.mm.PayUI") }
            }
        })
        // Each failed answer maps to a toast: -2 gives the cancel text, -1 gives its errStr when
        // there is one, and -1 without errStr gives the general failure text.
        for ((code, str, toast) in listOf(Triple(-2, "", "支付已取消"), Triple(-1, "签名错误", "签名错误"), Triple(-1, null, "支付失败"))) {
            screen.v<View>(R.id.startPay).performClick()
            waitPayCall()
            val pay = weChatAnswers(WXPayEntryActivity::class.java, PayResp().apply { errCode = code; errStr = str })
            // The pay entry screen finishes as soon as it has passed the answer on, while the
            // member screen stays open for another try.
            assertTrue(pay.isFinishing)
            idleUntil { lastToast() == toast }
            assertFalse(screen.isFinishing)
        }
        screen.v<View>(R.id.startPay).performClick()
        waitPayCall()
        // errCode 0 closes the member screen with the success toast.
        weChatAnswers(WXPayEntryActivity::class.java, PayResp().apply { errCode = 0 })
        idleUntil { screen.isFinishing }
        assertEquals("支付成功", lastToast())
    }

    @Test
    fun weChatSignInAnswers() {
        for (code in listOf(BaseResp.ErrCode.ERR_AUTH_DENIED, BaseResp.ErrCode.ERR_USER_CANCEL)) {
            // Denied and cancelled sign-in answers both close WXEntryActivity during its setup.
            assertTrue(weChatAnswers(WXEntryActivity::class.java, SendAuth.Resp().apply { errCode = code }).isFinishing)
        }
    }

    /** PayViewModel against a pay server answering [answer]; the trade number and price it sends. */
    @Test
    fun payAnswerBranches() {
        // The handler shares these: set answer before a call and read sent after it.
        var answer = "{}"
        var sent = mapOf<String, String>()
        // Port 0 lets the system pick a free loopback port, which is read back from
        // canned.address.
        val canned = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        canned.createContext("/") { ex ->
            sent = String(ex.requestBody.readBytes()).split('&').associate {
                it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8")
            }
            val body = answer.toByteArray()
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        canned.start()
        // The real base address, put back in finally even when an assertion fails.
        val real = Stand.server.base
        System.setProperty(NetworkUtil.BASE_PROPERTY, "http://127.0.0.1:${canned.address.port}")
        try {
            val screen = member()
            val vm = screen.payViewModel
            // Runs a suspend call in the screen's scope, waits for its result, requires a failure
            // and returns its message.
            fun msg(block: suspend () -> com.xyzz.myutils.bean.ResponseBean<*>): String? {
                var r: com.xyzz.myutils.bean.ResponseBean<*>? = null
                screen.lifecycleScope.launch { r = block() }
                idleUntil { r != null }
                assertFalse(r!!.isSuccess)
                return r!!.msg
            }
            answer = """{"errorCode":2,"msg":"维护中"}"""
            // A nonzero errorCode passes msg through.
            assertEquals("维护中", msg { vm.getVipList() })
            answer = """{"errorCode":0,"responseData":{}}"""
            // errorCode 0 without the expected data gives the format-error prefix followed by the
            // raw body.
            assertEquals("格式异常,$answer", msg { vm.getVipList() })

            val plan = VipItemBean().apply { id = 3; name = "年度会员"; now_price = 128.0; expire = 12 }
            fun wx() = msg { vm.startPay(screen, 7, plan, PayType.wx) }
            answer = """{"errorCode":5,"msg":"订单关闭"}"""
            assertEquals("订单关闭", wx())
            // The trade number joins the plan name, plan id 3, the 7 passed in, official, the pay
            // type, four digits and 1.
            assertTrue(Regex("年度会员_3_7_official_wx_\\d{4}_1").matches(sent["trade_no"]!!))
            assertEquals(listOf("128.0", "会员", screen.packageName), listOf(sent["price"], sent["body"], sent["package_name"]))
            answer = """{"errorCode":0,"responseData":{"notify_url":""},"errorMsg":"缺少参数"}"""
            // With errorCode 0, an errorMsg is returned and also toasted.
            assertEquals("缺少参数", wx())
            assertEquals("缺少参数", lastToast())
            answer = """{"errorCode":0,"responseData":{}}"""
            // The same answer that made getVipList report a format error gives the server-error
            // text on the WeChat path.
            assertEquals("服务器异常", wx())
            answer = "<html>"
            assertEquals("格式异常,<html>", wx())
            answer = """{"errorCode":1,"msg":"价格不符"}"""
            // On the Alipay path, a nonzero errorCode comes back as a format error with the raw
            // body, not as msg.
            assertEquals("格式异常,$answer", msg { vm.startPay(screen, 7, plan, PayType.ali) })
            assertTrue(sent["trade_no"]!!.contains("_ali_"))
        } finally {
            System.setProperty(NetworkUtil.BASE_PROPERTY, real)
            canned.stop(0)
        }
    }
}
