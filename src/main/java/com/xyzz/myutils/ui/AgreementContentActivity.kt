/*
 * Builds its view in code: a padded TextView inside a ScrollView, filled with the whole asset
 * text.
 */
package com.xyzz.myutils.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.xyzz.myutils.utils.dp2px

/**
 * Shows the user service agreement, read from the shipped asset [AGREEMENT_ASSET].
 */
class AgreementContentActivity : AppCompatActivity() {

    companion object {
        const val AGREEMENT_ASSET = "user_agreement.txt"

        @JvmStatic
        fun startAgreementActivity(context: Context) {
            val intent = Intent(context, AgreementContentActivity::class.java)
            // Starting from a non-activity context requires a new task.
            if (context !is android.app.Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = "用户服务协议"
        // 16 dp on every side, for example 48 px at density 3.
        val padding = dp2px(16f)
        val textView = TextView(this).apply {
            setPadding(padding, padding, padding, padding)
            textSize = 15f
            setLineSpacing(0f, 1.3f)
            // Read on the main thread during create; a missing asset throws and the screen fails
            // to open.
            text = assets.open(AGREEMENT_ASSET).bufferedReader().use { it.readText() }
        }
        setContentView(ScrollView(this).apply { addView(textView) })
    }
}
