/*
 * Opens each secondary screen with Robolectric and checks it through its own views and the intents
 * it starts. Navigation is followed by popping nextStartedActivity. next asserts the target class
 * and then builds that activity from the very intent, so a chain of screens is walked as a user
 * would walk it. The launch agreement is stored in preferences, so the SPUtil singleton is cleared
 * around every test, and each screen is built anew through open.
 */
package com.ixravo.ticiqi

import android.app.AppOpsManager
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.os.Process
import android.text.Spanned
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import com.ixravo.ticiqi.ui.activity.AboutActivity
import com.ixravo.ticiqi.ui.activity.CreateTiciActivity
import com.ixravo.ticiqi.ui.activity.HomeActivity
import com.ixravo.ticiqi.ui.activity.HowUseActivity
import com.ixravo.ticiqi.ui.activity.HowUseVideoActivity
import com.ixravo.ticiqi.ui.activity.PicVideoLinesActivity
import com.ixravo.ticiqi.ui.activity.SettingActivity
import com.ixravo.ticiqi.ui.fragment.PictureFragment
import com.xyzz.myutils.ui.AgreementContentActivity
import com.xyzz.myutils.ui.WebViewActivity
import com.xyzz.myutils.utils.SPUtil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSettings
import java.util.concurrent.TimeUnit

