/*
 * Scans over Bluetooth LE for lockboxes and keeps the latest record for each device address.
 * startScan clears old results, starts a two-second timer that drops devices unseen for over ten
 * seconds, and registers a callback that stores each advertisement with a readable serial. Both
 * the timer and the callback pass the whole current set to the listener. The results map is shared
 * by the timer thread and the scan callback, and each change to it is made while holding its lock.
 */
package app.bluetooth.scan

import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.os.ParcelUuid
import com.solrimex.solrimex.lockbox.DeviceLockboxes
import java.util.Timer
import java.util.UUID
import java.util.concurrent.TimeUnit

class LockboxScanner(
        private val adapter: BluetoothAdapter?,
        private val serviceUuid: UUID,
        private val gen4ServiceUuid: UUID
) {

    /**
     * Non-null while a scan is running, and it also serves as the guard against starting twice.
     */
    private var scanCallback: ScanCallback? = null

    // Key: bluetooth address
    private val results = linkedMapOf<String, LockboxRecord>()
    private var timer: Timer? = null

    fun startScan(listener: (DeviceLockboxes?, ScanException?) -> Unit) {
        // A second start while a scan is running is ignored, and its listener is never called.
        if (scanCallback != null) {
            return
        }

        results.clear()

        timer?.cancel()
        // The first tick runs at once. Example: a device last seen at 0 s is still kept at the 10
        // s tick, because its age must exceed 10000 ms, and it is dropped at the 12 s tick.
        timer = Timer().scheduleRepeating(2, TimeUnit.SECONDS) {
            synchronized(results) {
                val now = System.currentTimeMillis()
                val toRemove = results.filter { (_, result) ->
                    now - result.lastSeenMs > TimeUnit.SECONDS.toMillis(10)
                }
                for ((bleAddr, _) in toRemove) {
                    results.remove(bleAddr)
                }
            }

            notifyResults(listener, results)
        }

        scanCallback = object : ScanCallback() {

            override fun onScanFailed(errorCode: Int) {
                notifyFailure(listener, errorCode)
            }

            override fun onScanResult(callbackType: Int, result: ScanResult) {
                when (callbackType) {
                    ScanSettings.CALLBACK_TYPE_ALL_MATCHES -> {
                        val isGen4 = ScanRecordParser.hasServiceUuid(
                                result.scanRecord!!.serviceUuids, gen4ServiceUuid
                        )
                        // Advertisements without a parsable serial are dropped without notifying
                        // the listener.
                        val serial = ScanRecordParser.parseSerial(result.scanRecord?.bytes) ?: return

                        synchronized(results) {
                            // Keying by address means a repeated advertisement replaces the entry
                            // and refreshes its last-seen time. Non-Gen4 devices get an empty
                            // challenge.
                            results[result.device.address] = LockboxRecord(
                                    result.device.address, serial, isGen4,
                                    if (isGen4) ScanRecordParser.decodeChallenge(result.scanRecord?.bytes) else "",
                                    System.currentTimeMillis()
                            )
                        }
                        notifyResults(listener, results)
                    }
                }
            }
        }

        // Scan for devices advertising either of the two service UUIDs
        val scanFilter = ScanFilter.Builder()
                .setServiceUuid(ParcelUuid(serviceUuid))
                .build()
        val gen4ScanFilter = ScanFilter.Builder()
                .setServiceUuid(ParcelUuid(gen4ServiceUuid))
                .build()

        // All-matches callbacks report every advertisement, which keeps last-seen times fresh.
        // Only that callback type is handled above.
        val scanSettings = ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .setMatchMode(ScanSettings.MATCH_MODE_STICKY)
                .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
                .build()
        adapter?.bluetoothLeScanner?.startScan(
                listOf(scanFilter, gen4ScanFilter), scanSettings, scanCallback
        )
    }

    /**
     * Clearing the callback lets a later startScan run again.
     */
    fun stopScan() {
        adapter?.bluetoothLeScanner?.stopScan(scanCallback)
        scanCallback = null

        results.clear()
        timer?.cancel()
    }
}
