// Stand-in for the display cutout setting of API 28+: content reaches into the short edges.
package A;

import android.view.WindowManager;

public final class DisplayCutouts {
    public static void configure(WindowManager.LayoutParams attributes) {
        attributes.layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
    }
}
