package app.bluetooth.scan

/** Bluetooth adapter state as reported by [BluetoothStateMonitor]. */
enum class AdapterState { POWERED_OFF, AVAILABLE }
