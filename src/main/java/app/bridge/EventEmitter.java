/*
 * Passes every native event to Dart through a single static sink.
 */
package app.bridge;

import java.util.Map;

import io.flutter.plugin.common.EventChannel;

/** The one event stream to Dart. MainActivity's event channel sets the sink when Dart listens. */
public final class EventEmitter {
    public static EventChannel.EventSink sink;

    /** Events sent while Dart is not listening are dropped, as a Flutter event channel drops them. */
    public static void send(final Map<String, ?> event) {
        // The sink is read once into a local, so a reset to null between the check and the call
        // cannot cause a null dereference.
        final EventChannel.EventSink s = sink;
        if (s != null) s.success(event);
    }
}
