// Stand-in for the Flutter embedding API (BinaryMessenger). Instead of encoding messages it keeps the
// handler registered on each channel name, so that a caller playing the engine's part can deliver a
// method call or listen to an event channel.
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

/**
 * A class here; Flutter's BinaryMessenger is an interface whose send and setMessageHandler carry
 * ByteBuffer messages.
 */
public class BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> methodHandlers = new HashMap<>();
    private final Map<String, EventChannel.StreamHandler> streamHandlers = new HashMap<>();

    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        methodHandlers.put(channel, handler);
    }

    void setStreamHandler(String channel, EventChannel.StreamHandler handler) {
        streamHandlers.put(channel, handler);
    }

    /** Delivers a call to the handler on the channel; with none, the call is not implemented. */
    public void invokeMethod(String channel, MethodCall call, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = methodHandlers.get(channel);
        if (handler == null) {
            result.notImplemented();
        } else {
            handler.onMethodCall(call, result);
        }
    }

    /** Starts listening on an event channel, as the Dart side's receiveBroadcastStream does. */
    public void listen(String channel, Object arguments, EventChannel.EventSink events) {
        EventChannel.StreamHandler handler = streamHandlers.get(channel);
        if (handler != null) {
            handler.onListen(arguments, events);
        }
    }
}
