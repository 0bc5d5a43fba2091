/*
 * Exercises the floating script windows on a 360x780 px screen. These are the portrait play
 * window, its mini entry, the landscape copy, the countdown, the setting panel and the membership
 * tip, all pushed onto and read back from FloatManager's stack. A window opens either from a home
 * list row, which first asks for overlay permission, or directly through window(). Plays are
 * counted in AccountExtraInfo's free_use_count_k. After two counted plays, a further one opens
 * OpenVipTipWindow instead, unless the script is TiciBean.examples or the user is a member.
 */
package com.ixravo.ticiqi

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.provider.MediaStore
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.SeekBar
import android.widget.TextView
import androidx.core.view.children
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.RecyclerView
import com.norritra.sign.AccountExtraInfo
import com.ixravo.ticiqi.bean.TiciBean
import com.ixravo.ticiqi.ui.activity.HomeActivity
import com.ixravo.ticiqi.ui.activity.OpeningMemberActivity
import com.ixravo.ticiqi.window.CountDownWindow
import com.ixravo.ticiqi.window.EnterWindow
import com.ixravo.ticiqi.window.FloatManager
import com.ixravo.ticiqi.window.HomeLinePlayWindow
import com.ixravo.ticiqi.window.LandscapeHomeLinePlayWindow
import com.ixravo.ticiqi.window.LinePlaySettingWindow
import com.ixravo.ticiqi.window.OpenVipTipWindow
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSettings

