package app.bridge;

import android.view.View;

public final class OverlayExitClickListener implements View.OnLongClickListener {
    @Override
    public boolean onLongClick(final android.view.View v) {
        app.bridge.AnalyticsTracker.track(
                Y.p_2.P(
                        new X.Pair<>("type", "overlay_exit")));
        // Returning true consumes the long press, so no ordinary click follows it.
        return true;
    }
}
