// Stand-in for Flutter's EventChannel: registers the stream handler that Dart's listen reaches.
package io.flutter.plugin.common;

import io.flutter.embedding.engine.FlutterEngine;

public final class EventChannel {
    /**
     * This sink offers only success; Flutter's EventSink also has error and endOfStream.
     */
    public interface EventSink {
        void success(Object event);
    }

    public interface StreamHandler {
        void onListen(Object arguments, EventSink events);
    }

    private final FlutterEngine engine;
    private final String name;

    public EventChannel(FlutterEngine engine, String name) {
        this.engine = engine;
        this.name = name;
    }

    public void setStreamHandler(StreamHandler handler) {
        engine.streamHandlers.put(name, handler);
    }
}
