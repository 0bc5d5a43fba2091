/*
 * Drives the prompter screen through Robolectric as a user would: scripts are uploaded to the test
 * server after a real sign-in, opened from their Home row, and tuned through the settings dialog's
 * own controls. The top-level helpers are shared with the other tests in the package. post sends
 * form requests to Stand.server.base, homeRow and signedInPrompterFromRow reach a prompter the way
 * Home starts it, and idle advances the main looper's clock. Timed work such as countdowns and
 * scroll steps runs only as idle moves that clock, so every timing assertion follows an idle of a
 * chosen length.
 */
package com.ixravo.ticiqi

import android.app.Activity
import android.app.Dialog
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.SystemClock
import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import androidx.core.view.children
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.RecyclerView
import com.ixravo.ticiqi.bean.TiciBean
import com.ixravo.ticiqi.ui.activity.HomeActivity
import com.ixravo.ticiqi.ui.activity.LinesPlayActivity
import com.ixravo.ticiqi.ui.activity.OpeningMemberActivity
import com.ixravo.ticiqi.view.ImageTextView
import com.norritra.sign.AccountManager
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter.from
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.TimeUnit

/**
 * Runs everything due within ms of looper time; with the default of 0 it runs only tasks already
 * due. For example, idle(3100) lets a three-second countdown finish with 100 ms to spare.
 */
fun idle(ms: Long = 0) = ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS)
/**
 * The v helpers turn a missing id into an immediate NullPointerException at the lookup, not a
 * later failure on a null view.
 */
fun <T : View> Activity.v(id: Int): T = findViewById<T>(id)!!
fun <T : View> View.v(id: Int): T = findViewById<T>(id)!!
fun <T : View> Dialog.v(id: Int): T = findViewById<T>(id)!!
/**
 * Builds n numbered lines joined by newlines, with no trailing newline; forty of them is the
 * length the scroll tests use.
 */
fun lines(n: Int) = (1..n).joinToString("\n") { "第${it}行台词" }

/** A drag of the seek bar by the user (fromUser = true). */
fun SeekBar.drag(p: Int) {
    // The public setProgress reports fromUser as false, so the hidden
    // setProgressInternal(progress, fromUser, animate) is called by reflection with fromUser true
    // and animation off, and the change applies at once.
    val b = Boolean::class.javaPrimitiveType
    ReflectionHelpers.callInstanceMethod<Any>(this, "setProgressInternal", from(Int::class.javaPrimitiveType, p), from(b, true), from(b, false))
}

fun post(path: String, vararg f: Pair<String, String>): String {
    // Keys are sent as written and only values are URL-encoded as UTF-8, so "a b" goes out as a+b.
    // Reading inputStream completes the request and throws on an error status, which fails the
    // calling test.
    val c = URL(Stand.server.base + path).openConnection() as HttpURLConnection
    c.requestMethod = "POST"; c.doOutput = true
    c.outputStream.write(f.joinToString("&") { it.first + "=" + URLEncoder.encode(it.second, "UTF-8") }.toByteArray())
    return c.inputStream.reader().readText()
}

fun addText(title: String, text: String) = post("/prompt/index/uploadText",
    "user_id" to "${AccountManager.userId}", "title" to title, "text" to text, "fo_id" to "0")

/** VIP only through the pay server: order, paid notice as the provider sends it, account refresh. */
fun becomeVip() {
    // The same trade number links the order to the paid notice. It embeds the signed-in user's id,
    // so this must run after signIn; with no user the text would read null.
    val trade = "月度会员_1_${AccountManager.userId}_official_1_1234_1"
    post("/prompt/index/sendAliPay", "trade_no" to trade, "price" to "18.0", "body" to "月度会员")
    post("/prompt/pay/notify", "trade_no" to trade)
    // refreshInfo is launched on the main scope, not awaited, so the looper is idled until the
    // refreshed user reports isVip.
    MainScope().launch { AccountManager.refreshInfo() }
    idleUntil { AccountManager.user?.isVip == true }
}

