package io.flutter.plugin.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Flutter engine's messenger (not served here). It keeps each channel's handler,
 * so the Dart side (the example, a test) can call a method and read the reply, and it records what
 * the platform sends to Dart, in order, with the arguments as they were at the call.
 */
public class BinaryMessenger {

    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
    private final List<Sent> sentToDart = new ArrayList<>();

    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        handlers.put(channel, handler);
    }

    void sendToDart(String channel, MethodCall call) {
        // The engine encodes the arguments at once, so later changes to a list do not reach Dart.
        Object arguments = call.arguments instanceof List ? new ArrayList<>((List<?>) call.arguments) : call.arguments;
        sentToDart.add(new Sent(channel, new MethodCall(call.method, arguments)));
    }

    public boolean hasHandler(String channel) {
        return handlers.containsKey(channel);
    }

    /**
     * The Dart side's call: the reply arrives in the returned Reply, now or later.
     */
    public Reply callFromDart(String channel, String method, Object arguments) {
        Reply reply = new Reply();
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            reply.notImplemented();
        } else {
            handler.onMethodCall(new MethodCall(method, arguments), reply);
        }
        return reply;
    }

    public List<Sent> getSentToDart() {
        return sentToDart;
    }

    public static final class Sent {
        public final String channel;
        public final MethodCall call;

        Sent(String channel, MethodCall call) {
            this.channel = channel;
            this.call = call;
        }

        @Override
        public String toString() {
            return channel + " " + call;
        }
    }

    /**
     * What the Dart side receives for one call: success with a value, an error, or not
     * implemented; null until the platform replies.
     */
    public static final class Reply implements MethodChannel.Result {
        public String kind;
        public Object value;
        public String errorCode;
        public String errorMessage;

        @Override
        public void success(Object result) {
            kind = "success";
            value = result;
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            kind = "error";
            this.errorCode = errorCode;
            this.errorMessage = errorMessage;
        }

        @Override
        public void notImplemented() {
            kind = "notImplemented";
        }

        @Override
        public String toString() {
            if ("error".equals(kind)) return "error(" + errorCode + ", " + errorMessage + ")";
            return "success".equals(kind) ? "success(" + value + ")" : String.valueOf(kind);
        }
    }
}
