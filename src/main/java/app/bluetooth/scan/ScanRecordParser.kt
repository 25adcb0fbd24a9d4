package app.bluetooth.scan

import android.os.ParcelUuid
import app.bluetooth.util.HexCodec
import java.math.BigInteger
import java.util.UUID

object ScanRecordParser {

    /**
     * Returns true if any advertised UUID equals the wanted one.
     */
    fun hasServiceUuid(parcelUuids: MutableList<ParcelUuid>, desiredGen4ServiceId: UUID): Boolean {
        var hasService: Boolean = false
        for (serviceUuid in parcelUuids) {
            val rawServiceUuid = serviceUuid.uuid
            if (rawServiceUuid == desiredGen4ServiceId) {
                hasService = true
            }
        }

        return hasService
    }

    /**
     * Converts the challenge bytes (offsets 43 to 58) of the raw scan record to a string.
     */
    fun decodeChallenge(bytes: ByteArray?): String {
        // Records shorter than 59 bytes yield an empty string rather than a partial value.
        if (bytes == null || bytes.size < 59) return ""

        val challengeBytes = bytes.copyOfRange(43, 59)

        return HexCodec.encode(challengeBytes)
    }

    /**
     * Reads the serial number from the manufacturer-specific data of the raw advertisement,
     * or returns null if none is found.
     */
    fun parseSerial(bytes: ByteArray?): String? {
        if (bytes == null) return null

        var pos = 0
        while (pos < bytes.size) {
            // Each AD structure is a length byte, then that many bytes of type and data; a zero
            // length ends the record.
            val len = bytes[pos++].toInt() and 0xFF
            if (len == 0) break
            if (pos >= bytes.size) break
            val type = bytes[pos]
            if (type == 0.toByte()) break

            // The length byte covers the type byte and the data
            val end = len + pos
            if (end > bytes.size) break
            val data = bytes.copyOfRange(pos + 1, end)
            pos = end

            // Manufacturer data needs two id bytes plus a four-byte little-endian serial.
            if (type == 0xFF.toByte() && data.size >= 6) {
                val manufacturerIdBytes = byteArrayOf(data[0], data[1])
                // Reversed into big-endian for BigInteger; a set top bit makes the value negative,
                // which the check below rejects.
                val bigEndianSerial = byteArrayOf(data[5], data[4], data[3], data[2])
                val serialBigInt = BigInteger(bigEndianSerial)
                val manufacturerId = HexCodec.encode(manufacturerIdBytes)
                // Padded to at least eight digits, so 1234 becomes "00001234".
                val serialNumber = String.format("%08d", serialBigInt)

                // Any other structure or id is skipped and the scan goes on to the next structure.
                if (serialBigInt > BigInteger.ZERO && "7601" == manufacturerId) {
                    return serialNumber
                }
            }
        }

        return null
    }
}