/** Screen 360x780 px (density 1). FloatManager keeps its stack (and first Application) across tests: emptied after each. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h780dp-mdpi")
class FloatWindowTest {
    /**
     * A getter, so each read returns the running test's Application.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @After
    fun clear() { FloatManager.removeAll(); idle() }

    /** As HomeFragment opens it: an activity's context, tagged with its script. */
    private fun window(bean: TiciBean) = HomeLinePlayWindow(Robolectric.buildActivity(Activity::class.java).setup().get(), bean)
        .apply { tag = bean }.also { FloatManager.pushFloatView(it); idle() }

    /**
     * Sends only a down at (200, 20) and one move offset by (dx, dy). For example, drag(w, -500f,
     * -500f) moves to (-300, -480).
     */
    private fun drag(v: View, dx: Float, dy: Float) = listOf(MotionEvent.ACTION_DOWN to 0f, MotionEvent.ACTION_MOVE to 1f)
        .forEach { (a, k) -> v.dispatchTouchEvent(MotionEvent.obtain(0, 0, a, 200 + k * dx, 20 + k * dy, 0)) }

    @Test
    fun windowItemAsksForOverlayThenPlaysAFloatingWindow() {
        // A 60-line script is long enough for the play window to scroll.
        signIn(); addText("悬浮稿", lines(60))
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup()
        fun item() = homeRow("悬浮稿", home).v<View>(R.id.windowItem)
        fun backToApp() { // the list reloads its scripts on resume
            var reloaded = false
            // The observer is registered before the lifecycle cycle so that the reload's onChanged
            // is not missed.
            home.get().v<RecyclerView>(R.id.recyclerView).adapter!!.registerAdapterDataObserver(
                object : RecyclerView.AdapterDataObserver() { override fun onChanged() { reloaded = true } })
            home.pause().stop().restart().start().resume(); idleUntil { reloaded }
        }
        // Without overlay permission, the row opens a tip dialog instead of a window.
        item().performClick(); idle()
        val tip = ShadowDialog.getLatestDialog(); assertTrue(tip.isShowing)
        // Its animation arrives later, so up to 5000 ms are allowed.
        idleUntil(5000) { tip.findViewById<ImageView>(R.id.openFloatGif)!!.drawable != null }
        tip.findViewById<View>(R.id.okOpen)!!.performClick()
        val settings = shadowOf(home.get()).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.action)
        // okOpen sends the user to this app's overlay permission page, addressed by a package:
        // URI, and no window is pushed yet.
        assertEquals("package:" + app.packageName, settings.dataString)
        assertTrue(FloatManager.getAllView().isEmpty())
        ShadowSettings.setCanDrawOverlays(true); backToApp()
        item().performClick(); idle()
        val w = FloatManager.getAllView().single() as HomeLinePlayWindow
        assertTrue(w.isAttachedToWindow); assertEquals(lines(60), w.v<TextView>(R.id.contentWindow).text.toString())
        // seeWindow shrinks the window to its mini entry before the app is left and reopened.
        w.v<View>(R.id.seeWindow).performClick(); idle(); backToApp()
        item().performClick(); idle() // the same script's window comes back, its mini entry goes
        assertSame(w, FloatManager.getAllView().single()); assertEquals(View.VISIBLE, w.visibility)
        val play = w.v<View>(R.id.playBtnWindow); val ns = w.v<NestedScrollView>(R.id.nsWindow)
        play.performClick(); idle()
        val count = FloatManager.getAllView().last() as CountDownWindow
        // Play first pushes a countdown that starts at 3. It shows 1 after 2100 ms, and 1100 ms
        // later it is removed and play is marked selected.
        assertEquals("3", count.v<TextView>(R.id.countText).text); idle(2100)
        assertEquals("1", count.v<TextView>(R.id.countText).text); idle(1100)
        assertFalse(count.isAttachedToWindow); assertTrue(play.isSelected)
        idle(1000); val y = ns.scrollY; assertTrue(y > 0)
        play.performClick(); idle(1000)
        // Pausing keeps the scroll position, so a second later scrollY is still y.
        assertFalse(play.isSelected); assertEquals(y, ns.scrollY)
        w.v<View>(R.id.closeWindow).performClick(); idle()
        assertTrue(FloatManager.getAllView().isEmpty()); assertFalse(w.isAttachedToWindow)
    }

    @Test
    fun miniEntryLandscapeAndAppShortcuts() {
        // Installs a package with a launcher activity, giving the app shortcuts one installed
        // target.
        val pm = shadowOf(app.packageManager); val lv = ComponentName("com.lemon.lv", "com.lemon.lv.Main")
        pm.installPackage(PackageInfo().apply { packageName = lv.packageName; applicationInfo = ApplicationInfo().apply { packageName = lv.packageName } })
        pm.addActivityIfNotPresent(lv); pm.addIntentFilterForActivity(lv, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        val w = window(bean(lines(60)))
        w.v<View>(R.id.seeWindow).performClick(); idle()
        // seeWindow hides the play window and pushes an EnterWindow. Clicking that entry shows the
        // window again and removes the entry.
        val enter = FloatManager.getAllView().last() as EnterWindow
        assertEquals(View.GONE, w.visibility)
        enter.performClick(); idle()
        assertEquals(View.VISIBLE, w.visibility); assertFalse(enter.isAttachedToWindow)
        w.v<View>(R.id.revolveWindow).performClick(); idle()
        val land = FloatManager.getAllView().last() as LandscapeHomeLinePlayWindow
        // revolveWindow pushes a landscape copy with the same text and hides the portrait window.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, land.lp.screenOrientation)
        assertEquals(lines(60), land.v<TextView>(R.id.contentWindow).text.toString()); assertEquals(View.GONE, w.visibility)
        land.v<View>(R.id.playBtnWindow).performClick(); idle(3100) // each window counts its own switch to playing
        // One landscape play leaves the count at 2, because the hidden portrait window on the
        // stack counts the same switch. The second click pauses.
        assertEquals(2, AccountExtraInfo.getInt("free_use_count_k")); land.v<View>(R.id.playBtnWindow).performClick(); idle()
        land.v<View>(R.id.revolveWindow).performClick(); idle()
        // revolveWindow in landscape removes that copy and shows the portrait window again.
        assertFalse(land.isAttachedToWindow); assertEquals(View.VISIBLE, w.visibility)
        w.v<View>(R.id.videoWindow).performClick()
        val apps = w.v<ViewGroup>(R.id.openApps); assertTrue(apps.isShown)
        // Child 0's app is missing, so it only toasts. Child 4 starts the launcher activity
        // installed above through the application context, and the last child starts video
        // capture.
        apps.getChildAt(0).performClick(); assertEquals("手机未安装抖音", lastToast())
        apps.getChildAt(4).performClick(); assertEquals(lv, shadowOf(app).nextStartedActivity.component)
        apps.getChildAt(apps.childCount - 1).performClick()
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, shadowOf(app).nextStartedActivity.action)
    }

    @Test
    fun landscapeWindowLeftBehindCountsItsPlaysIntoTheVipWindow() {
        signIn(); addText("甲", lines(60)); addText("乙", "另一篇")
        // Overlay permission is granted first, so the rows open windows directly.
        ShadowSettings.setCanDrawOverlays(true)
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup()
        homeRow("甲", home).v<View>(R.id.windowItem).performClick(); idle()
        val w = FloatManager.getAllView().single() as HomeLinePlayWindow
        w.v<View>(R.id.revolveWindow).performClick(); idle()
        val land = FloatManager.getAllView().last() as LandscapeHomeLinePlayWindow
        homeRow("乙", home).v<View>(R.id.windowItem).performClick(); idle() // only 甲's portrait window goes
        assertFalse(w.isAttachedToWindow); assertTrue(land.isAttachedToWindow)
        val play = land.v<View>(R.id.playBtnWindow)
        // Each round waits out the 3100 ms countdown and pauses. The count rises by one per round,
        // because only the landscape window is left to count.
        repeat(2) { n ->
            play.performClick(); idle(3100); assertTrue(play.isSelected); play.performClick(); idle()
            assertEquals(n + 1, AccountExtraInfo.getInt("free_use_count_k"))
        }
        // The third play is refused: the tip window is pushed and play stays unselected.
        play.performClick(); idle()
        assertTrue(FloatManager.getAllView().last() is OpenVipTipWindow); assertFalse(play.isSelected)
    }

    @Test
    fun settingWindowChangesThePlayingWindowAndSwitchesScript() {
        signIn(); addText("一稿", lines(60)); addText("二稿", "另一篇")
        val w = window(bean(lines(60)))
        w.v<View>(R.id.windowPlaySetting).performClick(); idle()
        val s = FloatManager.getAllView().last() as LinePlaySettingWindow
        val content = w.v<TextView>(R.id.contentWindow)
        // Text-size progress 40 gives a 50 px text size, which is 50 sp at density 1.
        s.v<SeekBar>(R.id.textSizeProgressWindow).drag(40); assertEquals(50f, content.textSize)
        s.v<SeekBar>(R.id.playVelocityProgressWindow).drag(90)
        // Velocity progress is taken as it is, so 90 becomes playVelocity 90 and the label shows
        // 90.
        assertEquals(90, w.windowPlayParameter.playVelocity); assertEquals("90", s.v<TextView>(R.id.playVelocityWindow).text)
        s.v<View>(R.id.textColor6).performClick(); assertEquals(Color.parseColor("#4CAF50"), content.currentTextColor)
        s.v<View>(R.id.takeSetting).performClick()
        assertTrue(s.v<View>(R.id.playPanelSet).isShown); assertFalse(s.v<View>(R.id.playContentSet).isShown)
        // takeSetting swaps the content tab for the panel tab, where alpha progress 30 gives a
        // background alpha of 0.3.
        s.v<SeekBar>(R.id.backgroundAlphaProgressWindow).drag(30); assertEquals(0.3f, w.v<View>(R.id.backgroundView).alpha, 1e-4f)
        s.v<SeekBar>(R.id.readProgressWindow).drag(50); idle()
        // Read progress 50 makes the read area half the scroll view's height, using integer
        // division.
        assertEquals(w.v<View>(R.id.nsWindow).height / 2, w.v<View>(R.id.readArea).height)
        s.v<View>(R.id.simpleModelSetting).performClick(); idle()
        assertFalse(w.v<View>(R.id.topView).isShown || w.v<View>(R.id.bottomView).isShown)
        s.v<View>(R.id.linesSetting).performClick()
        // The script list fills later, with one radio button per script in the order the scripts
        // were added, and picking one swaps the content text.
        val rg = s.v<RadioGroup>(R.id.radioGroup); idleUntil { rg.childCount == 2 }
        assertEquals(listOf("一稿", "二稿"), rg.children.map { (it as TextView).text.toString() }.toList())
        (rg.getChildAt(1) as RadioButton).performClick(); assertEquals("另一篇", content.text.toString())
        s.v<View>(R.id.windowSettingClose).performClick(); idle(); assertFalse(s.isAttachedToWindow)
    }

    @Test
    fun dragStaysOnScreenAndResizeKeepsItsLimits() {
        val w = window(bean(lines(60)))
        // The window opens at 334x389 and (13, 126), where 13 = (360 - 334) / 2 centres it across
        // the screen.
        assertEquals(listOf(13, 126, 334, 389), with(w.lp) { listOf(x, y, width, height) })
        // Moves are clamped to the screen. Far up-left gives (0, 0), and far down-right gives (360
        // - 334, 780 - 389) = (26, 391).
        drag(w, -500f, -500f); assertEquals(0 to 0, w.lp.x to w.lp.y)
        drag(w, 5000f, 5000f); assertEquals(360 - 334 to 780 - 389, w.lp.x to w.lp.y)
        // From (26, 391), a (-30, -300) drag gives x = -4, which is clamped to 0, and y = 91.
        drag(w, -30f, -300f); assertEquals(0 to 91, w.lp.x to w.lp.y)
        val handle = w.v<View>(R.id.upWindow)
        drag(handle, 10f, 15f) // both side edges follow: width grows by twice the drag, re-centred
        // From 334x389, a (10, 15) drag gives 354x404. The window is re-centred at x = (360 - 354)
        // / 2 = 3, and y stays 91.
        assertEquals(listOf(3, 91, 354, 404), with(w.lp) { listOf(x, y, width, height) })
        drag(handle, -5000f, -5000f); assertEquals(80 to 40, w.lp.width to w.lp.height)
        // Shrinking stops at 80x40, with x = (360 - 80) / 2 = 140.
        assertEquals(140, w.lp.x)
        // Growing stops at the screen width and at 780 - 91 - 20 = 669 in height for a window at y
        // 91.
        drag(handle, 5000f, 5000f); assertEquals(360 to 780 - 91 - 20, w.lp.width to w.lp.height)
    }

    @Test
    fun freeUsesRunOutIntoTheVipWindowExceptForTheSampleAndVip() {
        signIn()
        val w = window(bean(lines(60))); val play = w.v<View>(R.id.playBtnWindow)
        repeat(2) { play.performClick(); idle(3100); assertTrue(play.isSelected); play.performClick(); idle() }
        play.performClick(); idle()
        val tip = FloatManager.getAllView().last() as OpenVipTipWindow
        // The third play only pushes the tip over the play window, so two views remain and play is
        // unselected.
        assertEquals(2, FloatManager.getAllView().size); assertFalse(play.isSelected)
        // notOpenVip removes only the tip, so the next play asks again.
        tip.v<View>(R.id.notOpenVip).performClick(); idle(); assertFalse(tip.isAttachedToWindow)
        play.performClick(); idle()
        (FloatManager.getAllView().last() as OpenVipTipWindow).v<View>(R.id.openVip).performClick()
        val next = shadowOf(app).nextStartedActivity
        assertEquals(OpeningMemberActivity::class.java.name, next.component?.className)
        // openVip starts the member screen from the application context, which needs
        // FLAG_ACTIVITY_NEW_TASK, and removes every floating window.
        assertTrue(next.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0); assertTrue(FloatManager.getAllView().isEmpty())
        // The sample script still plays after the free plays are used up, and after becomeVip any
        // script plays.
        window(TiciBean.examples).v<View>(R.id.playBtnWindow).performClick(); idle()
        assertTrue(FloatManager.getAllView().last() is CountDownWindow)
        FloatManager.removeAll(); becomeVip()
        window(bean(lines(60))).v<View>(R.id.playBtnWindow).performClick(); idle()
        assertTrue(FloatManager.getAllView().last() is CountDownWindow)
    }
}
