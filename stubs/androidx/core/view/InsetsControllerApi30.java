// Stand-in for androidx's WindowInsetsControllerCompat on API 30+: hides the system bars through
// the window's insets controller, and lets a swipe show them for a while.
package androidx.core.view;

import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;

import a.PlatformCompat;

public final class InsetsControllerApi30 extends PlatformCompat {
    private final Window window;

    /**
     * Unlike androidx, which keeps the keyboard controller, this stub drops it.
     */
    public InsetsControllerApi30(Window window, SoftwareKeyboardControllerCompat keyboardController) {
        this.window = window;
    }

    @Override
    public void hideBars() {
        window.getInsetsController().hide(WindowInsets.Type.systemBars());
    }

    @Override
    public void applyBarsBehavior() {
        window.getInsetsController()
                .setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    }
}
