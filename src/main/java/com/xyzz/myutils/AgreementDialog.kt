/*
 * Checks a stored flag and either continues at once or shows a non-cancelable dialog whose message
 * embeds two tappable links, one to the agreement text and one to the privacy page. The flag is
 * written only on agreeing, so declining asks again on the next call.
 */
package com.xyzz.myutils

import android.app.Activity
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.xyzz.myutils.ui.AgreementContentActivity
import com.xyzz.myutils.ui.WebViewActivity
import com.xyzz.myutils.utils.SPUtil

/**
 * Consent to the user agreement and privacy policy, asked once per install.
 */
object AgreementDialog {
    private const val AGREED_KEY = "agreement_agreed_k"

    /**
     * Calls [onAgree] at once when consent is stored; otherwise asks. Agreeing stores the consent and
     * calls [onAgree]; declining finishes [activity], so the user does not get in.
     */
    fun showDialog(activity: Activity, onAgree: () -> Unit) {
        // 1 under AGREED_KEY means consent was given; anything else, including no entry, asks.
        if (SPUtil.getInstance().getInt(AGREED_KEY, 0) == 1) {
            onAgree()
            return
        }
        val message = SpannableStringBuilder()
            .append("欢迎使用本应用！在使用前，请您仔细阅读")
            .append(link("《用户服务协议》") { AgreementContentActivity.startAgreementActivity(activity) })
            .append("和")
            .append(link("《隐私政策》") { WebViewActivity.goToPrivacyPolicy(activity) })
            .append("。点击“同意”即表示您已阅读并同意上述条款。")
        // Not cancelable, so Back and outside taps cannot skip the choice.
        val dialog = AlertDialog.Builder(activity)
            .setTitle("用户协议和隐私政策")
            .setMessage(message)
            .setCancelable(false)
            .setPositiveButton("同意") { _, _ ->
                SPUtil.getInstance().putInt(AGREED_KEY, 1)
                // The flag is saved before onAgree runs, so consent is stored whatever onAgree
                // does.
                onAgree()
            }
            .setNegativeButton("不同意") { _, _ ->
                activity.finish()
            }
            .show()
        // Without LinkMovementMethod the links get no taps.
        dialog.findViewById<TextView>(android.R.id.message)?.movementMethod = LinkMovementMethod.getInstance()
    }

    /**
     * Wraps the text in a ClickableSpan covering all of it, so the whole phrase taps through to
     * onClick.
     */
    private fun link(text: String, onClick: () -> Unit): CharSequence {
        val span = object : ClickableSpan() {
            override fun onClick(widget: View) = onClick()
        }
        return SpannableStringBuilder(text).apply {
            setSpan(span, 0, text.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
    }
}
