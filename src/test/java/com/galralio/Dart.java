/*
 * Plays the Dart side in tests. It hooks the engine's event stream, builds MainActivity through
 * its whole start-up, and invokes native methods on the method channel. Every event is collected
 * in order for tests to inspect, and every answer lands in a Reply the test can read.
 */
package com.galralio;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;

/** Plays the Dart side in tests: starts MainActivity, listens to its events, calls its methods. */
final class Dart implements EventChannel.EventSink {
    /**
     * Keeps the last answer of any kind. answers counts every reply, so a test can check that a
     * call was answered exactly once.
     */
    static final class Reply implements MethodChannel.Result {
        Object value;
        String error;
        boolean notImplemented;
        int answers;

        @Override
        public void success(Object result) {
            value = result;
            answers++;
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            error = errorCode + ": " + errorMessage;
            answers++;
        }

        @Override
        public void notImplemented() {
            notImplemented = true;
            answers++;
        }
    }

    final List<Map<?, ?>> events = new ArrayList<>();
    final ActivityController<MainActivity> controller;
    final MainActivity activity;

    Dart() {
        // Set before the activity is built, so the engine finds the hook when it starts and this
        // object is already listening when the first lifecycle event is sent.
        FlutterEngine.dartEntrypoint = engine -> engine.listen("com.galralio/events", this);
        // setup() runs create, start, post-create, resume and the first window focus.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    @Override
    public void success(Object event) {
        // Every event is expected to be a map; any other type would throw ClassCastException here.
        events.add((Map<?, ?>) event);
    }

    Reply call(String method, Object arguments) {
        Reply reply = new Reply();
        // The Reply is returned immediately. An answer posted from a background thread fills it in
        // later.
        activity.getFlutterEngine().invokeMethod("com.galralio/native", method, arguments, reply);
        return reply;
    }

    Object value(String method, Object arguments) {
        // null when the call answered with an error, was not implemented, or has not answered yet.
        return call(method, arguments).value;
    }

    List<Object> types() {
        List<Object> types = new ArrayList<>();
        // Events keyed by "t" instead of "type" still appear; an event with neither key adds null.
        for (Map<?, ?> event : events) types.add(event.containsKey("type") ? event.get("type") : event.get("t"));
        return types;
    }
}
