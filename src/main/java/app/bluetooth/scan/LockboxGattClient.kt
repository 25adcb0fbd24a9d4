package app.bluetooth.scan

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.util.Log
import app.bluetooth.util.HexCodec
import java.util.Collections
import java.util.UUID

/**
 * Sends a blu-code to a lockbox over a short-lived GATT connection.
 */
class LockboxGattClient(
    private val context: Context,
    private val bluetoothAdapter: BluetoothAdapter?,
    private val bluCodeTunnelServiceId: UUID,
    private val bluCodeTunnelServiceGen4Id: UUID,
    private val bluCodeCharacteristicId: UUID,
    private val bluCodeGen4CharacteristicId: UUID
) {
    /**
     * Callbacks and connections are both keyed by request, so ending one request closes only its
     * own connection; GATT callbacks reach these maps from binder threads.
     */
    private val gatts = Collections.synchronizedMap(mutableMapOf<String, BluetoothGatt?>())
    private val callbacks = Collections.synchronizedMap(mutableMapOf<String, (result: BluCodeResult) -> Unit>())

    /**
     * Connects to the lockbox at [bluetoothAddress], subscribes to its notifications
     * and submits [blucode] with [mac].
     *
     * Results are [BluCodeResult]s delivered to [callback] as they arrive; most
     * results end the request and close the connection, otherwise the caller
     * ends it via [disconnect].
     */
    @SuppressLint("MissingPermission")
    fun connect(
        requestIdentifier: String,
        bluetoothAddress: String,
        blucode: String,
        mac: String,
        isGen4: Boolean,
        callback: (result: BluCodeResult) -> Unit
    ) {
        val device = bluetoothAdapter?.getRemoteDevice(bluetoothAddress)
        if (device == null) {
            // Both results are sent at once and nothing is stored, so disconnect is not needed for
            // this path.
            callback.invoke(BluCodeResult.BluetoothUnavailable)
            callback.invoke(BluCodeResult.Disconnected)
            return
        }
        callbacks[requestIdentifier] = callback
        // Direct connection (no auto-connect) over the LE transport.
        gatts[requestIdentifier] = device.connectGatt(context, false, object : BluetoothGattCallback() {
            private fun setUpService(gatt: BluetoothGatt, service: BluetoothGattService) {
                // Gen4 writes the code only once the notification descriptor write completes, in
                // onDescriptorWrite.
                if (isGen4) {
                    val notificationCharacteristic =
                        service.getCharacteristic(UUID.fromString(GattNameTables.findServiceUuid("Gen4 Notifications Characteristic")))
                    gatt.setCharacteristicNotification(notificationCharacteristic, true)
                    val descriptor: BluetoothGattDescriptor =
                        notificationCharacteristic.getDescriptor(UUID.fromString(GattNameTables.findServiceUuid("Gat Descriptor")))
                    descriptor.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                    gatt.writeDescriptor(descriptor)
                } else {
                    val bluCodeCharacteristic = service.getCharacteristic(bluCodeCharacteristicId)
                    // Subscribe to notifications before writing the code.
                    gatt.setCharacteristicNotification(bluCodeCharacteristic, true)
                    // The code and MAC are joined as hex text before decoding, so together they
                    // must be an even number of hex digits.
                    bluCodeCharacteristic.value = HexCodec.decode(blucode + mac)
                    bluCodeCharacteristic.writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
                    gatt.writeCharacteristic(bluCodeCharacteristic)
                }
            }

            override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
                when (newState) {
                    BluetoothProfile.STATE_CONNECTED -> {
                        Log.i(TAG, "Connected (status: $status)...")
                        // Connecting is reported on connect, before the service is known to exist.
                        callbacks[requestIdentifier]?.invoke(BluCodeResult.Connecting)
                        if(isGen4) {
                            val service = gatt.getService(bluCodeTunnelServiceGen4Id)
                            if (service == null) {
                                // Service not resolved yet; discover and continue in the callback.
                                gatt.discoverServices()
                            } else {
                                setUpService(gatt, service)
                            }
                        } else {
                            val service = gatt.getService(bluCodeTunnelServiceId)
                            if (service == null) {
                                // Service not resolved yet; discover and continue in the callback.
                                gatt.discoverServices()
                            } else {
                                setUpService(gatt, service)
                            }
                        }
                    }

                    BluetoothProfile.STATE_DISCONNECTED -> {
                        Log.i(TAG, "Disconnected (status: $status)...")
                        // A drop at any point ends the request and delivers Disconnected.
                        disconnect(requestIdentifier)
                    }
                }
            }

            override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
                val service = if(isGen4) gatt.getService(bluCodeTunnelServiceGen4Id)
                else gatt.getService(bluCodeTunnelServiceId)
                // The discovery status is not checked; a missing service ends the request.
                if (service == null) return disconnect(requestIdentifier)
                setUpService(gatt, service)
            }

            override fun onCharacteristicChanged(
                gatt: BluetoothGatt,
                characteristic: BluetoothGattCharacteristic
            ) {
                // The hex string carries no 0x prefix; the prefix is added only for matching the
                // named result codes below.
                val hex = HexCodec.encode(characteristic.value)
                Log.i(TAG, "onCharacteristicChanged:  $hex")
                // The response is matched as a 0x-prefixed hex string.
                when ("0x$hex") {
                    // Branches are tried in order, so if two names map to the same code only the
                    // first matches.
                    GattNameTables.findResultCode("FLEXCODE_RESULT_KEYDOOR") -> {
                        Log.i(TAG, "key door released")
                        callbacks[requestIdentifier]?.invoke(BluCodeResult.KeyDoorReleased)
                        // Not terminal: the connection stays open.
                        return
                    }

                    GattNameTables.findResultCode("MAC_FAILED") -> {
                        Log.i(TAG, "bad mac")
                        callbacks[requestIdentifier]?.invoke(BluCodeResult.MacFailed)
                    }

                    GattNameTables.findResultCode("OUTSIDE_TIME_WINDOW") -> {
                        Log.i(TAG, "outside time window")
                        callbacks[requestIdentifier]?.invoke(BluCodeResult.OutsideTimeWindow)
                    }

                    GattNameTables.findResultCode("BLU_CODE_NOT_VALID") -> {
                        Log.i(TAG, "invalid blucode")
                        callbacks[requestIdentifier]?.invoke(BluCodeResult.InvalidBluCode)
                    }

                    GattNameTables.findResultCode("BLU_CODE_ACCEPTED") -> {
                        Log.i(TAG, "blucode accepted")
                        callbacks[requestIdentifier]?.invoke(BluCodeResult.Accepted)
                        // Not terminal: the connection stays open.
                        return
                    }

                    GattNameTables.findResultCode("KEY_DOOR_RELEASED") -> {
                        Log.i(TAG, "key door released")
                        callbacks[requestIdentifier]?.invoke(BluCodeResult.KeyDoorReleased)
                        // Not terminal: the connection stays open.
                        return
                    }

                    GattNameTables.findResultCode("KEY_DOOR_RELATCHABLE") -> {
                        Log.i(TAG, "key door relatchable")
                        callbacks[requestIdentifier]?.invoke(BluCodeResult.KeyDoorRelatchable)
                    }

                    else -> when {
                        // Status 06 is a lockout; the minutes are parsed from the byte after it.
                        hex.startsWith("06") -> {
                            // Takes the second byte; a response of 0x060A gives 10 minutes.
                            val minutes = hex.slice(2..3).toInt(16)
                            Log.i(TAG, "lockout for $minutes min")
                            callbacks[requestIdentifier]?.invoke(BluCodeResult.BluCodeLockout(minutes))
                        }

                        // Unrecognized result code
                        else -> {
                            Log.i(TAG, "unknown status 0x$hex")
                            callbacks[requestIdentifier]?.invoke(BluCodeResult.UnknownStatus(hex))
                        }
                    }
                }
                // The remaining results end the request.
                disconnect(requestIdentifier)
            }

            override fun onDescriptorWrite(
                gatt: BluetoothGatt,
                descriptor: BluetoothGattDescriptor?,
                status: Int
            ) {
                super.onDescriptorWrite(gatt, descriptor, status)
                // Any completed descriptor write triggers this, and only Gen4 writes one here.
                val service = gatt.getService(bluCodeTunnelServiceGen4Id)
                val bluCodeCharacteristic = service.getCharacteristic(bluCodeGen4CharacteristicId)
                // Gen4 sends the code alone; the MAC is not appended as it is for the older box.
                bluCodeCharacteristic.value = HexCodec.decode(blucode)
                bluCodeCharacteristic.writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
                gatt.writeCharacteristic(bluCodeCharacteristic)
            }
        }, BluetoothDevice.TRANSPORT_LE)
    }

    // Delivers a terminal Disconnected result and closes the GATT connection.
    fun disconnect(requestIdentifier: String) {
        // Calling this for an unknown or already-ended request skips the callback and closes
        // nothing.
        callbacks.remove(requestIdentifier)?.invoke(BluCodeResult.Disconnected)
        gatts.remove(requestIdentifier)?.close()
    }

    companion object { val TAG: String = LockboxGattClient::class.java.simpleName }
}
