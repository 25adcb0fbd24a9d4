package app.bluetooth.scan

import android.annotation.SuppressLint
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

/**
 * Watches the Bluetooth adapter's on/off state so the UI can prompt and react to it.
 */
class BluetoothStateMonitor(private var activity: Activity) {
    private var stateReceiver: BroadcastReceiver? = null

    // Only a present but disabled adapter counts as powered off.
    private fun queryState(): AdapterState {
        val adapter = activity.bluetoothAdapter
        return when {
            adapter != null && !adapter.isEnabled -> AdapterState.POWERED_OFF
            else -> AdapterState.AVAILABLE
        }
    }

    // Triggers the system's own prompt to turn Bluetooth on.
    @SuppressLint("MissingPermission")
    fun enableBluetooth() {
        activity.startActivity(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE))
    }

    /** Reports the current state to [listener] and again on every adapter state change. */
    fun startMonitoring(listener: (state: AdapterState) -> Unit) {
        // Report current state
        listener(queryState())

        // Monitor for changes
        stateReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                // The intent's extras are ignored; the state is queried again from the adapter.
                listener(queryState())
            }
        }
        // Each call registers a new receiver and keeps only the latest, so only that one is
        // unregistered later.
        activity.registerReceiver(stateReceiver, IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED))
    }

    /**
     * The receiver is cleared once unregistered, so a second call does nothing.
     */
    fun stopMonitoring() = stateReceiver?.let {
        activity.unregisterReceiver(it)
        stateReceiver = null
    }
}
