// Stand-in for androidx's WindowCompat.setDecorFitsSystemWindows on API 30+.
package m;

import android.view.Window;

public final class WindowSetup {
    public static void setDecorFits(Window window, boolean decorFitsSystemWindows) {
        window.setDecorFitsSystemWindows(decorFitsSystemWindows);
    }
}
