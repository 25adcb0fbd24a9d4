package app.bluetooth.scan

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import com.solrimex.solrimex.lockbox.DeviceLockboxes
import java.util.UUID

/**
 * Orchestrates discovery and the BluCode exchange with nearby lockboxes.
 * It owns the BLE scanner and the GATT client.
 */
class LockboxConnector(private var activity: Activity) {
    /**
     * Re-read from the activity on every access, so each lazy object sees the adapter as it is on
     * its first use.
     */
    private val adapter get() = activity.bluetoothAdapter

    // The tunnel scanner and GATT client are created on first use.
    private val scannerLazy = lazy { LockboxScanner(adapter, tunnelServiceUuid, tunnelServiceGen4Uuid) }
    /**
     * Built only when a BluCode request or cancel first needs it; one client serves every request,
     * each over its own connection.
     */
    private val gattClientLazy = lazy {
        LockboxGattClient(
            activity, adapter, tunnelServiceUuid,
            tunnelServiceGen4Uuid, bluCodeCharacteristicUuid, bluCodeGen4CharacteristicUuid
        )
    }

    private val gattClient: LockboxGattClient get() = gattClientLazy.value
    private val scanner: LockboxScanner get() = scannerLazy.value

    /** Opens a GATT connection to the lockbox at [bluetoothAddress] and submits
     *  [blucode] with the device's [mac]; results come back on [callback]. */
    fun sendBluCode(
        requestIdentifier: String,
        bluetoothAddress: String,
        blucode: String,
        mac: String,
        isGen4: Boolean,
        callback: (BluCodeResult) -> Unit
    ) {
        // Results arrive asynchronously on the GATT callback, not on return from this call.
        gattClient.connect(requestIdentifier, bluetoothAddress, blucode, mac, isGen4, callback)
    }

    /**
     * Starts scanning for nearby lockboxes and reports them to [listener].
     */
    fun observeLockboxes(
        listener: (deviceLockboxes: DeviceLockboxes?, scanException: ScanException?) -> Unit
    ) {
        scanner.startScan(listener)
    }

    // Ends the request and closes the GATT connection.
    fun cancelRequest(requestIdentifier: String) {
        // Delivers Disconnected to the request's callback before the connection is closed.
        gattClient.disconnect(requestIdentifier)
    }

    // Stops the lockbox scan.
    fun stopObservingLockboxes() {
        // Creates the scanner if no scan was ever started, then stops it.
        scanner.stopScan()
    }

    /**
     * Resolved once when the class is first loaded; a name with no table entry fails here rather
     * than at connect time.
     */
    companion object {
        private val tunnelServiceUuid: UUID =
            UUID.fromString(GattNameTables.findServiceUuid("Lockbox Tunnel Service"))
        private val tunnelServiceGen4Uuid =
            UUID.fromString(GattNameTables.findServiceUuid("Lockbox Tunnel Service Gen4"))
        private val bluCodeCharacteristicUuid: UUID =
            UUID.fromString(GattNameTables.findServiceUuid("BluCode Characteristic"))
        private val bluCodeGen4CharacteristicUuid: UUID =
            UUID.fromString(GattNameTables.findServiceUuid("BluCodeGen4 Characteristic"))
    }
}
