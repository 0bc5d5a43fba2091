/*
 * Builds the floating-window tip as one string made of two appended segments, each with its own
 * colour, and opens the video tutorial when videoCourse is tapped.
 */
package com.ixravo.ticiqi.ui.activity

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.SpannedString
import android.text.style.ForegroundColorSpan
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.ixravo.ticiqi.R

class HowUseActivity : AppCompatActivity(R.layout.activity_how_use) {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val sb = SpannableStringBuilder()
        // Recording sb.length before each append makes each span cover exactly the text just
        // added; for the first segment that is 0 to its end.
        var start = sb.length
        sb.append("2. 点击开启悬浮窗按钮，找到[提词器大师]的悬浮窗开关，并开启")
        // With SPAN_INCLUSIVE_EXCLUSIVE, text appended later at a span's end does not take its
        // colour, so the second segment carries only its own span.
        sb.setSpan(
            ForegroundColorSpan(Color.parseColor("#FF5E5D6D")),
            start,
            sb.length,
            Spanned.SPAN_INCLUSIVE_EXCLUSIVE
        )
        start = sb.length
        sb.append("(此处不要开启抖音/快手的悬浮窗，没用!!!)")
        sb.setSpan(
            ForegroundColorSpan(Color.parseColor("#FFF94747")),
            start,
            sb.length,
            Spanned.SPAN_INCLUSIVE_EXCLUSIVE
        )
        findViewById<TextView>(R.id.openFloatTip).text = SpannedString(sb)

        findViewById<TextView>(R.id.videoCourse).setOnClickListener {
            startActivity(Intent(this, HowUseVideoActivity::class.java))
        }
    }

}
