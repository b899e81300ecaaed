// Stand-in for Flutter's Android embedding (the host program, not served by any registry): the
// messenger between the platform side and Dart. Messages travel in-process as objects, no codec.
package io.flutter.plugin.common;

public interface BinaryMessenger {

    /** Platform side: the handler for messages that Dart sends on the channel; null removes it. */
    void setMessageHandler(String channel, BinaryMessageHandler handler);

    /** Platform side: a message to Dart on the channel; the reply may be null. */
    void send(String channel, MethodCall message, MethodChannel.Result reply);

    interface BinaryMessageHandler {
        void onMessage(MethodCall message, MethodChannel.Result reply);
    }
}
