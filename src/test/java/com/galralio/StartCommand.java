/*
 * run() first swaps the engine's Dart entry point for one that prints every event on the events
 * channel. It must do so before buildActivity, because the activity's onCreate starts Dart. Then
 * each line is sent to the native channel with arguments converted by plain(), and the outcome is
 * printed through a MethodChannel.Result. The main looper runs between calls.
 */
package com.galralio;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodChannel;

/**
 * The start command (README): launches MainActivity under Robolectric and plays the Dart side for
 * the calls in the file named by -Dcalls, one a line: a method name, then its arguments as JSON.
 * Prints each reply and each event. Left out of the normal test suite.
 */
@RunWith(RobolectricTestRunner.class)
public class StartCommand {
    @Test
    public void run() throws Exception {
        FlutterEngine.dartEntrypoint = engine ->
                engine.listen("com.galralio/events", event -> System.out.println("event " + event));
        MainActivity activity = org.robolectric.Robolectric.buildActivity(MainActivity.class).setup().get();
        // The path comes from -Dcalls, falling back to calls.txt in the working directory.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls", "calls.txt")))) {
            line = line.trim();
            if (line.isEmpty()) continue;
            // Splitting into at most two parts keeps spaces inside the JSON; a line with only a
            // name sends null. Example: toast {"text":"Hi"} calls toast with the map text=Hi.
            String[] parts = line.split("\\s+", 2);
            String method = parts[0];
            Object arguments = parts.length > 1 ? plain(new JSONTokener(parts[1]).nextValue()) : null;
            activity.getFlutterEngine().invokeMethod("com.galralio/native", method, arguments, new MethodChannel.Result() {
                @Override
                public void success(Object result) {
                    System.out.println(method + " -> " + result);
                }

                @Override
                public void error(String errorCode, String errorMessage, Object errorDetails) {
                    System.out.println(method + " -> error " + errorCode + ": " + errorMessage);
                }

                @Override
                public void notImplemented() {
                    System.out.println(method + " -> not implemented");
                }
            });
            // Replies and events that the app posts arrive before the next call.
            ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        }
    }

    /** JSON objects and arrays become the maps and lists that Flutter's codec hands over. */
    private static Object plain(Object json) throws Exception {
        // Recurses so that nested objects and arrays convert too; LinkedHashMap keeps the key
        // order of the JSON text.
        if (json instanceof JSONObject object) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, plain(object.get(key)));
            }
            return map;
        }
        if (json instanceof JSONArray array) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) list.add(plain(array.get(i)));
            return list;
        }
        // JSONObject.NULL becomes Java null; strings, numbers and booleans pass through as
        // org.json parsed them.
        return json == JSONObject.NULL ? null : json;
    }
}
