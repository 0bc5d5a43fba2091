package com.ixravo.ticiqi

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.xyzz.myutils.utils.NetworkUtil
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import standin.StandInServer

/** One stand-in server per test JVM; NetworkUtil sends every request to it. */
object Stand {
    val server: StandInServer by lazy {
        StandInServer.start().also { System.setProperty(NetworkUtil.BASE_PROPERTY, it.base) }
    }
}

/** Runs the main looper until [done] holds (network answers arrive from other threads). */
fun idleUntil(timeoutMs: Long = 15000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        check(System.currentTimeMillis() < end) { "timed out waiting" }
        Thread.sleep(10)
    }
}

fun lastToast(): String? = ShadowToast.getTextOfLatestToast()?.toString()

/** The texts a user sees on [activity], in screen order. */
fun visibleTexts(activity: Activity): List<String> {
    val out = mutableListOf<String>()
    fun walk(v: View) {
        if (!v.isShown) return
        if (v is TextView && v.text.isNotBlank()) out += v.text.toString()
        if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
    }
    walk(activity.window.decorView)
    return out
}
