package app.bluetooth.util

/**
 * Converts between bytes and upper-case hex text with no prefix ("010B01").
 */
object HexCodec {
    /**
     * Masking with 0xFF makes a negative byte such as -1 print as FF, not FFFFFFFF.
     */
    fun encode(bytes: ByteArray): String =
        bytes.joinToString("") { String.format("%02X", it.toInt() and 0xFF) }

    // Two hex digits per byte, in either case.
    fun decode(hex: String): ByteArray =
        ByteArray(hex.length / 2) { hex.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
}