/** Launch, Home tabs, link, settings, about, guides and the picture pages, run from their screens. */
@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    /** SPUtil keeps the first Application's preferences in its singleton; each test starts a fresh install. */
    @Before @After
    fun freshPrefs() {
        // The null receiver reaches the static field named instance. If SPUtil has no field of
        // that name, getDeclaredField throws and every test fails at setup.
        SPUtil::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }

    /**
     * With a null intent, Robolectric builds a default launch intent for the class.
     */
    private fun <T : AppCompatActivity> open(c: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(c, intent).setup().get()

    private fun <T : AppCompatActivity> next(from: android.app.Activity, c: Class<T>): T {
        // Each call removes one intent from the shadow's queue, so successive calls walk through
        // starts in the order they happened.
        val intent = shadowOf(from).nextStartedActivity
        assertEquals(c.name, intent.component?.className)
        return open(c, intent)
    }

    private fun click(a: android.app.Activity, id: Int) = a.f<View>(id).performClick()

    @Test
    fun declineKeepsUserOut_agreementRemembered() {
        val first = open(SplashActivity::class.java)
        val asked = ShadowDialog.getLatestDialog() as AlertDialog
        val message = asked.f<TextView>(android.R.id.message)
        // The agreement message carries clickable spans, and each onClick starts one screen.
        // Mapping over the links therefore pops one intent per link, and comparing as a set
        // ignores their order.
        val links = (message.text as Spanned).let { it.getSpans(0, it.length, ClickableSpan::class.java) }
        links.forEach { it.onClick(message) }
        assertEquals(setOf(AgreementContentActivity::class.java.name, WebViewActivity::class.java.name),
            links.map { shadowOf(first).nextStartedActivity.component?.className }.toSet())
        // Declining finishes the splash within the three idled seconds and starts nothing.
        asked.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS)
        assertTrue(first.isFinishing)
        assertNull(shadowOf(first).nextStartedActivity)

        // Declining stored nothing, so a second launch asks again; accepting leads on to Home
        // after two seconds.
        val second = open(SplashActivity::class.java)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        assertEquals(HomeActivity::class.java.name, shadowOf(second).nextStartedActivity.component?.className)

        // Later launches go straight on, without asking again.
        ShadowDialog.reset()
        // reset clears the latest-dialog record, so a null here proves the third launch showed no
        // prompt at all.
        val third = open(SplashActivity::class.java)
        assertNull(ShadowDialog.getLatestDialog())
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        assertEquals(HomeActivity::class.java.name, shadowOf(third).nextStartedActivity.component?.className)
        assertTrue(third.isFinishing)
    }

    @Test
    fun homeTabsFollowPage() {
        val home = open(HomeActivity::class.java)
        val pager = home.f<ViewPager2>(R.id.viewPager)
        val homeTab = home.f<View>(R.id.homeTab)
        val myTab = home.f<View>(R.id.myTab)
        assertTrue(homeTab.isSelected)
        myTab.performClick()
        ShadowLooper.idleMainLooper()
        assertEquals(1, pager.currentItem)
        assertTrue(myTab.isSelected && !homeTab.isSelected)
        assertTrue("我的 page shows", visibleTexts(home).contains("您还未登录"))
        // A rightward drag of 60% of the width settles back on page 0, and the tab selection
        // follows the page, not only tab clicks.
        pager.beginFakeDrag() // a swipe back
        pager.fakeDragBy(pager.width * 0.6f)
        pager.endFakeDrag()
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertEquals(0, pager.currentItem)
        assertTrue(homeTab.isSelected && !myTab.isSelected)
    }

    @Test
    fun linkOkSaysNotDone() {
        val create = open(CreateTiciActivity::class.java, CreateTiciActivity.getIntent(RuntimeEnvironment.getApplication(), 0))
        click(create, R.id.ticiLink)
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        // OK on the link dialog only toasts that the feature is not done and closes the dialog.
        dialog.f<View>(R.id.okLink).performClick()
        assertEquals("还未实现", lastToast())
        assertFalse(dialog.isShowing)
    }

    @Test
    fun settingsRows() {
        val setting = open(SettingActivity::class.java)
        click(setting, R.id.userAgreement)
        val agreement = next(setting, AgreementContentActivity::class.java)
        // Some shown text longer than 100 characters is taken as the agreement body having loaded.
        assertTrue(visibleTexts(agreement).any { it.length > 100 })

        click(setting, R.id.privacyPolicy)
        val web = next(setting, WebViewActivity::class.java)
        // WebViewActivity's WebView is the first child of the content frame, and the URL it last
        // loaded must be the privacy constant.
        assertEquals(WebViewActivity.PRIVACY_POLICY_URL, shadowOf(web.f<android.view.ViewGroup>(android.R.id.content).getChildAt(0) as WebView).lastLoadedUrl)

        // All-files access is an app op rather than a runtime permission, so its mode is set
        // through the AppOpsManager shadow for this app's uid and package.
        val appOps = shadowOf(setting.getSystemService(AppOpsManager::class.java))
        fun allFiles(mode: Int) = appOps.setMode("android:manage_external_storage", Process.myUid(), setting.packageName, mode)
        allFiles(AppOpsManager.MODE_ERRORED)
        click(setting, R.id.permissionSet)
        val dialog = ShadowDialog.getLatestDialog()
        fun rows() = listOf(R.id.audioEnabled, R.id.storageEnabled, R.id.floatEnabled).map { dialog.f<TextView>(it).text.toString() }
        // With audio not granted, the op errored and overlays off in ShadowSettings, all three
        // rows offer 去开启.
        assertEquals(listOf("去开启", "去开启", "去开启"), rows())
        // The audio row requests RECORD_AUDIO in place and closes the dialog, while the other two
        // rows start system settings screens.
        dialog.f<View>(R.id.audioPermission).performClick()
        assertEquals(listOf("android.permission.RECORD_AUDIO"),
            shadowOf(setting).lastRequestedPermission.requestedPermissions.toList())
        assertFalse(dialog.isShowing)
        // dialog still refers to the first dialog shown, so each reopening must bring back that
        // same instance for the row clicks to land.
        for ((row, action) in listOf(R.id.storagePermission to android.provider.Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                R.id.floatPermission to android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION)) {
            click(setting, R.id.permissionSet)
            dialog.f<View>(row).performClick()
            assertEquals(action, shadowOf(setting).nextStartedActivity.action)
        }
        shadowOf(setting.application).grantPermissions("android.permission.RECORD_AUDIO")
        allFiles(AppOpsManager.MODE_ALLOWED)
        ShadowSettings.setCanDrawOverlays(true)
        click(setting, R.id.permissionSet)
        // Once all three are granted the rows read 已开启, and tapping audio only toasts and leaves
        // the dialog open.
        assertEquals(listOf("已开启", "已开启", "已开启"), rows())
        dialog.f<View>(R.id.audioPermission).performClick()
        assertEquals("已开启", lastToast())
        assertTrue(dialog.isShowing)

        click(setting, R.id.aboutUs)
        next(setting, AboutActivity::class.java)
    }

    @Test
    fun aboutShowsNameVersionIcon() {
        val about = open(AboutActivity::class.java)
        assertEquals(about.getString(R.string.app_name), about.f<TextView>(R.id.appName).text.toString())
        // The label must match the package versionName and be non-empty.
        assertEquals(about.packageManager.getPackageInfo(about.packageName, 0).versionName,
            about.f<TextView>(R.id.version).text.toString())
        assertTrue(about.f<TextView>(R.id.version).text.isNotEmpty())
        assertNotNull(about.f<android.widget.ImageView>(R.id.iv_icon).drawable)
    }

    @Test
    fun guides() {
        val howUse = open(HowUseActivity::class.java)
        val tip = howUse.f<TextView>(R.id.openFloatTip).text as Spanned
        // Each colour span is paired with the text it covers. There must be exactly two, and the
        // one over 没用 must carry the given colour.
        val colours = tip.getSpans(0, tip.length, ForegroundColorSpan::class.java).map {
            it.foregroundColor to tip.subSequence(tip.getSpanStart(it), tip.getSpanEnd(it)).toString()
        }
        assertEquals(Color.parseColor("#FFF94747"), colours.single { it.second.contains("没用") }.first)
        assertEquals(2, colours.size)
        click(howUse, R.id.videoCourse)
        val video = next(howUse, HowUseVideoActivity::class.java)
        val web = video.f<WebView>(R.id.webView)
        assertEquals("file:///android_asset/tici_video_course.html", shadowOf(web).lastLoadedUrl)
        // open throws when the asset is missing, so this proves the page the WebView loads ships
        // with the app.
        video.assets.open("tici_video_course.html").close()
        // With two history entries, the first back steps back inside the WebView and keeps the
        // screen. The second finds no history left and finishes the activity.
        shadowOf(web).pushEntryToHistory("file:///android_asset/tici_video_course.html")
        shadowOf(web).pushEntryToHistory("https://example.com/lesson")
        video.onBackPressed()
        assertFalse(video.isFinishing)
        assertEquals(1, shadowOf(web).goBackInvocations)
        video.onBackPressed()
        assertTrue(video.isFinishing)
    }

    @Test
    fun guideUrlRules() {
        val video = open(HowUseVideoActivity::class.java)
        val web = video.f<WebView>(R.id.webView)
        val client = shadowOf(web).webViewClient
        // http and https return false, so the WebView loads them itself; any other scheme is taken
        // over by the client.
        assertFalse(client.shouldOverrideUrlLoading(web, "https://example.com/a"))
        assertFalse(client.shouldOverrideUrlLoading(web, "http://example.com/a"))
        // An ftp link is consumed without starting anything, while the custom scheme below goes
        // out as an intent whose data is the URL.
        assertTrue(client.shouldOverrideUrlLoading(web, "ftp://example.com/a"))
        assertNull(shadowOf(video).nextStartedActivity)
        assertTrue(client.shouldOverrideUrlLoading(web, "dyhelper://open"))
        assertEquals("dyhelper://open", shadowOf(video).nextStartedActivity.dataString)
        // No Alipay app: the install offer, whose button opens the download page.
        shadowOf(video.application).checkActivities(true)
        assertTrue(client.shouldOverrideUrlLoading(web, "alipays://platformapi/startapp"))
        val offer = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(offer.isShowing)
        shadowOf(video.application).checkActivities(false)
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals("https://d.alipay.com", shadowOf(video).nextStartedActivity.dataString)
    }

    @Test
    fun picVideoPagesAndTabs() {
        val pic = open(PicVideoLinesActivity::class.java)
        val tabs = pic.f<TabLayout>(R.id.picTabLayout)
        val pager = pic.f<ViewPager2>(R.id.picViewPager)
        assertEquals(2, tabs.tabCount)
        // Selection stays in step both ways: selecting a tab moves the pager, and setting the
        // pager's page selects the tab.
        tabs.getTabAt(1)!!.select()
        ShadowLooper.idleMainLooper()
        assertEquals(1, pager.currentItem)
        pager.currentItem = 0
        ShadowLooper.idleMainLooper()
        assertEquals(0, tabs.selectedTabPosition)
        // Every page is a PictureFragment, and choiceImage is somewhere in the activity's view
        // tree.
        assertTrue(pic.supportFragmentManager.fragments.all { it is PictureFragment })
        assertNotNull(pic.f<View>(R.id.choiceImage))
    }
}

/**
 * File-private lookups that fail fast on a missing id; private keeps them from clashing with
 * same-named helpers elsewhere in the package.
 */
private fun <T : View> android.app.Activity.f(id: Int): T = findViewById<T>(id)!!
private fun <T : View> android.app.Dialog.f(id: Int): T = findViewById<T>(id)!!
