package com.solrimex.solrimex.lockbox

/** A lockbox as Dart sees it; challenge is hex for Gen4 boxes and empty otherwise. */
data class DeviceLockbox(
    val serialNumber: String,
    val bluetoothAddress: String,
    val isGen4: Boolean,
    val challenge: String
)

/** The lockboxes seen recently, in the order they were first seen. */
data class DeviceLockboxes(val lockboxes: List<DeviceLockbox>)
