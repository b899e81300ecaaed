// Stand-in for Flutter's Android embedding: the codec of platform-view creation arguments. The
// stand-in carries arguments as objects, so it encodes nothing.
package io.flutter.plugin.common;

public final class StandardMessageCodec {
    public static final StandardMessageCodec INSTANCE = new StandardMessageCodec();
}
