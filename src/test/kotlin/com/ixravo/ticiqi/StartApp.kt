package com.ixravo.ticiqi

import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import com.ixravo.ticiqi.ui.activity.HomeActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.time.Duration

/** The README's start: launches the app as Android does, agrees, reaches Home and prints it. */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun launch() {
        Stand.server
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        val agreement = ShadowDialog.getLatestDialog() as AlertDialog
        agreement.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS)
        val next = shadowOf(splash).nextStartedActivity
        assertEquals(HomeActivity::class.java.name, next.component?.className)
        assertTrue(splash.isFinishing)
        val home = Robolectric.buildActivity(HomeActivity::class.java, next).setup().get()
        idleUntil { visibleTexts(home).isNotEmpty() }
        println("Home screen shows:")
        visibleTexts(home).forEach { println("  $it") }
    }
}
