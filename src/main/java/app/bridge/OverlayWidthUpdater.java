/*
 * Runnable that sets a bar's width to a percentage of its parent's current width and recolours its
 * GradientDrawable background by state.
 */
package app.bridge;

import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.FrameLayout;

public final class OverlayWidthUpdater implements Runnable {
    public final View view;

    public final boolean active;
    public final boolean hidden;
    public final double widthPercent;
    public final FrameLayout parent;

    public OverlayWidthUpdater(
            final View view,
            final boolean active,
            final boolean hidden,
            final double widthPercent,
            final FrameLayout parent) {
        this.view = view;
        this.active = active;
        this.hidden = hidden;
        this.widthPercent = widthPercent;
        this.parent = parent;
    }

    @Override
    public void run() {
        android.view.ViewGroup.LayoutParams lp = view.getLayoutParams();
        // Uses the parent's width at run time, which is 0 before layout; e.g. a 400 px parent at
        // 35.5 percent gives 142 px.
        lp.width = (int) (parent.getWidth() * widthPercent / 100);
        view.setLayoutParams(lp);
        final android.graphics.drawable.Drawable drawable = view.getBackground();
        final GradientDrawable gd =
                (drawable instanceof GradientDrawable) ? (GradientDrawable) drawable : null;
        if (gd != null) {
            // Red when active or hidden; otherwise amber at 20 percent or less and emerald above,
            // so exactly 20 is amber. Other drawable types keep their colour.
            gd.setColor(
                    (!active && !hidden)
                            ? (widthPercent <= 20 ? OverlayManager.COLOR_AMBER : OverlayManager.COLOR_EMERALD)
                            : OverlayManager.COLOR_RED);
        }
    }
}