/** Home's list row titled [title]. */
fun homeRow(title: String, home: ActivityController<HomeActivity> = Robolectric.buildActivity(HomeActivity::class.java).setup()): View {
    var row: View? = null
    // Only attached children are searched, so the row must be laid out. The condition stores its
    // match in row, so the found view can be returned after the wait; without a home argument each
    // call builds a fresh Home that fetches the list anew.
    idleUntil {
        row = home.get().findViewById<RecyclerView>(R.id.recyclerView)?.children
            ?.firstOrNull { it.findViewById<TextView>(R.id.ticiTitle)?.text == title }
        row != null
    }
    return row!!
}

/**
 * Opens the prompter straight from a bean, skipping Home, then idles once so work posted during
 * setup has run.
 */
fun prompter(bean: TiciBean) = Robolectric.buildActivity(LinesPlayActivity::class.java,
    LinesPlayActivity.getIntent(RuntimeEnvironment.getApplication(), bean)).setup().get().also { idle() }

fun bean(text: String) = TiciBean().apply { id = 1; title = "稿"; this.text = text }

/** Signs in, adds a script and opens it from its home row's ticiItem, as a user does. */
private fun signedInPrompterFromRow(): LinesPlayActivity {
    // The scroll assertions need text taller than the scroll view, which the forty-line script
    // gives.
    signIn(); addText("讲稿", lines(40))
    val row = homeRow("讲稿")
    row.v<View>(R.id.ticiItem).performClick()
    // The row's context is Home itself, so the intent its click started is read from Home's queue
    // and the prompter is built exactly as launched.
    val next = shadowOf(row.context as Activity).nextStartedActivity
    return Robolectric.buildActivity(LinesPlayActivity::class.java, next).setup().get().also { idle() }
}

@RunWith(RobolectricTestRunner::class)
class PrompterTest {
    @Test
    fun rowOpensPrompterThatCountsDownScrollsPausesAndStopsAtTheEnd() {
        val a = signedInPrompterFromRow()
        assertEquals(lines(40), visibleTexts(a).first())
        val ns = a.v<NestedScrollView>(R.id.ns); val count = a.v<TextView>(R.id.playCountDown)
        val pause = a.v<View>(R.id.pauseView); val tap = a.v<View>(R.id.nsContent)
        // A tap on the content starts a countdown from 3 under the pause overlay; after three
        // seconds plus margin both are gone and scrolling has begun.
        tap.performClick(); idle()
        assertEquals("3", count.text); assertTrue(count.isShown && pause.isShown)
        idle(3100); assertFalse(count.isShown || pause.isShown)
        idle(1000); val y = ns.scrollY; assertTrue(y > 0)
        // A second tap pauses: the overlay returns and scrollY holds still over the next second.
        tap.performClick(); idle(1000)
        assertTrue(pause.isShown); assertEquals(y, ns.scrollY)
        // A third tap resumes. Within ten minutes of clock time the text reaches the bottom, stops
        // there and shows the overlay again.
        tap.performClick(); idle(600_000)
        assertTrue(pause.isShown && ns.scrollY > y); assertFalse(ns.canScrollVertically(1))
    }

