// Stand-in for Flutter's BinaryMessenger: it carries calls between the Dart side and the handlers
// set on each channel name. FlutterEngine is the one implementation.
package io.flutter.plugin.common;

/**
 * Flutter's version carries encoded ByteBuffers, whereas this one carries MethodCall objects.
 */
public interface BinaryMessenger {
    /** Sets (or, with null, clears) the handler for calls that the Dart side makes on a channel. */
    void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler);

    /** Delivers a call of the Kotlin side to the Dart side. */
    void send(String channel, MethodCall call);
}
