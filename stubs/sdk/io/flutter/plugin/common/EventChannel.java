// Stand-in for Flutter's Android embedding: a stream of events to Dart. Dart sends "listen" and
// "cancel"; each event reaches Dart as a call named "success", "error" or "endOfStream".
package io.flutter.plugin.common;

import java.util.Arrays;

/**
 * Answers "listen" and "cancel" for one reused sink; unlike Flutter's, a second "listen" does not
 * cancel the stream first, "cancel" with no stream still succeeds, and events sent after cancel
 * still go out.
 */
public final class EventChannel {
    private final BinaryMessenger messenger;
    private final String name;

    public EventChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setStreamHandler(StreamHandler handler) {
        if (handler == null) {
            messenger.setMessageHandler(name, null);
            return;
        }
        EventSink sink = new EventSink() {
            @Override
            public void success(Object event) {
                messenger.send(name, new MethodCall("success", event), null);
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                messenger.send(name, new MethodCall("error", Arrays.asList(errorCode, errorMessage, errorDetails)), null);
            }

            @Override
            public void endOfStream() {
                messenger.send(name, new MethodCall("endOfStream", null), null);
            }
        };
        messenger.setMessageHandler(name, (call, reply) -> {
            if ("listen".equals(call.method)) {
                handler.onListen(call.arguments, sink);
                reply.success(null);
            } else if ("cancel".equals(call.method)) {
                handler.onCancel(call.arguments);
                reply.success(null);
            } else {
                reply.notImplemented();
            }
        });
    }

    public interface StreamHandler {
        void onListen(Object arguments, EventSink events);

        void onCancel(Object arguments);
    }

    public interface EventSink {
        void success(Object event);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void endOfStream();
    }
}