    @Test
    fun settingDialogChangesSizeColoursBandsAndDelay() {
        val a = prompter(TiciBean.examples)
        a.v<View>(R.id.playSetting).performClick(); idle()
        val d = ShadowDialog.getLatestDialog(); assertTrue(d.isShowing)
        val text = a.v<ImageTextView>(R.id.playText); val top = a.v<View>(R.id.lightAreaTop)
        d.v<SeekBar>(R.id.textSizeProgress).drag(40)
        // The size bar adds its progress in pixels to a 10sp base; at scaledDensity 2, a drag to
        // 40 gives 20 + 40 = 60 px.
        assertEquals(10 * a.resources.displayMetrics.scaledDensity + 40, text.textSize)
        d.v<View>(R.id.textColor3).performClick(); d.v<View>(R.id.backgroundColor5).performClick()
        assertEquals(Color.parseColor("#F44336"), text.currentTextColor)
        assertEquals(Color.parseColor("#0D47A1"), (a.v<View>(R.id.rootView).background as ColorDrawable).color)
        // The highlight bands stay hidden until the highlight switch is turned on.
        assertFalse(top.isShown)
        d.v<View>(R.id.isHighlight).performClick(); idle()
        val h = a.v<View>(R.id.ns).height
        assertTrue(top.isShown && d.v<View>(R.id.highlightView).isShown)
        // By default the top band covers 70% of the upper half; for a 1000 px scroll view that is
        // (500 * 0.7).toInt() = 350 px.
        assertEquals((h / 2 * 0.7f).toInt(), top.height)
        d.v<SeekBar>(R.id.lightArea).drag(50); d.v<SeekBar>(R.id.notLightAlpha).drag(20); idle()
        // A light area of 50 leaves the bottom band a quarter of the height, 250 px for 1000, and
        // 20 on the dim bar gives the bands alpha 0.8.
        assertEquals(h / 4, a.v<View>(R.id.lightAreaBottom).height); assertEquals(0.8f, top.alpha, 1e-4f)
        // The one-second delay chosen here later makes the countdown start at 1 instead of 3, with
        // the overlay gone after one second.
        d.v<SeekBar>(R.id.delayPlay).drag(1); assertEquals("1", d.v<TextView>(R.id.delayPlayText).text)
        d.v<View>(R.id.rootView).performClick(); assertFalse(d.isShowing)
        a.v<View>(R.id.nsContent).performClick(); idle()
        assertEquals("1", a.v<TextView>(R.id.playCountDown).text)
        idle(1000); assertFalse(a.v<View>(R.id.pauseView).isShown)
    }

    @Test
    fun velocitySetsThePixelDelayAndMirrorReflectsTheScroll() {
        val a = prompter(TiciBean.examples)
        val ns = a.v<NestedScrollView>(R.id.ns)
        a.v<View>(R.id.playSetting).performClick(); idle()
        val d = ShadowDialog.getLatestDialog()
        // A zero delay removes the countdown, so the measurements start with the first scroll
        // step.
        d.v<SeekBar>(R.id.delayPlay).drag(0)
        /** Time for ten one-pixel steps, from the moment a step lands. */
        fun tenSteps(velocity: Int): Long {
            d.v<SeekBar>(R.id.playVelocityProgress).drag(velocity); idle(200)
            // The wait for a step to land makes each measurement start on a step boundary. Timing
            // then runs from y + 1 to y + 11, which is ten one-pixel steps.
            val y = ns.scrollY; while (ns.scrollY == y) idle(1)
            val t = SystemClock.uptimeMillis(); while (ns.scrollY < y + 11) idle(1)
            return SystemClock.uptimeMillis() - t
        }
        a.v<View>(R.id.nsContent).performClick(); idle(300)
        val fast = tenSteps(100); val mid = tenSteps(60); val slow = tenSteps(10)
        // each step waits |110 - velocity| ms: 10, 50 and 100 (plus a frame the same for all)
        assertEquals(400.0, (mid - fast).toDouble(), 20.0)
        assertEquals(500.0, (slow - mid).toDouble(), 20.0)
        a.v<View>(R.id.nsContent).performClick(); idle()
        val y = ns.scrollY; val range = a.v<View>(R.id.nsContent).height - ns.height
        // Image mode flips the position within the scroll range. With 3000 px of content in a 1000
        // px view the range is 2000, so y = 300 becomes 1700, and playTextPre takes the scroll
        // view's height.
        d.v<View>(R.id.isImage).performClick(); idle()
        assertTrue(a.v<ImageTextView>(R.id.playText).isImageEnabled)
        assertEquals(range - y, ns.scrollY)
        assertEquals(ns.height, a.v<View>(R.id.playTextPre).height)
        a.v<View>(R.id.nsContent).performClick(); idle(300)
        val s = ns.scrollY; idle(1000); assertTrue(ns.scrollY < s) // mirrored text runs upward
    }

