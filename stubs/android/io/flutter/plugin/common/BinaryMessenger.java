/*
 * Stand-in for the Flutter engine's BinaryMessenger (the engine is not served here). It routes
 * method calls in-process, between the app's MethodChannels and whoever plays the Dart side:
 * invokeFromDart calls a native handler as Dart would, and setDartHandler hears the calls that the
 * native side makes to Dart. Calls are delivered at once on the calling thread.
 */
package io.flutter.plugin.common;

import android.util.Log;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BinaryMessenger {

    private final Map<String, MethodChannel.MethodCallHandler> nativeHandlers = new ConcurrentHashMap<>();
    private final Map<String, MethodChannel.MethodCallHandler> dartHandlers = new ConcurrentHashMap<>();

    void setNativeHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            nativeHandlers.remove(channel);
        } else {
            nativeHandlers.put(channel, handler);
        }
    }

    /** Dart calls a native method; a channel with no handler answers notImplemented, as Flutter does. */
    public void invokeFromDart(String channel, String method, Object arguments, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = nativeHandlers.get(channel);
        if (handler == null) {
            result.notImplemented();
            return;
        }
        handler.onMethodCall(new MethodCall(method, arguments), result);
    }

    /** The Dart side's handler for calls the native side makes on a channel. */
    public void setDartHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            dartHandlers.remove(channel);
        } else {
            dartHandlers.put(channel, handler);
        }
    }

    void invokeDart(String channel, String method, Object arguments, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = dartHandlers.get(channel);
        if (handler == null) {
            Log.w("BinaryMessenger", "no Dart handler on " + channel + " for " + method);
            if (result != null) {
                result.notImplemented();
            }
            return;
        }
        handler.onMethodCall(new MethodCall(method, arguments), result != null ? result : new MethodChannel.Result() {
            @Override
            public void success(Object value) {
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
            }

            @Override
            public void notImplemented() {
            }
        });
    }
}
