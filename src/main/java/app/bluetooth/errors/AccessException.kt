/*
 * Exception type that wraps an IllegalAccessException as its cause.
 */
package app.bluetooth.errors

class AccessException(cause: IllegalAccessException) : Exception(cause)
