/*
 * Tests lockbox scanning end to end under Robolectric. Dart starts a scan, the test feeds results
 * into the BLE scanner's callback, and the lockbox_scanner channel is expected to carry a JSON
 * list of lockboxes. The list is resent from a timer on its own thread, so the tests sleep in real
 * time and then run the main looper to deliver what was posted. advertisement and serial build raw
 * advertising records byte by byte, which ScanRecord parses as the platform would.
 */
package com.solrimex.solrimex

import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import app.bluetooth.scan.ScanRecordParser
import app.bluetooth.scan.bluetoothAdapter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.nio.ByteBuffer
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class LockboxScanningTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val dart = Dart(activity)
    private val adapter: BluetoothAdapter = activity.bluetoothAdapter!!.also { shadowOf(it).setEnabled(true) }
    /**
     * The sink listens before any scan starts, so the timer's first report is recorded.
     */
    private val sink = dart.listen("lockbox_scanner")

    private fun startScanning(): ScanCallback {
        assertEquals(listOf("success(null)"), dart.call("startLockboxScanning"))
        // The timer's first report, of an empty list, comes at once from its own thread.
        repeat(100) {
            // Polls up to 100 times at 20 ms, about two seconds. Each pass runs the looper, which
            // delivers what the timer posted.
            if (sink.events.isEmpty()) Thread.sleep(20)
            Dart.idle()
        }
        // single() also checks that exactly one scan is registered.
        return shadowOf(adapter.bluetoothLeScanner).scanCallbacks.single()
    }

    private fun ScanCallback.see(address: String, advertisement: ByteArray) {
        // parseFromBytes is reached by reflection and turns raw advertising bytes into a
        // ScanRecord.
        val record = ScanRecord::class.java.getMethod("parseFromBytes", ByteArray::class.java)
            .invoke(null, advertisement) as ScanRecord
        // -60 and 0L are the RSSI and the timestamp; the assertions here read neither.
        onScanResult(
            ScanSettings.CALLBACK_TYPE_ALL_MATCHES,
            ScanResult(adapter.getRemoteDevice(address), record, -60, 0L)
        )
        Dart.idle()
    }

    /**
     * The comparison is on JSON text, so the key order here must match what the encoder writes.
     */
    private fun lockbox(serial: String, address: String, isGen4: Boolean, challenge: String) =
        """{"serialNumber":"$serial","bluetoothAddress":"$address","isGen4":$isGen4,"challenge":"$challenge"}"""

    @Test
    fun scanResultsReachDartAsDeviceLockboxes() {
        val callback = startScanning()
        // The scan filters on the two lockbox services: the older one first, then Gen4.
        assertEquals(
            listOf(TUNNEL, GEN4_TUNNEL),
            shadowOf(adapter.bluetoothLeScanner).activeScans.single().scanFilters().map { it.serviceUuid!!.uuid }
        )

        callback.see("AA:BB:CC:DD:EE:01", advertisement(TUNNEL, serial(1234)))
        // Before challengeBytes the record holds flags (3 bytes), the UUID structure (18) and the
        // serial (8), ending at byte 28. Its 30 bytes then run from 29 to 58, which puts
        // 0x10..0x1F at bytes 43..58.
        callback.see("AA:BB:CC:DD:EE:02", advertisement(GEN4_TUNNEL, serial(87654321), challengeBytes()))
        // This manufacturer structure has id 4C 00, not 76 01, so it yields no serial and address
        // 03 never appears.
        callback.see("AA:BB:CC:DD:EE:03", advertisement(TUNNEL, byteArrayOf(7, 0xFF.toByte(), 0x4C, 0, 1, 0, 0, 0)))
        // A second sighting of address 01 replaces its serial but keeps the place it was first
        // given in the list.
        callback.see("AA:BB:CC:DD:EE:01", advertisement(TUNNEL, serial(5678)))

        assertEquals(
            """{"lockboxes":[""" +
                lockbox("00005678", "AA:BB:CC:DD:EE:01", false, "") + "," +
                lockbox("87654321", "AA:BB:CC:DD:EE:02", true, "101112131415161718191A1B1C1D1E1F") + "]}",
            sink.events.last()
        )
    }

    @Test
    fun theListIsResentEveryTwoSecondsAndDropsBoxesUnseenForTenUntilStopped() {
        startScanning().see("AA:BB:CC:DD:EE:01", advertisement(TUNNEL, serial(1234)))
        val seen = """{"lockboxes":[${lockbox("00001234", "AA:BB:CC:DD:EE:01", false, "")}]}"""
        // 2.5 s covers one 2 s resend period, so the last two events are the same list.
        Thread.sleep(2500)
        Dart.idle()
        assertEquals(listOf(seen, seen), sink.events.takeLast(2))

        // A further 10.5 s without a sighting passes the 10 s limit, and the box is dropped.
        Thread.sleep(10500)
        Dart.idle()
        assertEquals("""{"lockboxes":[]}""", sink.events.last())

        assertEquals(listOf("success(null)"), dart.call("stopLockboxScanning"))
        // Stopping unregisters the scan callback.
        assertEquals(0, shadowOf(adapter.bluetoothLeScanner).scanCallbacks.size)
        val sent = sink.events.size
        Thread.sleep(2500)
        Dart.idle()
        // After stopping, a full period passes with no new event, so the timer no longer sends.
        assertEquals(sent, sink.events.size)
    }

    @Test
    fun aScanFailureReachesDartAsAnError() {
        // SCAN_FAILED_INTERNAL_ERROR is 3, which appears in the error code Dart receives.
        startScanning().onScanFailed(ScanCallback.SCAN_FAILED_INTERNAL_ERROR)
        Dart.idle()
        assertEquals("error Start Scanning - Android - 3: Scanning for lockboxes failed", sink.events.last())
    }

    @Test
    fun serialAndChallengeRules() {
        // The serial is the first 7601 manufacturer structure with a positive serial, 8 digits at least.
        assertEquals("00000042", ScanRecordParser.parseSerial(serial(42)))
        // The minimum Int is negative, so no serial is reported.
        assertNull(ScanRecordParser.parseSerial(serial(Int.MIN_VALUE)))
        assertEquals(
            "00000007",
            ScanRecordParser.parseSerial(byteArrayOf(7, 0xFF.toByte(), 0x4C, 0, 9, 0, 0, 0) + serial(7))
        )
        // The length byte claims 9 bytes, but only 4 follow, so the truncated structure gives no
        // serial.
        assertNull(ScanRecordParser.parseSerial(byteArrayOf(9, 0xFF.toByte(), 0x76, 1, 5)))
        // The challenge needs a record of 59 bytes at least.
        assertEquals("", ScanRecordParser.decodeChallenge(ByteArray(58)))
    }

    companion object {
        val TUNNEL: UUID = UUID.fromString("0000fafa-acdc-1248-6db6-00000000aa55")
        val GEN4_TUNNEL: UUID = UUID.fromString("0000fbfa-acdc-1248-6db6-00000000aa55")

        /** Manufacturer data: id 76 01, then the serial as 4 bytes little-endian. */
        fun serial(value: Int) = byteArrayOf(
            7, 0xFF.toByte(), 0x76, 0x01,
            value.toByte(), (value shr 8).toByte(), (value shr 16).toByte(), (value shr 24).toByte()
        )

        /** Flags, the service UUID (little-endian), then [structures]. */
        fun advertisement(service: UUID, vararg structures: ByteArray): ByteArray {
            // The UUID's 16 bytes in big-endian order, most significant half first.
            val uuid = ByteBuffer.allocate(16)
                .putLong(service.mostSignificantBits).putLong(service.leastSignificantBits).array()
            // 2, 1, 6 is the flags structure. 17, 7 opens a 17-byte structure of type 7, the
            // complete list of 128-bit service UUIDs, whose bytes go little-endian, hence the
            // reversal.
            return structures.fold(byteArrayOf(2, 1, 6, 17, 7) + uuid.reversedArray()) { all, it -> all + it }
        }

        /** A structure that ends at byte 58, holding 0x10..0x1F at bytes 43..58 of the record. */
        fun challengeBytes() = byteArrayOf(29, 0x16) + ByteArray(12) + ByteArray(16) { (0x10 + it).toByte() }
    }
}
