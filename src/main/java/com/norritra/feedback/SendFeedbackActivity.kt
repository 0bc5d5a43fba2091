/*
 * Validates the typed text, disables the send button and shows the loading dialog, then posts the
 * text with the user id; both callbacks undo the busy state before reporting, and only a code 200
 * answer closes the screen.
 */
package com.norritra.feedback

import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import com.norritra.sign.AccountManager
import com.xyzz.myutils.loadingdialog.LoadingDialogManager
import com.xyzz.myutils.show.toast
import com.xyzz.myutils.utils.NetworkUtil
import org.json.JSONObject

/**
 * The feedback form: the text goes to the account server with the signed-in user's id
 * ("null" when signed out).
 */
class SendFeedbackActivity : AppCompatActivity() {

    private val loadingDialog by lazy { LoadingDialogManager.createLoadingDialog().create(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout ships in res/ but not in the committed R class, so it is found by name.
        setContentView(resources.getIdentifier("activity_send_feedback", "layout", packageName))
        // The layout must use the platform ids edit and button1, since both views are looked up by
        // them.
        val content = findViewById<EditText>(android.R.id.edit)
        val send = findViewById<Button>(android.R.id.button1)
        send.setOnClickListener {
            val text = content.text.toString().trim()
            // Text that is empty after trimming never reaches the server.
            if (text.isEmpty()) {
                toast("请输入反馈内容")
                return@setOnClickListener
            }
            // Stays disabled until a callback runs, so repeated taps cannot send the same text
            // twice.
            send.isEnabled = false
            loadingDialog.show()
            NetworkUtil.sendPostSecret(
                AccountManager.HOST + "/prompt/user/feedback",
                mapOf("user_id" to "${AccountManager.userId}", "content" to text),
                success = {
                    loadingDialog.dismiss()
                    send.isEnabled = true
                    val error = try {
                        val obj = JSONObject(it)
                        // Any other code shows the server's msg; JSON that fails to parse or lacks
                        // code shows the raw body after the format message.
                        if (obj.getInt("code") == 200) null else obj.optString("msg")
                    } catch (e: Exception) {
                        "格式异常,$it"
                    }
                    if (error == null) {
                        toast("反馈成功，感谢您的建议")
                        finish()
                    } else {
                        toast(error)
                    }
                },
                error = {
                    loadingDialog.dismiss()
                    send.isEnabled = true
                    toast(it)
                }
            )
        }
    }
}
