/*
 * Signs the user in with QQ or WeChat through AccountManager once the agreement box is ticked, and
 * remembers which way succeeded. A tap records the chosen code in currentSignIn and starts the
 * one-key sign-in in lifecycleScope. An observer on AccountManager.userInfoData then saves that
 * code with putSignInWay, shows a toast and closes the screen when user data arrives. On the next
 * launch, the saved code decides which of the two marker views, wechatPer or qqPer, is shown. The
 * agreement and privacy titles in the tip text are clickable links, and activity results are
 * forwarded to AccountManager.
 */
package com.ixravo.ticiqi.ui.activity

import android.widget.CompoundButton
import android.widget.TextView
import android.content.Intent
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.norritra.sign.AccountManager
import com.ixravo.ticiqi.R
import com.xyzz.myutils.show.toast
import com.xyzz.myutils.ui.AgreementContentActivity
import com.xyzz.myutils.ui.WebViewActivity
import com.xyzz.myutils.utils.SPUtil
import kotlinx.coroutines.launch

/**
 * The class comments give the sign-in codes: 0 none, 1 QQ, 2 WECHAT.
 */
class LoginActivity : AppCompatActivity(R.layout.activity_login) {
    private val wechatPer get() = findViewById<View>(R.id.wechatPer)
    private val qqPer get() = findViewById<View>(R.id.qqPer)
    private val qqLoginBtn get() = findViewById<View>(R.id.qqLoginBtn)
    private val wechatBtn get() = findViewById<View>(R.id.wechatBtn)
    private val isAgree get() = findViewById<CompoundButton>(R.id.isAgree)
    private val yinsiTipText get() = findViewById<TextView>(R.id.yinsiTipText)
    //0未选择登录方式
    //1qq授权
    //2微信授权
    private var currentSignIn = 0

    companion object {
        private const val PRE_SIGN_IN_KEY = "per_sign_in_k"
        private const val QQ = 1
        private const val WECHAT = 2

        //0未选择登录方式
        //1qq授权
        //2微信授权
        fun getSignInWay(): Int {
            // Returns 0 when nothing has been saved yet, so a first launch shows neither marker.
            return SPUtil.getInstance().getInt(PRE_SIGN_IN_KEY, 0)
        }

        fun putSignInWay(way: Int) {
            SPUtil.getInstance().putInt(PRE_SIGN_IN_KEY, way)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Example: after a successful WeChat sign-in the stored value is 2, so this screen next
        // opens with wechatPer visible and qqPer invisible. Any value other than 1 or 2 hides
        // both.
        if (getSignInWay() == QQ) {
            wechatPer.visibility = View.INVISIBLE
            qqPer.visibility = View.VISIBLE
        } else if (getSignInWay() == WECHAT) {
            wechatPer.visibility = View.VISIBLE
            qqPer.visibility = View.INVISIBLE
        } else {
            wechatPer.visibility = View.INVISIBLE
            qqPer.visibility = View.INVISIBLE
        }

        qqLoginBtn.setOnClickListener {
            // Neither sign-in starts while the agreement box is unchecked; a toast asks the user
            // to accept first.
            if (!isAgree.isChecked) {
                toast("请先同意用户协议和隐私政策")
                return@setOnClickListener
            }
            currentSignIn = QQ
            lifecycleScope.launch {
                AccountManager.qqOneKeySign(this@LoginActivity)
            }
        }

        wechatBtn.setOnClickListener {
            if (!isAgree.isChecked) {
                toast("请先同意用户协议和隐私政策")
                return@setOnClickListener
            }
            currentSignIn = WECHAT
            lifecycleScope.launch {
                AccountManager.wechatOneKeySign(this@LoginActivity)
            }
        }

        // The observer is only registered when no user data exists yet. An already signed-in user
        // sees a toast, the screen stays open, and no sign-in way is saved.
        if (AccountManager.userInfoData.value != null){
            toast("您已经登录")
        }else{
            AccountManager.userInfoData.observe(this) {
                if (it != null) {
                    // Saves the code of whichever button started this attempt, or 0 if user data
                    // arrived without a tap here.
                    putSignInWay(currentSignIn)
                    toast("登录成功")
                    finish()
                }
            }
        }


        val agreementText = SpannableString("《用户服务协议》")
        val privacyText = SpannableString("《隐私政策》")

        val agreementSpan = object : ClickableSpan() {
            override fun onClick(p0: View) {
                AgreementContentActivity.startAgreementActivity(this@LoginActivity)
            }
        }

        val privacySpan = object : ClickableSpan() {
            override fun onClick(p0: View) {
                WebViewActivity.goToPrivacyPolicy(this@LoginActivity)
            }
        }

        // Each span covers the whole bracketed title, from index 0 to its length, so a tap
        // anywhere on it opens the page.
        agreementText.setSpan(agreementSpan, 0, agreementText.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        privacyText.setSpan(privacySpan, 0, privacyText.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        val spannableStringBuilder = SpannableStringBuilder()
            .append("同意")
            .append(agreementText)
            .append("和")
            .append(privacyText)
        yinsiTipText.text = spannableStringBuilder
        // Without LinkMovementMethod, the TextView would not pass taps on to the ClickableSpans.
        yinsiTipText.movementMethod = LinkMovementMethod.getInstance()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Every result is passed on, whatever its request code, so AccountManager's QQ handling
        // receives the data returned to this activity.
        AccountManager.qqOnActivityResultData(requestCode, resultCode, data)
    }

}