    @Test
    fun recreatedScreenOpensTheSettingsAtTheSavedSizeAndSpeed() {
        val c = Robolectric.buildActivity(LinesPlayActivity::class.java,
            LinesPlayActivity.getIntent(RuntimeEnvironment.getApplication(), TiciBean.examples)).setup()
        // Each call opens the settings dialog anew on the current activity and returns its size
        // and velocity bars, in that order.
        fun bars() = c.get().v<View>(R.id.playSetting).performClick().let { idle(); ShadowDialog.getLatestDialog() }
            .let { d -> listOf(R.id.textSizeProgress, R.id.playVelocityProgress).map { d.v<SeekBar>(it) } }
        bars().let { it[0].drag(40); it[1].drag(60) }
        c.recreate(); idle() // e.g. a dark-mode switch: the settings outlive the screen
        assertEquals(listOf(40, 60), bars().map { it.progress })
    }

    @Test
    fun orientationTabsSwitchTheScreen() {
        val c = Robolectric.buildActivity(LinesPlayActivity::class.java,
            LinesPlayActivity.getIntent(RuntimeEnvironment.getApplication(), TiciBean.examples)).setup()
        val a = c.get()
        // Portrait is the selected tab when the screen first opens.
        assertTrue(a.v<View>(R.id.verticalModel).isSelected)
        a.v<View>(R.id.horizontalModel).performClick()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, a.requestedOrientation)
        // The click only requests landscape. The tabs follow the configuration the activity
        // receives, so the test delivers that change itself.
        c.configurationChange(Configuration(a.resources.configuration).apply { orientation = Configuration.ORIENTATION_LANDSCAPE })
        assertTrue(a.v<View>(R.id.horizontalModel).isSelected); assertFalse(a.v<View>(R.id.verticalModel).isSelected)
        a.v<View>(R.id.verticalModel).performClick()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, a.requestedOrientation)
    }

    @Test
    fun freeUsesRunOutIntoTheVipPromptExceptForTheSampleAndVip() {
        val a = signedInPrompterFromRow()
        val tap = a.v<View>(R.id.nsContent)
        // Two complete plays, each counted down for 3.1 s and then stopped, come before the third
        // start attempt, which shows the VIP prompt instead of a countdown.
        repeat(2) { tap.performClick(); idle(3100); assertFalse(a.v<View>(R.id.pauseView).isShown); tap.performClick(); idle() }
        tap.performClick(); idle()
        val d = ShadowDialog.getLatestDialog(); assertTrue(d.isShowing)
        assertFalse(a.v<View>(R.id.playCountDown).isShown)
        // Declining only closes the prompt, and the next tap shows that same dialog object again.
        d.v<View>(R.id.notOpenVip).performClick(); assertFalse(d.isShowing)
        tap.performClick(); idle(); assertTrue(d.isShowing)
        d.v<View>(R.id.openVip).performClick()
        assertEquals(OpeningMemberActivity::class.java.name, shadowOf(a).nextStartedActivity.component?.className)
        // The built-in sample still plays for a free user, and after becomeVip a fresh non-sample
        // script plays as well.
        val sample = prompter(TiciBean.examples)
        sample.v<View>(R.id.nsContent).performClick(); idle()
        assertTrue(sample.v<View>(R.id.playCountDown).isShown)
        becomeVip()
        val vip = prompter(bean(lines(40)))
        vip.v<View>(R.id.nsContent).performClick(); idle()
        assertTrue(vip.v<View>(R.id.playCountDown).isShown)
    }
}
