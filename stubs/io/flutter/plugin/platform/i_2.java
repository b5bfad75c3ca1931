// Stand-in for androidx's SoftwareKeyboardControllerCompat: the window controllers take one; no
// job shows or hides the keyboard.
package io.flutter.plugin.platform;

import android.view.View;

public final class i_2 {
    public final View view;

    public i_2(View view) {
        this.view = view;
    }
}
