// Stand-in for Flutter's MethodChannel: registers a handler for calls from Dart on the engine.
package io.flutter.plugin.common;

import dispatch.MethodCallHandler;
import io.flutter.embedding.engine.FlutterEngine;

public final class MethodChannel {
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
