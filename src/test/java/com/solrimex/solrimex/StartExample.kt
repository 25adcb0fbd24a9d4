package com.solrimex.solrimex

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * Starts the app as Android would (Robolectric is the host) and plays Dart: it listens to the
 * Bluetooth status, asks MainActivity to watch it and prints the reply and the events.
 * Run: mvn -B -q test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {
    @Test
    fun start() {
        // setup() runs create, start and resume, as Android does on launch.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val dart = Dart(activity)
        // Listening first so the status sent as soon as watching starts is captured.
        val status = dart.listen("bluetooth_status")
        println("startWatchingBluetoothStatus replied ${dart.call("startWatchingBluetoothStatus")}")
        println("bluetooth_status events: ${status.events}")
    }
}
