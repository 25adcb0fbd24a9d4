/*
 * Carries a scan failure message together with the numeric scan error code.
 */
package app.bluetooth.scan

class ScanException(message: String, val errorCode: Int) : Exception(message)
