package app.bridge;

import android.view.View;

public final class OverlayExitClickListener implements View.OnLongClickListener {
    @Override
    public boolean onLongClick(final View v) {
        // The overlay goes first, so Dart already sees it closed when the event arrives.
        OverlayManager.remove();
        EventEmitter.send(
                kotlin.collections.MapsKt.mapOf(
                        new kotlin.Pair<>("type", "overlay_exit")));
        // Returning true consumes the long press, so no ordinary click follows it.
        return true;
    }
}
