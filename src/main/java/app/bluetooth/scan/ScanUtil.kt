/*
 * Helpers for the scanner: a repeating timer schedule, and conversion of stored records into
 * listener calls for results or failures.
 */
package app.bluetooth.scan

import com.solrimex.solrimex.lockbox.DeviceLockbox
import com.solrimex.solrimex.lockbox.DeviceLockboxes
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.TimeUnit

fun Timer.scheduleRepeating(period: Long, timeUnit: TimeUnit, iteration: () -> (Unit)): Timer {
    // This is a fixed-delay schedule with zero initial delay, so the first iteration runs
    // immediately. It returns the same timer so the caller can assign it and cancel it later.
    this.schedule(object : TimerTask() {
        override fun run() {
            iteration()
        }
    }, 0, timeUnit.toMillis(period))
    return this
}

internal fun notifyResults(
        listener: (DeviceLockboxes?, ScanException?) -> (Unit),
        results: LinkedHashMap<String, LockboxRecord>
) {
    sendResults(listener, results)
}

fun notifyFailure(listener: (DeviceLockboxes?, ScanException?) -> (Unit), errorCode: Int) {
    sendFailure(listener, errorCode)
}

private fun sendResults(
        listener: (DeviceLockboxes?, ScanException?) -> (Unit),
        results: LinkedHashMap<String, LockboxRecord>
) {
    // List order follows the map's insertion order, so devices appear in the order they were first
    // seen.
    val intermediateList = results.map { (bleAddr, result) ->
        DeviceLockbox(result.serialNumber, bleAddr, result.isGen4, result.challenge)
    }
    listener(DeviceLockboxes(intermediateList), null)
}

private fun sendFailure(listener: (DeviceLockboxes?, ScanException?) -> (Unit), errorCode: Int) {
    // Failures pass null results, and the error code is kept on the exception.
    listener(null, ScanException("Scanning for lockboxes failed", errorCode))
}
