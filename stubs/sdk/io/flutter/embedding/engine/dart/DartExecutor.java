// Stand-in for Flutter's Android embedding: the engine's messenger, with the Dart side that the
// tests and the example act as. Calls run synchronously on the calling thread.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Unlike Flutter's executor, which passes encoded byte buffers to a running Dart isolate, messages
 * here are MethodCall objects, and the Dart side is whatever handlers the tests register with
 * setDartHandler.
 */
public class DartExecutor implements BinaryMessenger {
    private final Map<String, BinaryMessageHandler> platformHandlers = new ConcurrentHashMap<>();
    private final Map<String, BinaryMessageHandler> dartHandlers = new ConcurrentHashMap<>();

    @Override
    public void setMessageHandler(String channel, BinaryMessageHandler handler) {
        put(platformHandlers, channel, handler);
    }

    @Override
    public void send(String channel, MethodCall message, MethodChannel.Result reply) {
        deliver(dartHandlers.get(channel), message, reply != null ? reply : new Reply());
    }

    // Dart side

    public void invokeFromDart(String channel, String method, Object arguments, MethodChannel.Result result) {
        // Flutter's executor has no such entry; here it plays the part of a Dart-side
        // invokeMethod, with the platform handler run right away by the caller.
        deliver(platformHandlers.get(channel), new MethodCall(method, arguments), result);
    }

    public Reply call(String channel, String method, Object arguments) {
        Reply reply = new Reply();
        invokeFromDart(channel, method, arguments, reply);
        return reply;
    }

    public void setDartHandler(String channel, BinaryMessageHandler handler) {
        put(dartHandlers, channel, handler);
    }

    public List<MethodCall> recordCalls(String channel, Object answer) {
        List<MethodCall> calls = Collections.synchronizedList(new ArrayList<>());
        setDartHandler(channel, (call, reply) -> {
            calls.add(call);
            reply.success(answer);
        });
        return calls;
    }

    public List<MethodCall> listen(String channel, Object arguments) {
        List<MethodCall> events = recordCalls(channel, null);
        call(channel, "listen", arguments);
        return events;
    }

    private static void deliver(BinaryMessageHandler handler, MethodCall message, MethodChannel.Result reply) {
        if (handler == null) {
            reply.notImplemented();
        } else {
            handler.onMessage(message, reply);
        }
    }

    private static void put(Map<String, BinaryMessageHandler> handlers, String channel, BinaryMessageHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    /** What Dart got back for one call. */
    public static class Reply implements MethodChannel.Result {
        private final CountDownLatch answered = new CountDownLatch(1);
        public volatile Object value;
        public volatile String errorCode;
        public volatile String errorMessage;
        public volatile Object errorDetails;
        public volatile boolean notImplemented;

        @Override
        public void success(Object result) {
            value = result;
            answered.countDown();
        }

        @Override
        public void error(String code, String message, Object details) {
            errorCode = code;
            errorMessage = message;
            errorDetails = details;
            answered.countDown();
        }

        @Override
        public void notImplemented() {
            notImplemented = true;
            answered.countDown();
        }

        public boolean await(long millis) {
            try {
                return answered.await(millis, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }

        @Override
        public String toString() {
            return errorCode != null ? "error " + errorCode + ": " + errorMessage
                    : notImplemented ? "notImplemented" : String.valueOf(value);
        }
    }
}
