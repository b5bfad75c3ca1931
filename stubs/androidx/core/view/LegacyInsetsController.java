// Stand-in for androidx's WindowInsetsControllerCompat before API 30: hides the system bars
// through the decor view's system UI flags, and lets a swipe show them for a while.
package androidx.core.view;

import android.view.View;
import android.view.Window;

import a.PlatformCompat;

public final class LegacyInsetsController extends PlatformCompat {
    private final View decorView;

    /**
     * Unlike androidx, which keeps the keyboard controller, this stub drops it.
     */
    public LegacyInsetsController(Window window, SoftwareKeyboardControllerCompat keyboardController) {
        this.decorView = window.getDecorView();
    }

    @Override
    public void hideBars() {
        decorView.setSystemUiVisibility(decorView.getSystemUiVisibility()
                | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }

    @Override
    public void applyBarsBehavior() {
        decorView.setSystemUiVisibility(
                decorView.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }
}
