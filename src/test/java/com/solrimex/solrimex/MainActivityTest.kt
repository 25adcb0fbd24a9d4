/*
 * Tests MainActivity's channel commands and lifecycle under Robolectric, playing Dart through
 * Dart. Bluetooth changes are driven by toggling the shadow adapter, broadcasting
 * ACTION_STATE_CHANGED and running the looper. The tests check which commands reply, which status
 * strings arrive on bluetooth_status, and that pause and resume take down and restore what Dart
 * started. They also cover the splash-screen exit listener, the settings prompt, the crash command
 * and unknown commands.
 */
package com.solrimex.solrimex

import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.view.View
import android.window.SplashScreen
import android.window.SplashScreenView
import app.bluetooth.scan.bluetoothAdapter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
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
    /**
     * Left unstarted, so a test can change the activity's shadow before onCreate runs.
     */
    private val controller = Robolectric.buildActivity(MainActivity::class.java)
    private val activity: MainActivity get() = controller.get()
    private val adapter: BluetoothAdapter get() = activity.bluetoothAdapter!!

    private fun setAdapterEnabled(enabled: Boolean) {
        shadowOf(adapter).setEnabled(enabled)
        // The broadcast carries no EXTRA_STATE. The expected statuses show that the new state is
        // read from the adapter itself.
        activity.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED))
        Dart.idle()
    }

    @Test
    fun startRunsInMainApplicationWithEveryChannelAndTheSplashListener() {
        var exitListener: SplashScreen.OnExitAnimationListener? = null
        // Swaps the shadow's splash screen before setup, so the listener registered while the
        // activity starts is captured.
        ReflectionHelpers.setField(shadowOf(activity), "splashScreen", object : RoboSplashScreen() {
            override fun setOnExitAnimationListener(listener: SplashScreen.OnExitAnimationListener) {
                exitListener = listener
            }
        })
        controller.setup()
        val dart = Dart(activity)

        assertTrue(activity.application is MainApplication)
        // Stopping a scan that was never started still replies success.
        assertEquals(listOf("success(null)"), dart.call("stopLockboxScanning"))
        // Each channel has to accept a listen and a cancel without throwing, including a cancel on
        // open_lockbox with an identifier nobody opened.
        dart.listen("bluetooth_status")
        dart.cancel("bluetooth_status")
        dart.listen("lockbox_scanner")
        dart.cancel("lockbox_scanner")
        dart.cancel("open_lockbox", mapOf("identifier" to "none"))

        val splashView = SplashScreenView(activity)
        exitListener!!.onSplashScreenExit(splashView)
        // The exit listener is expected to hide the splash view.
        assertEquals(View.GONE, splashView.visibility)
    }

    @Test
    fun openBluetoothSettingsPromptsToEnableBluetooth() {
        val dart = Dart(controller.setup().get())
        assertEquals(listOf("success(null)"), dart.call("openBluetoothSettings"))
        // The command starts the system prompt to turn Bluetooth on.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(activity).nextStartedActivity.action)
    }

    @Test
    fun bluetoothStatusIsSentAtOnceAndOnEveryChangeUntilStopped() {
        val dart = Dart(controller.setup().get())
        val status = dart.listen("bluetooth_status")
        // The adapter is off by default, so starting sends poweredOff at once.
        assertEquals(listOf("success(null)"), dart.call("startWatchingBluetoothStatus"))
        setAdapterEnabled(true)
        setAdapterEnabled(false)
        // One event at start, then one for each broadcast change.
        assertEquals(listOf("poweredOff", "available", "poweredOff"), status.events)

        assertEquals(listOf("success(null)"), dart.call("stopWatchingBluetoothStatus"))
        setAdapterEnabled(true)
        // After stopping, a change sends nothing.
        assertEquals(3, status.events.size)
    }

    @Test
    fun pauseStopsWhatDartStartedAndResumeStartsItAgain() {
        val dart = Dart(controller.setup().get())
        // Enabled before watching, so the first status is available.
        setAdapterEnabled(true)
        val status = dart.listen("bluetooth_status")
        dart.call("startWatchingBluetoothStatus")
        dart.call("startLockboxScanning")
        val scanner = shadowOf(adapter.bluetoothLeScanner)

        controller.pause()
        setAdapterEnabled(false)
        // While paused, the change to off reaches no one, and the scan callback is removed.
        assertEquals(listOf("available"), status.events)
        assertEquals(0, scanner.scanCallbacks.size)

        controller.resume()
        setAdapterEnabled(true)
        // Resuming sends the current state, poweredOff, at once; the enable that follows adds
        // available.
        assertEquals(listOf("available", "poweredOff", "available"), status.events)
        // Resuming restarts the scan Dart had started before the pause.
        assertEquals(1, scanner.scanCallbacks.size)

        // Stopping while paused, or twice, unregisters nothing more.
        controller.pause()
        // Stopping while paused still replies success.
        assertEquals(listOf("success(null)"), dart.call("stopWatchingBluetoothStatus"))
        dart.call("stopWatchingBluetoothStatus")
        dart.call("stopLockboxScanning")
        controller.resume()
        setAdapterEnabled(false)
        assertEquals(3, status.events.size)
        // Nothing restarts after resume, because Dart stopped both while paused.
        assertEquals(0, scanner.scanCallbacks.size)
    }

    @Test
    fun triggerAppCrashThrowsFromTheMainLooperWithoutReplying() {
        val dart = Dart(controller.setup().get())
        // The command gives no reply. The crash is thrown when the looper runs what it posted.
        assertEquals(emptyList<String>(), dart.call("triggerAppCrash"))
        val crash = assertThrows(Exception::class.java) { Dart.idle() }
        assertEquals("Intentional Crash", crash.message)
    }

    @Test
    fun anyOtherCommandIsNotImplemented() {
        // A method with no handler answers notImplemented.
        assertEquals(listOf("notImplemented"), Dart(controller.setup().get()).call("unlockEverything"))
    }
}
