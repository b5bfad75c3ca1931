/*
 * A double tap on the overlay brings the main activity to the front and then sends an
 * "overlay_back" event through EventEmitter; the event is sent even if the launch throws.
 */
package app.bridge;

import android.content.Context;
import android.content.Intent;
import android.view.GestureDetector;
import android.view.MotionEvent;

public final class OverlayGestureListener extends GestureDetector.SimpleOnGestureListener {
    public final Context context;

    public OverlayGestureListener(final Context context) {
        this.context = context;
    }

    @Override
    public boolean onDoubleTap(final MotionEvent e) {
        final Intent i = new Intent(context, com.galralio.MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        try {
            context.startActivity(i);
        } catch (final Exception ignored) {
        }

        EventEmitter.send(
                kotlin.collections.MapsKt.mapOf(
                        new kotlin.Pair<>("type", "overlay_back")));
        return true;
    }

    @Override
    public boolean onDown(final MotionEvent e) {
        return true;
    }
}
