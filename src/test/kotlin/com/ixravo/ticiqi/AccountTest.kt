/*
 * Drives the sign-in, my page and settings screens against Stand.server, checking toasts, the
 * views each click changes and what the server records. Users sign in either through signIn() or
 * through weChatAnswers, which plays the WeChat app's reply into WXEntryActivity. AccountManager
 * keeps the signed-in user across screens, so each test logs out of or deletes the account it
 * makes.
 */
package com.ixravo.ticiqi

import android.content.DialogInterface
import android.content.Intent
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.ixravo.ticiqi.ui.activity.HomeActivity
import com.ixravo.ticiqi.ui.activity.LoginActivity
import com.ixravo.ticiqi.ui.activity.OpeningMemberActivity
import com.ixravo.ticiqi.ui.activity.SettingActivity
import com.norritra.feedback.SendFeedbackActivity
import com.norritra.sign.AccountManager
import com.norritra.sign.wxapi.WXEntryActivity
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.xyzz.myutils.ui.AgreementContentActivity
import com.xyzz.myutils.ui.WebViewActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AccountTest {
    /**
     * Reading Stand.server before each test makes sure it is up before any screen sends a request.
     */
    @Before
    fun server() { Stand.server }

    /**
     * Presses the positive button of the dialog that dialog() returns, which must be an
     * AlertDialog.
     */
    private fun confirm() = (dialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()

    @Test
    fun loginNeedsAgreementAndMarksTheWayUsed() {
        // Way 0 leaves the qqPer mark hidden on a new login screen, as the check just below shows.
        LoginActivity.putSignInWay(0) // SPUtil outlives the per-test Application
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        assertEquals(View.INVISIBLE, login.requireViewById<View>(R.id.qqPer).visibility)
        // Without the agreement box ticked, QQ sign-in only shows the agreement toast: the screen
        // stays and no user is set.
        login.requireViewById<View>(R.id.qqLoginBtn).performClick()
        assertEquals("请先同意用户协议和隐私政策", lastToast())
        assertFalse(login.isFinishing)
        assertNull(AccountManager.userId)
        login.requireViewById<CompoundButton>(R.id.isAgree).isChecked = true
        // Once agreement is given, WeChat sign-in stops at the missing WeChat app, because none is
        // installed here.
        login.requireViewById<View>(R.id.wechatBtn).performClick()
        assertEquals("未安装微信或微信不可用", lastToast())
        val tip = login.requireViewById<TextView>(R.id.yinsiTipText)
        // Each clickable span in the tip starts one screen, and clicking them in order must give
        // the agreement screen and then the web view.
        val links = (tip.text as Spanned).getSpans(0, tip.text.length, ClickableSpan::class.java)
        assertEquals(listOf(AgreementContentActivity::class.java.name, WebViewActivity::class.java.name),
            links.map { it.onClick(tip); shadowOf(login).nextStartedActivity.component?.className })

        // signIn() ends in a QQ sign-in, as the way recorded on the server shows.
        val id = signIn()
        assertEquals("登录成功", lastToast())
        assertEquals("qq", Stand.server.user(id)?.way)

        AccountManager.logout()
        // A new login screen marks the way used last, so QQ's mark is shown and WeChat's is
        // hidden.
        val again = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        assertEquals(View.VISIBLE, again.requireViewById<View>(R.id.qqPer).visibility)
        assertEquals(View.INVISIBLE, again.requireViewById<View>(R.id.wechatPer).visibility)

        // WeChat: the WeChat app's answer (played here) hands its code on to the sign-in.
        again.requireViewById<CompoundButton>(R.id.isAgree).isChecked = true
        again.requireViewById<View>(R.id.wechatBtn).performClick()
        val callback = weChatAnswers(WXEntryActivity::class.java, SendAuth.Resp().apply { errCode = 0; code = "wx-code-1" })
        // Waits until both the login screen and the callback screen finish. The server then
        // records the WeChat way, and the marks swap on the next login screen.
        idleUntil { again.isFinishing && callback.isFinishing }
        assertEquals("登录成功", lastToast())
        assertEquals("wechat", Stand.server.user(AccountManager.userId!!)?.way)
        AccountManager.logout()
        val next = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        assertEquals(View.VISIBLE, next.requireViewById<View>(R.id.wechatPer).visibility)
        assertEquals(View.INVISIBLE, next.requireViewById<View>(R.id.qqPer).visibility)
    }

    @Test
    fun myPageShowsTheUserAndLogsOutAfterConfirm() {
        val id = signIn()
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        home.requireViewById<View>(R.id.myTab).performClick()
        // The my tab's views exist only after its click has been processed, so the test waits for
        // userName before reading it.
        idleUntil { home.findViewById<TextView>(R.id.userName) != null }
        fun text(v: Int) = home.requireViewById<TextView>(v).text.toString()
        assertEquals(Stand.server.user(id)!!.nick, text(R.id.userName))
        // A signed-in non-member sees the server nickname, the id after "ID:" and the
        // open-membership title.
        assertEquals("ID:$id", text(R.id.userId))
        assertEquals("开通会员", text(R.id.vipTitle))
        // Clicks a row and returns the intent it started, taking that intent off the shadow's
        // queue.
        fun opens(row: Int) = home.requireViewById<View>(row).performClick().let { shadowOf(home).nextStartedActivity }
        assertEquals(OpeningMemberActivity::class.java.name, opens(R.id.openVip).component?.className)
        assertEquals(SettingActivity::class.java.name, opens(R.id.settingView).component?.className)
        // The kefu row starts a plain ACTION_VIEW intent rather than one of the app's screens.
        assertEquals(Intent.ACTION_VIEW, opens(R.id.kefu).action)
        val feedback = Robolectric.buildActivity(SendFeedbackActivity::class.java, opens(R.id.feedBack)).setup().get()
        feedback.requireViewById<View>(android.R.id.button1).performClick()
        // An empty submission only toasts. Text must be entered before anything is sent.
        assertEquals("请输入反馈内容", lastToast())
        feedback.requireViewById<EditText>(android.R.id.edit).setText("字太小")
        feedback.requireViewById<View>(android.R.id.button1).performClick()
        idleUntil { feedback.isFinishing }
        // The newest feedback on the server carries the signed-in id and the typed text.
        assertEquals(id to "字太小", Stand.server.feedback().last().let { it.userId to it.content })

        home.requireViewById<View>(R.id.signState).performClick()
        // Logging out from signState needs the dialog's confirmation, and afterwards the name
        // falls back to the not-signed-in text.
        confirm()
        idleUntil { text(R.id.userName) == "您还未登录" }
        assertNull(AccountManager.userId)
        home.requireViewById<View>(R.id.signState).performClick()
        // Once signed out, the same signState row opens LoginActivity.
        assertEquals(LoginActivity::class.java.name, shadowOf(home).nextStartedActivity.component?.className)
    }

    @Test
    fun deleteAccount() {
        // Built while signed out. The screen reads the sign-in state when logOut is clicked, so
        // the same instance is reused after signIn().
        val settings = Robolectric.buildActivity(SettingActivity::class.java).setup().get()
        settings.requireViewById<View>(R.id.logOut).performClick()
        assertEquals("您还未登录", lastToast())

        val id = signIn()
        settings.requireViewById<View>(R.id.logOut).performClick()
        // After confirmation, the account is gone from the server as well as from AccountManager.
        confirm()
        idleUntil { lastToast() == "注销成功" }
        assertNull(AccountManager.userId)
        assertNull(Stand.server.user(id))
    }
}
