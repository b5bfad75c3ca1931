/*
 * Lets the user drag the floating overlay window by touch, while every event also reaches a
 * gesture detector for taps. The start point, the start window position and the dragged flag live
 * in Kotlin Ref boxes supplied by the creator, so they persist between events. Movement counts as
 * a drag only once it goes beyond the touch slop. After that the window follows the finger, and on
 * release it is snapped to an edge and its position saved through OverlayManager.
 */
package app.bridge;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import kotlin.jvm.internal.Ref.BooleanRef;
import kotlin.jvm.internal.Ref.FloatRef;
import kotlin.jvm.internal.Ref.IntRef;

public final class DragTouchListener implements View.OnTouchListener {
    public final GestureDetector gestureDetector;

    public final Context context;
    public final FloatRef touchStartX;
    public final FloatRef touchStartY;
    public final IntRef initialX;

    public final WindowManager.LayoutParams layoutParams;
    public final IntRef initialY;
    public final BooleanRef dragged;
    public final int touchSlop;

    public DragTouchListener(
            final GestureDetector detector,
            final Context ctx,
            final FloatRef touchX,
            final FloatRef touchY,
            final IntRef startX,
            final WindowManager.LayoutParams params,
            final IntRef startY,
            final BooleanRef wasDragged,
            final int touchSlop) {
        this.gestureDetector = detector;
        this.context = ctx;
        this.touchStartX = touchX;
        this.touchStartY = touchY;
        this.initialX = startX;
        this.layoutParams = params;
        this.initialY = startY;
        this.dragged = wasDragged;
        this.touchSlop = touchSlop;
    }

    @Override
    public boolean onTouch(final View ignored, final MotionEvent event) {
        // The detector sees each event before the drag logic, so a press without movement still
        // reaches its tap handlers.
        gestureDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN -> {
                // Re-clamps the window without saving, so the recorded start position already lies
                // inside the screen.
                OverlayManager.snapToEdge(context, false);
                touchStartX.element = event.getRawX();
                touchStartY.element = event.getRawY();
                initialX.element = layoutParams.x;
                initialY.element = layoutParams.y;
                dragged.element = false;
                return true;
            }

            case MotionEvent.ACTION_MOVE -> {
                final float dx = event.getRawX() - touchStartX.element;
                final float dy = event.getRawY() - touchStartY.element;
                if (!dragged.element) {
                    // Example with touchSlop 8: dx 5 and dy -9 starts a drag because one axis
                    // alone may exceed the slop; once set, the flag stays true until the next
                    // down.
                    if (Math.abs(dx) > touchSlop || Math.abs(dy) > touchSlop) {
                        dragged.element = true;
                    }
                }
                if (dragged.element) {
                    // Position is the start plus the total offset rather than the step since the
                    // last move, so skipped events cause no drift; e.g. start 100 with dx 37.8
                    // gives 137, since the cast truncates.
                    layoutParams.x = initialX.element + (int) dx;
                    layoutParams.y = initialY.element + (int) dy;
                    final FrameLayout v = OverlayManager.overlayView;
                    if (v == null) return true;
                    try {
                        final WindowManager wm = OverlayManager.windowManager;
                        if (wm != null) {
                            wm.updateViewLayout(v, OverlayManager.overlayParams);
                        }
                    } catch (final Exception ignored1) {
                    }
                }
                return true;
            }

            case MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                if (dragged.element) {
                    // Only a real drag stores a position; a tap leaves the saved coordinates
                    // unchanged.
                    OverlayManager.snapToEdge(context, true);
                }

                // If not dragged, let GestureDetector handle tap/double-tap
                return true;
            }

            default -> {
            }
        }
        return true;
    }
}
