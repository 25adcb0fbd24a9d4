/*
 * Drives MainActivity's method and event channels from a test the way Dart code would, through the
 * binary messenger of the activity's engine. call collects the replies to one command. listen and
 * cancel reach the stream handler registered under a channel's full name. Channel names are
 * PREFIX, a slash and a short name, so they must match what MainActivity registers. idle runs the
 * work queued on the main looper; tests call it after anything that posts there.
 */
package com.solrimex.solrimex

import android.os.Looper
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Shadows.shadowOf

/** Plays the Dart side of MainActivity's channels through the Flutter stand-in's messenger. */
class Dart(activity: MainActivity) {
    /**
     * The engine is created in the activity's onCreate, so a Dart must be built after setup();
     * before that, the !! throws.
     */
    private val messenger = activity.flutterEngine!!.dartExecutor.binaryMessenger

    /** Records what an event channel sends, errors as "error <code>: <message>". */
    class Sink : EventChannel.EventSink {
        /**
         * Events are kept in arrival order, with errors as text, so a test can compare the whole
         * sequence with one list.
         */
        val events = mutableListOf<Any?>()

        override fun success(event: Any?) {
            events += event
        }

        override fun error(errorCode: String?, errorMessage: String?, errorDetails: Any?) {
            events += "error $errorCode: $errorMessage"
        }
    }

    /** Sends [method] on the commands channel and returns the replies it got. */
    fun call(method: String): List<String> {
        // The same list is returned. A reply given later still lands in it, and an empty list
        // means no reply so far.
        val replies = mutableListOf<String>()
        messenger.invokeMethod("$PREFIX/commands", MethodCall(method, null), object : MethodChannel.Result {
            override fun success(result: Any?) {
                replies += "success($result)"
            }

            override fun error(errorCode: String?, errorMessage: String?, errorDetails: Any?) {
                replies += "error($errorCode)"
            }

            override fun notImplemented() {
                replies += "notImplemented"
            }
        })
        return replies
    }

    /**
     * The arguments reach the handler's onListen as given; open_lockbox, for one, reads a map.
     */
    fun listen(channel: String, arguments: Any? = null) =
        Sink().also { messenger.listen("$PREFIX/$channel", arguments, it) }

    fun cancel(channel: String, arguments: Any? = null) = messenger.cancel("$PREFIX/$channel", arguments)

    companion object {
        const val PREFIX = "com.solrimex.solrimex"

        fun idle() = shadowOf(Looper.getMainLooper()).idle()
    }
}
