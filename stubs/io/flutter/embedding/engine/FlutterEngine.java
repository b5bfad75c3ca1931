// Stand-in for Flutter's FlutterEngine: it holds the handlers that the app's channels register,
// and lets the Dart side (a test, the start command) invoke a method with a reply and listen to
// events.
package io.flutter.embedding.engine;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public final class FlutterEngine {
    /** The Dart program, run once the activity has configured the engine, as Flutter runs main(). */
    public static Consumer<FlutterEngine> dartEntrypoint;

    public final Map<String, MethodChannel.MethodCallHandler> methodHandlers = new HashMap<>();
    public final Map<String, EventChannel.StreamHandler> streamHandlers = new HashMap<>();

    /**
     * The entrypoint runs synchronously on the calling thread, unlike Flutter, where Dart runs in
     * its own isolate.
     */
    public void runDartEntrypoint() {
        if (dartEntrypoint != null) dartEntrypoint.accept(this);
    }

    /** A channel with no handler answers not implemented, as Flutter does. */
    public void invokeMethod(String channel, String method, Object arguments, MethodChannel.Result reply) {
        MethodChannel.MethodCallHandler handler = methodHandlers.get(channel);
        if (handler == null) reply.notImplemented();
        else handler.onMethodCall(new MethodCall(method, arguments), reply);
    }

    public void listen(String channel, EventChannel.EventSink events) {
        streamHandlers.get(channel).onListen(null, events);
    }
}
