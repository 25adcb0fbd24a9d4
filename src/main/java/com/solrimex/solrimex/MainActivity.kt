/*
 * Connects the Flutter Dart side to native Bluetooth lockbox code through platform channels. Two
 * event channels stream the adapter state and scanned lockboxes. A third sends a code to one
 * lockbox and streams back the mapped status results. A method channel starts and stops the
 * watching and scanning. The watchingBluetooth and scanningLockboxes flags hold what Dart last
 * asked for, so onPause can halt that native work and onResume can restart it. Event sinks are
 * null until Dart listens, and any event that arrives while a sink is null is dropped.
 */
package com.solrimex.solrimex

import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.window.SplashScreenView
import app.bluetooth.scan.AdapterState
import app.bluetooth.scan.BluCodeResult
import app.bluetooth.scan.BluetoothStateMonitor
import app.bluetooth.scan.LockboxConnector
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.EventChannel.EventSink
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.GeneratedPluginRegistrant
import json.JsonEncoder

class MainActivity : FlutterActivity() {

    /**
     * Only the commands channel writes these flags. onPause and onResume read them but never clear
     * them, so a pause does not forget a started watch or scan.
     */
    private var watchingBluetooth = false
    private var scanningLockboxes = false

    private val bluetoothStatusManager = BluetoothStateMonitor(this)
    /**
     * Set in onListen and reset to null in onCancel. The safe-call uses below silently drop events
     * while no Dart listener is attached.
     */
    private var bluetoothEvents: EventSink? = null

    private val lockboxScanner = LockboxConnector(this)
    private var lockboxEvents: EventSink? = null

    private val jsonEncoder by lazy { JsonEncoder() }

    /**
     * Turns each result into the map that is JSON-encoded for the open_lockbox stream. For
     * example, BluCodeLockout with minutes 5 becomes status "bluCodeLockout" with lockout "5". For
     * UnexpectedError without a message, toString() is used, which gives "null" for a null error.
     */
    private fun mapStatus(status: BluCodeResult) =
        when (status) {
            is BluCodeResult.Connecting -> mapOf("status" to "connected")
            is BluCodeResult.Disconnected -> mapOf("status" to "disconnected")
            is BluCodeResult.KeyDoorRelatchable -> mapOf("status" to "keyDoorRelatchable")
            is BluCodeResult.KeyDoorReleased -> mapOf("status" to "keyDoorReleased")
            is BluCodeResult.Accepted -> mapOf("status" to "bluCodeAccepted")
            is BluCodeResult.BluetoothUnavailable -> mapOf("status" to "lockboxNotAvailable")
            is BluCodeResult.InvalidBluCode -> mapOf("status" to "bluCodeNotValid")
            is BluCodeResult.MacFailed -> mapOf("status" to "badMac")
            is BluCodeResult.OutsideTimeWindow -> mapOf("status" to "outsideTimeWindow")
            is BluCodeResult.UnexpectedError -> mapOf(
                "status" to "unexpectedError",
                "error" to (status.error?.localizedMessage ?: status.error.toString()),
            )
            is BluCodeResult.BluCodeLockout -> mapOf(
                "status" to "bluCodeLockout",
                "lockout" to status.minutes.toString(),
            )
            is BluCodeResult.UnknownStatus -> mapOf(
                "status" to "unknownStatus",
                "unknownStatus" to status.code,
            )
        }

    private fun replyNotImplemented(result: MethodChannel.Result) {
        result.notImplemented()
    }

    /**
     * These reply helpers each answer success(null). The command handler wraps them in Runnables
     * and runs them on the UI thread.
     */
    private fun replyStartWatchingBluetooth(result: MethodChannel.Result) {
        result.success(null)
    }

    private fun replyStopWatchingBluetooth(result: MethodChannel.Result) {
        result.success(null)
    }

    private fun replyStartLockboxScanning(result: MethodChannel.Result) {
        result.success(null)
    }

    private fun replyStopLockboxScanning(result: MethodChannel.Result) {
        result.success(null)
    }

    private fun replyOpenBluetoothSettings(result: MethodChannel.Result) {
        result.success(null)
    }

    /**
     * The "openBluetoothSettings" command reaches this method, which calls enableBluetooth on the
     * monitor.
     */
    private fun openBluetoothSettings() {
        bluetoothStatusManager.enableBluetooth()
    }

    private fun startWatchingBluetooth() {
        // Each status is posted to the UI thread before the sink is used, since Flutter event
        // sinks are to be called on the platform thread.
        bluetoothStatusManager.startMonitoring { status ->
            runOnUiThread {
                // This when is used as an expression, so it must cover every AdapterState value,
                // and adding a new value will not compile until it is mapped here.
                bluetoothEvents?.success(
                    when (status) {
                        AdapterState.AVAILABLE -> "available"
                        AdapterState.POWERED_OFF -> "poweredOff"
                    }
                )
            }
        }
    }

    private fun startLockboxScanning() {
        // Result and error are checked on their own, so a callback that carries both sends a
        // success event and then an error event.
        lockboxScanner.observeLockboxes { result, error ->
            if (result != null) {
                // Encoding runs on the callback's thread, and only the sink call is posted to the
                // UI thread.
                val encoded = jsonEncoder.encode(result)
                runOnUiThread {
                    lockboxEvents?.success(encoded)
                }
            }
            if (error != null) {
                runOnUiThread {
                    // The error code is appended to a fixed prefix; for example, errorCode 3 gives
                    // "Start Scanning - Android - 3".
                    lockboxEvents?.error(
                        "Start Scanning - Android - ${error.errorCode}",
                        error.message,
                        null,
                    )
                }
            }
        }
    }

