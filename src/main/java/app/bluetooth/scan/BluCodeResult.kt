/*
 * Defines every outcome a BluCode request can report to its callback. One request may receive
 * several in turn, for example Connecting, then Accepted, then Disconnected once the request ends.
 */
package app.bluetooth.scan

/**
 * Results of a BluCode request, reported to the request's callback.
 */
sealed class BluCodeResult {
    object BluetoothUnavailable : BluCodeResult()
    object OutsideTimeWindow : BluCodeResult()
    object MacFailed : BluCodeResult()
    object Connecting : BluCodeResult()
    /**
     * minutes is read from the second byte of a response starting with 06, so it ranges from 0 to
     * 255.
     */
    data class BluCodeLockout(val minutes: Int) : BluCodeResult()

    /**
     * Accepted and KeyDoorReleased leave the connection open, so later results can still follow
     * them.
     */
    object Accepted : BluCodeResult()
    object KeyDoorReleased : BluCodeResult()
    object KeyDoorRelatchable : BluCodeResult()

    object InvalidBluCode : BluCodeResult()
    /**
     * Sent as the final result of each ended request.
     */
    object Disconnected : BluCodeResult()

    class UnexpectedError protected constructor() : BluCodeResult() {
        var error: Exception? = null
            private set

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is UnexpectedError) return false
            if (error != other.error) return false
            return true
        }

        override fun hashCode(): Int {
            return error!!.hashCode()
        }

        override fun toString(): String {
            return "UnexpectedError(error=$error)"
        }
    }

    /**
     * code holds the raw hex of a response that matches no known result and has no lockout prefix.
     */
    data class UnknownStatus(val code: String) : BluCodeResult()
}
