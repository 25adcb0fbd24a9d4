// Stand-in for Flutter's binary messenger: channels register their handlers under their names,
// and the methods below play the Dart side, calling those handlers directly (no codec, no engine).
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

public class BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> methodHandlers = new HashMap<>();
    private final Map<String, EventChannel.StreamHandler> streamHandlers = new HashMap<>();

    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        methodHandlers.put(channel, handler);
    }

    void setStreamHandler(String channel, EventChannel.StreamHandler handler) {
        streamHandlers.put(channel, handler);
    }

    /** Dart side: sends a method call on [channel]; the handler answers through [reply]. */
    public void invokeMethod(String channel, MethodCall call, MethodChannel.Result reply) {
        // With no handler registered this throws; Flutter instead replies empty, which Dart sees
        // as not implemented.
        methodHandlers.get(channel).onMethodCall(call, reply);
    }

    /** Dart side: listens to the event channel [channel]; what the handler sends reaches [events]. */
    public void listen(String channel, Object arguments, EventChannel.EventSink events) {
        streamHandlers.get(channel).onListen(arguments, events);
    }

    /** Dart side: cancels the listen on the event channel [channel]. */
    public void cancel(String channel, Object arguments) {
        streamHandlers.get(channel).onCancel(arguments);
    }

}
