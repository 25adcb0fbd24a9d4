package app.bluetooth.scan

/**
 * A lockbox seen while scanning.
 */
internal data class LockboxRecord(
    val bluetoothAddress: String,
    val serialNumber: String,
    val isGen4: Boolean,
    val challenge: String,
    val lastSeenMs: Long
)
