/*
 * Holds the floating overlay window as shared static state: the window manager, root view, layout
 * parameters and the text and bar views inside it, plus a background drawable and an alarm
 * animator. addStatColumn and createTextView build uniformly styled labels, and buildStyledText
 * composes value-and-unit strings. snapToEdge keeps the window on screen, pulls it to nearby edges
 * and can persist its position. remove tears the window down and clears every view reference.
 */
package app.bridge;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class OverlayManager {
    public static WindowManager windowManager;
    public static FrameLayout overlayView;
    public static WindowManager.LayoutParams overlayParams;

    public static GradientDrawable background;
    public static ValueAnimator animator;
    public static boolean alarmOn;

    public static View statusDot;
    public static TextView value1Text;

    public static TextView label1Text;
    public static TextView value2Text;
    public static TextView label2Text;
    public static TextView fuelText;
    public static TextView titleText;
    public static View fuelBar;
    public static FrameLayout fuelTrack;

    public static final int
            COLOR_TEXT_PRIMARY = Color.rgb(242, 242, 244),
            COLOR_TEXT_SECONDARY = Color.rgb(154, 154, 164),
            COLOR_ACCENT_BLUE = Color.rgb(125, 211, 252),
            COLOR_GREEN = Color.rgb(74, 222, 128),
            COLOR_RED = Color.rgb(248, 113, 113),
            COLOR_GREY = Color.rgb(138, 138, 148),
            COLOR_EMERALD = Color.rgb(52, 211, 153),
            COLOR_AMBER = Color.rgb(255, 194, 51);

    public static void remove() {
        final FrameLayout view = overlayView;
        if (view == null) return;
        if (animator != null) animator.cancel();
        animator = null;
        alarmOn = false;
        try {
            WindowManager wm = windowManager;
            // Removal errors are ignored, so the references below are always cleared and a second
            // call returns early at the null check.
            if (wm != null) wm.removeView(view);
        } catch (final Exception ignored) {
        }
        overlayView = null;
        background = null;
        statusDot = null;
        value1Text = null;
        label1Text = null;
        value2Text = null;
        label2Text = null;
        fuelText = null;
        titleText = null;
        fuelTrack = null;
        fuelBar = null;
    }

    public static int dpToPx(final Context ctx, final int dp) {
        // Truncates toward zero; e.g. 24 dp at density 2.75 gives 66 px.
        return (int) (dp * ctx.getResources().getDisplayMetrics().density);
    }

    public static void snapToEdge(final Context ctx, final boolean save) {
        final View view = overlayView;
        if (view == null) return;
        final WindowManager.LayoutParams lp = overlayParams;
        if (lp == null) return;
        final android.util.DisplayMetrics dm = ctx.getResources().getDisplayMetrics();

        // Largest x that keeps the whole view on screen, floored at 0 when the view is wider than
        // the display.
        int maxX = dm.widthPixels - view.getWidth();
        if (maxX < 0) maxX = 0;
        int maxY = dm.heightPixels - view.getHeight();
        if (maxY < 0) maxY = 0;
        final int snapThreshold = dpToPx(ctx, 24);
        // Clamping runs before snapping, so a window dragged to x -20 first becomes 0.
        lp.x = kotlin.ranges.RangesKt.coerceIn(lp.x, 0, maxX);
        lp.y = kotlin.ranges.RangesKt.coerceIn(lp.y, 0, maxY);

        // Within the threshold of an edge the window jumps to it; e.g. width 1080 and a view of
        // 300 give maxX 780, and with a 66 px threshold x 740 snaps to 780.
        if (lp.x < snapThreshold) lp.x = 0;
        if ((maxX - lp.x) < snapThreshold) lp.x = maxX;
        if (lp.y < snapThreshold) lp.y = 0;
        if ((maxY - lp.y) < snapThreshold) lp.y = maxY;
        if (overlayView != null) {
            try {
                WindowManager wm = windowManager;
                if (wm != null) wm.updateViewLayout(overlayView, overlayParams);
            } catch (final Exception ignored) {
            }
        }
        // Stored under keys x and y in the private "overlay" preferences; apply writes in the
        // background.
        if (save) {
            ctx.getSharedPreferences("overlay", Context.MODE_PRIVATE)
                    .edit()
                    .putInt("x", lp.x)
                    .putInt("y", lp.y)
                    .apply();
        }
    }

    // Adds a column with a small label above a bold value and returns both text views
    public static final kotlin.Pair<TextView, TextView> addStatColumn(
            final Context ctx, final LinearLayout parent) {
        LinearLayout col = new LinearLayout(ctx);
        col.setOrientation(LinearLayout.VERTICAL);
        TextView label = createTextView(ctx, 11f, COLOR_TEXT_SECONDARY, false);
        TextView value = createTextView(ctx, 26f, COLOR_TEXT_PRIMARY, true);
        col.addView(label);
        LinearLayout.LayoutParams vlp =
                new LinearLayout.LayoutParams(
                        FrameLayout.LayoutParams.WRAP_CONTENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT);
        vlp.topMargin = dpToPx(ctx, 2);
        col.addView(value, vlp);
        parent.addView(
                col, new LinearLayout.LayoutParams(0, FrameLayout.LayoutParams.WRAP_CONTENT, 1f));
        return new kotlin.Pair<>(label, value);
    }

    public static TextView createTextView(
            final Context context,
            final float sizeSp,
            final int color,
            final boolean bold) {
        final TextView tv = new TextView(context);
        // The single-argument setTextSize takes scaled pixels, so sizes follow the user's font
        // scale.
        tv.setTextSize(sizeSp);
        tv.setTextColor(color);
        if (bold) tv.setTypeface(Typeface.DEFAULT_BOLD);
        // Black shadow with a 4 px blur, offset 1 px downward.
        tv.setShadowLayer(4f, 0f, 1f, Color.BLACK);
        tv.setIncludeFontPadding(false);
        tv.setMaxLines(1);
        return tv;
    }

    public static SpannableStringBuilder buildStyledText(
            final int color, final String value, final String unit) {

        final SpannableStringBuilder text = new SpannableStringBuilder(value);
        text.setSpan(new ForegroundColorSpan(color), 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // unit must be non-null; an empty unit leaves only the coloured value. Example: "42" and
        // "km/h" give "42 km/h", with " km/h" at 45% size in the secondary colour.
        if (unit.length() > 0) {
            final int unitStart = text.length();
            text.append(" ").append(unit);
            text.setSpan(new RelativeSizeSpan(0.45f), unitStart, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            text.setSpan(new ForegroundColorSpan(COLOR_TEXT_SECONDARY), unitStart, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return text;
    }
}
