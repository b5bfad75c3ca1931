// Stand-in for Flutter's MethodChannel: registers a handler for calls from Dart on the engine.
package io.flutter.plugin.common;

import io.flutter.embedding.engine.FlutterEngine;

/**
 * Unlike Flutter's MethodChannel, this one has no invokeMethod, so Java code cannot call into
 * Dart.
 */
public final class MethodChannel {
    /** The reply to one call from Dart. */
    public interface Result {
        void success(Object result);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void notImplemented();
    }

    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    private final FlutterEngine engine;
    private final String name;

    public MethodChannel(FlutterEngine engine, String name) {
        this.engine = engine;
        this.name = name;
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        engine.methodHandlers.put(name, handler);
    }
}
