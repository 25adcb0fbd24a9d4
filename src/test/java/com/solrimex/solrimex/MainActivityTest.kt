package com.solrimex.solrimex

import android.view.View
import android.window.SplashScreen
import android.window.SplashScreenView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboSplashScreen
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startRunsInMainApplicationWithEveryChannelAndTheSplashListener() {
        val controller = Robolectric.buildActivity(MainActivity::class.java)
        var exitListener: SplashScreen.OnExitAnimationListener? = null
        ReflectionHelpers.setField(shadowOf(controller.get()), "splashScreen", object : RoboSplashScreen() {
            override fun setOnExitAnimationListener(listener: SplashScreen.OnExitAnimationListener) {
                exitListener = listener
            }
        })
        val activity = controller.setup().get()
        val dart = Dart(activity)

        assertTrue(activity.application is MainApplication)
        assertEquals(listOf("success(null)"), dart.call("stopLockboxScanning"))
        dart.listen("bluetooth_status")
        dart.cancel("bluetooth_status")
        dart.listen("lockbox_scanner")
        dart.cancel("lockbox_scanner")
        dart.cancel("open_lockbox", mapOf("identifier" to "none"))

        val splashView = SplashScreenView(activity)
        exitListener!!.onSplashScreenExit(splashView)
        assertEquals(View.GONE, splashView.visibility)
    }
}