    private fun stopWatchingBluetooth() {
        bluetoothStatusManager.stopMonitoring()
    }

    private fun stopLockboxScanning() {
        lockboxScanner.stopObservingLockboxes()
    }

    /**
     * Plugins are registered first, then the channels. Each channel name string must match the one
     * used on the Dart side.
     */
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        GeneratedPluginRegistrant.registerWith(flutterEngine)
        EventChannel(
            flutterEngine.dartExecutor.binaryMessenger, "com.solrimex.solrimex/bluetooth_status"
        ).setStreamHandler(
            object : EventChannel.StreamHandler {
                override fun onListen(arguments: Any?, events: EventSink) {
                    bluetoothEvents = events
                }

                override fun onCancel(arguments: Any?) {
                    bluetoothEvents = null
                }
            }
        )
        EventChannel(
            flutterEngine.dartExecutor.binaryMessenger, "com.solrimex.solrimex/lockbox_scanner"
        ).setStreamHandler(
            object : EventChannel.StreamHandler {
                override fun onListen(arguments: Any?, events: EventSink) {
                    lockboxEvents = events
                }

                override fun onCancel(arguments: Any?) {
                    lockboxEvents = null
                }
            }
        )
        // Each listen starts one code request, and the arguments map identifies the lockbox.
        EventChannel(flutterEngine.dartExecutor.binaryMessenger, "com.solrimex.solrimex/open_lockbox")
            .setStreamHandler(
                object : EventChannel.StreamHandler {
                    override fun onListen(arguments: Any?, events: EventSink) {
                        // This is an unchecked cast to a string map. getValue throws
                        // NoSuchElementException if a required key is absent.
                        val arguments = arguments as Map<String, String>

                        val identifier = arguments.getValue("identifier")
                        val bluetoothAddress = arguments.getValue("bluetoothAddress")
                        val bluCode = arguments.getValue("blucode")
                        // Only the exact string "true" selects Gen4; any other value counts as
                        // false.
                        val isGen4 = arguments.getValue("isGen4") == "true"

                        // Non-Gen4 requests need a "mac" key. Gen4 requests skip it and pass the
                        // literal string "null".
                        val mac: String = if (!isGen4) arguments.getValue("mac") else "null"

                        // Every status the callback delivers is mapped, encoded and pushed to the
                        // sink captured by this onListen call.
                        lockboxScanner.sendBluCode(
                            identifier, bluetoothAddress, bluCode, mac, isGen4
                        ) { status ->
                            val encoded = jsonEncoder.encode(mapStatus(status))
                            runOnUiThread {
                                events.success(encoded)
                            }
                        }
                    }

                    override fun onCancel(arguments: Any?) {
                        // Cancel needs an arguments map with the identifier so the matching
                        // request can be cancelled.
                        val map = arguments as Map<String, String>
                        val identifier = map.getValue("identifier")
                        lockboxScanner.cancelRequest(identifier)
                    }
                },
            )
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "com.solrimex.solrimex/commands")
            .setMethodCallHandler { call, result ->
                val reply: Runnable = when (call.method) {
                    "openBluetoothSettings" -> {
                        openBluetoothSettings()
                        Runnable { replyOpenBluetoothSettings(result) }
                    }
                    "startWatchingBluetoothStatus" -> {
                        // The flag is set before starting so that onResume restarts the watch
                        // after a pause.
                        watchingBluetooth = true
                        startWatchingBluetooth()
                        Runnable { replyStartWatchingBluetooth(result) }
                    }
                    "startLockboxScanning" -> {
                        scanningLockboxes = true
                        startLockboxScanning()
                        Runnable { replyStartLockboxScanning(result) }
                    }
                    "stopWatchingBluetoothStatus" -> {
                        watchingBluetooth = false
                        stopWatchingBluetooth()
                        Runnable { replyStopWatchingBluetooth(result) }
                    }
                    "stopLockboxScanning" -> {
                        scanningLockboxes = false
                        stopLockboxScanning()
                        Runnable { replyStopLockboxScanning(result) }
                    }
                    "triggerAppCrash" -> {
                        // The no-arg Handler uses the current thread's looper. The crash is thrown
                        // later from the posted message, and no reply is ever sent, because of the
                        // early return.
                        Handler().post {
                            triggerCrash()
                        }
                        return@setMethodCallHandler
                    }
                    else -> Runnable { replyNotImplemented(result) }
                }
                // runOnUiThread runs the reply at once when already on the UI thread, and
                // otherwise posts it.
                this@MainActivity.runOnUiThread(reply)
            }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The splash screen API exists only on Android 12 (S) and later. The listener is
        // registered before super.onCreate. Calling remove() dismisses the splash view without
        // playing any exit animation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            splashScreen.setOnExitAnimationListener { splashScreenView ->
                removeSplashScreen(
                    splashScreenView
                )
            }
        }

        super.onCreate(savedInstanceState)
    }

    private fun removeSplashScreen(splashScreenView: SplashScreenView) {
        splashScreenView.remove()
    }

    /**
     * Native work is stopped while the flags are kept, so onResume knows what to restart.
     */
    override fun onPause() {
        super.onPause()
        if (scanningLockboxes) stopLockboxScanning()
        if (watchingBluetooth) stopWatchingBluetooth()
    }

    /**
     * Restarts only what Dart had requested. On the first resume both flags are false, so nothing
     * starts.
     */
    override fun onResume() {
        super.onResume()
        if (watchingBluetooth) startWatchingBluetooth()
        if (scanningLockboxes) startLockboxScanning()
    }

    /**
     * Reached only through the "triggerAppCrash" command, and throws an uncaught exception on the
     * main looper.
     */
    private fun triggerCrash() {
        throw Exception("Intentional Crash")
    }
}
