/*
 * Counts the satellites in each GNSS status update and sends both numbers to Dart as a
 * "satellites" event.
 */
package app.bridge;

import android.location.GnssStatus;

import kotlin.Pair;
import kotlin.collections.MapsKt;

/** Sends how many satellites are in view and how many the fix uses. */
public final class GnssStatusCallback extends GnssStatus.Callback {
    @Override
    public void onSatelliteStatusChanged(final GnssStatus status) {
        final int inView = status.getSatelliteCount();
        int used = 0;
        // Indices run from 0 to inView - 1. With three satellites where only the third is not used
        // in the fix, inView is 3 and used is 2.
        for (int i = 0; i < inView; i++) {
            if (status.usedInFix(i)) used++;
        }
        EventEmitter.send(MapsKt.mapOf(
                new Pair<>("type", "satellites"),
                new Pair<>("inView", inView),
                new Pair<>("used", used)));
    }
}
