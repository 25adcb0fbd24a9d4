/*
 * Adds a Context extension that looks up the system BluetoothManager and returns its adapter, or
 * null when either is unavailable.
 */
package app.bluetooth.scan

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context
import androidx.core.content.ContextCompat

val Context.bluetoothAdapter: BluetoothAdapter?
    get() {
        val bluetoothManager = ContextCompat.getSystemService(this, BluetoothManager::class.java)
        return bluetoothManager?.adapter
    }
