// Stand-in for Flutter's engine, which can't run here. It is the messenger between the two sides:
// the Dart side calls callFromDart and receives the Kotlin side's invokeMethod calls through the
// listener that it sets.
package io.flutter.embedding.engine;

import android.os.Looper;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

public class FlutterEngine implements BinaryMessenger {
    /** The Dart side's end: it receives each call that the Kotlin side sends. */
    public interface DartListener {
        void onCall(String channel, MethodCall call);
    }

    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
    private DartListener dartListener;

    @Override
    public void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    /** As in Flutter, the Kotlin side may only send on the main thread. */
    @Override
    public void send(String channel, MethodCall call) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Methods marked with @UiThread must be executed on the main thread.");
        }
        if (dartListener != null) {
            dartListener.onCall(channel, call);
        }
    }

    public void setDartListener(DartListener listener) {
        dartListener = listener;
    }

    /**
     * A call of the Dart side. As in Flutter, a channel without a handler answers notImplemented,
     * and an exception that the handler throws answers an error.
     */
    public void callFromDart(String channel, MethodCall call, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            result.notImplemented();
            return;
        }
        try {
            handler.onMethodCall(call, result);
        } catch (RuntimeException e) {
            // Flutter's own error reply carries e.getMessage() and the stack trace as details;
            // this one carries toString() and null.
            result.error("error", e.toString(), null);
        }
    }
}
