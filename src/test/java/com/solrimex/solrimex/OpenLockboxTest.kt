/*
 * Tests the open_lockbox event channel. A listen with an identifier, an address, a BluCode and a
 * generation makes MainActivity connect over GATT, write the code and send JSON status events
 * until a terminal one closes the connection. open makes the listen, then plays the lockbox by
 * offering a service and reporting a connection; notify plays a characteristic change. Older
 * lockboxes get the BluCode followed by the mac. Gen4 lockboxes get the BluCode alone, once
 * notifications are on. Listens are keyed by identifier, so cancelling one leaves the others
 * connected.
 */
package com.solrimex.solrimex

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import app.bluetooth.scan.bluetoothAdapter
import app.bluetooth.util.HexCodec
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothAdapter
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class OpenLockboxTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val dart = Dart(activity)
    /**
     * Built on first use, which also enables the adapter; the no-adapter test never touches it.
     */
    private val device by lazy {
        activity.bluetoothAdapter!!.also { shadowOf(it).setEnabled(true) }.getRemoteDevice(ADDRESS)
    }

    private val bluCode = characteristic("0000fafd")
    private val gen4BluCode = characteristic("0000fbfd")
    private val gen4Notifications = characteristic("0000fbff").apply {
        // 00002902-0000-1000-8000-00805f9b34fb is the standard Client Characteristic Configuration
        // descriptor, where turning on notifications is written.
        addDescriptor(BluetoothGattDescriptor(uuid("00002902-0000-1000-8000-00805f9b34fb"), BluetoothGattDescriptor.PERMISSION_WRITE))
    }

    /** Dart listens on open_lockbox; the lockbox offers [service] and accepts the connection. */
    private fun open(identifier: String, isGen4: Boolean, service: BluetoothGattService): Pair<Dart.Sink, BluetoothGatt> {
        // isGen4 is passed as the text "true" or "false", not as a Boolean.
        val arguments = mutableMapOf(
            "identifier" to identifier, "bluetoothAddress" to ADDRESS, "blucode" to "12345678", "isGen4" to "$isGen4"
        )
        // Only older lockboxes are sent a mac.
        if (!isGen4) arguments["mac"] = "ABCDEF"
        val sink = dart.listen("open_lockbox", arguments)
        // Each open makes a new connection, and last() is the one just made.
        val gatt = shadowOf(device).bluetoothGatts.last()
        // The service is added before the connection is reported, so discovery after it finds the
        // service.
        shadowOf(gatt).addDiscoverableService(service)
        shadowOf(gatt).gattCallback.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED)
        // Running the looper lets the activity react to the connection; by then it is expected to
        // have written the code.
        Dart.idle()
        return sink to gatt
    }

    private fun openOlder(identifier: String = "request") =
        open(identifier, false, service("0000fafa", bluCode))

    private fun BluetoothGatt.notify(characteristic: BluetoothGattCharacteristic, hex: String) {
        // The value is set on the characteristic because this form of onCharacteristicChanged
        // carries no value of its own.
        characteristic.value = HexCodec.decode(hex)
        shadowOf(this).gattCallback.onCharacteristicChanged(this, characteristic)
        Dart.idle()
    }

    @Test
    fun anOlderLockboxGetsBluCodeAndMacAndReportsUntilATerminalStatus() {
        val (sink, gatt) = openOlder()
        // The BluCode and the mac go out as one write, the code first.
        assertArrayEquals(HexCodec.decode("12345678ABCDEF"), shadowOf(gatt).latestWrittenBytes)

        // 0505 maps to bluCodeAccepted and keeps the connection open. 0501 then maps to badMac,
        // which is terminal, so disconnected follows and the GATT is closed.
        gatt.notify(bluCode, "0505")
        assertFalse(shadowOf(gatt).isClosed)
        gatt.notify(bluCode, "0501")
        assertEquals(listOf(CONNECTED, status("bluCodeAccepted"), status("badMac"), DISCONNECTED), sink.events)
        assertTrue(shadowOf(gatt).isClosed)
    }

    @Test
    fun aGen4LockboxGetsTheBluCodeAloneOnceNotificationsAreOn() {
        val (sink, gatt) = open("request", true, service("0000fbfa", gen4BluCode, gen4Notifications))
        val descriptor = gen4Notifications.descriptors.single()
        // Notifications are switched on by writing ENABLE_NOTIFICATION_VALUE to the descriptor.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, descriptor.value)
        assertArrayEquals(HexCodec.decode("12345678"), shadowOf(gatt).latestWrittenBytes)
        // No notification arrived, so connected is the only event.
        assertEquals(listOf(CONNECTED), sink.events)
    }

    @Test
    fun cancellingTheListenDisconnects() {
        val (sink, gatt) = openOlder("first")
        val (_, second) = openOlder("second")
        // Cancelling uses the identifier given at listen, and only that connection is closed.
        dart.cancel("open_lockbox", mapOf("identifier" to "first"))
        assertEquals(listOf(CONNECTED, DISCONNECTED), sink.events)
        assertTrue(shadowOf(gatt).isClosed)
        assertFalse(shadowOf(second).isClosed)
    }

    @Test
    fun eachNotificationMapsToOneStatusAndTerminalOnesDisconnect() {
        // Two codes, 0506 and 010B01, both map to keyDoorReleased and keep the connection open.
        val staysOpen = listOf("0506" to status("keyDoorReleased"), "010B01" to status("keyDoorReleased"))
        val terminal = listOf(
            "0502" to status("outsideTimeWindow"),
            "0503" to status("bluCodeNotValid"),
            "0507" to status("keyDoorRelatchable"),
            "060A" to """{"status":"bluCodeLockout","lockout":"10"}""",
            "0103" to """{"status":"unknownStatus","unknownStatus":"0103"}""",
        )
        for ((hex, expected) in staysOpen + terminal) {
            // Each code gets its own connection, keyed by the code itself.
            val (sink, gatt) = openOlder(hex)
            gatt.notify(bluCode, hex)
            val ends = (hex to expected) in terminal
            assertEquals(hex, if (ends) listOf(CONNECTED, expected, DISCONNECTED) else listOf(CONNECTED, expected), sink.events)
            assertEquals(hex, ends, shadowOf(gatt).isClosed)
        }

        val (sink, gatt) = openOlder("lost")
        // A dropped link is reported as disconnected.
        shadowOf(gatt).gattCallback.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED)
        assertEquals(listOf(CONNECTED, DISCONNECTED), sink.events)

        // Asks for an older lockbox but offers only the Gen4 service, so the open ends at once
        // with disconnected and a closed GATT.
        val (unserved, unservedGatt) = open("no service", false, service("0000fbfa", gen4BluCode))
        assertEquals(listOf(CONNECTED, DISCONNECTED), unserved.events)
        assertTrue(shadowOf(unservedGatt).isClosed)
    }

    @Test
    fun withoutABluetoothAdapterTheLockboxIsNotAvailable() {
        // Without an adapter no connection is attempted: lockboxNotAvailable comes first, then
        // disconnected.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false)
        val sink = dart.listen(
            "open_lockbox",
            mapOf("identifier" to "r", "bluetoothAddress" to ADDRESS, "blucode" to "12", "mac" to "34", "isGen4" to "false")
        )
        assertEquals(listOf(status("lockboxNotAvailable"), DISCONNECTED), sink.events)
    }

    companion object {
        const val ADDRESS = "AA:BB:CC:DD:EE:01"
        val CONNECTED = status("connected")
        val DISCONNECTED = status("disconnected")

        fun status(name: String) = """{"status":"$name"}"""

        fun uuid(value: String): UUID = UUID.fromString(value)

        fun lockboxUuid(prefix: String) = uuid("$prefix-acdc-1248-6db6-00000000aa55")

        fun characteristic(prefix: String) = BluetoothGattCharacteristic(
            lockboxUuid(prefix),
            BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_NOTIFY,
            BluetoothGattCharacteristic.PERMISSION_WRITE
        )

        fun service(prefix: String, vararg characteristics: BluetoothGattCharacteristic) =
            BluetoothGattService(lockboxUuid(prefix), BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
                characteristics.forEach { addCharacteristic(it) }
            }
    }
}
