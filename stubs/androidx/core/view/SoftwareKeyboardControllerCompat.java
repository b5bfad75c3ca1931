// Stand-in for androidx's SoftwareKeyboardControllerCompat: the window controllers take one; no
// job shows or hides the keyboard.
package androidx.core.view;

import android.view.View;

/**
 * Unlike androidx, this stub offers no show() or hide().
 */
public final class SoftwareKeyboardControllerCompat {
    public final View view;

    public SoftwareKeyboardControllerCompat(View view) {
        this.view = view;
    }
}
