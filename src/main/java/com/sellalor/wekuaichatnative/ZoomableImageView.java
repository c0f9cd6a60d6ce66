/*
 * Image view that zooms on a pinch or a double tap by editing one shared matrix together with a
 * tracked scale value. Every touch goes to a scale detector and a tap detector, and both callbacks
 * funnel into zoomTo, which clamps the target to between 1 and 4 and applies it.
 */
package com.sellalor.wekuaichatnative;

import android.content.Context;
import android.graphics.Matrix;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/** Image preview that zooms with a pinch or a double tap, through its image matrix. */
public class ZoomableImageView extends ImageView {
    static final float MIN_SCALE = 1f;
    static final float MAX_SCALE = 4f;
    static final float DOUBLE_TAP_SCALE = 2f;

    private final Matrix matrix = new Matrix();
    private float scale = MIN_SCALE;
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector tapDetector;

    public ZoomableImageView(Context context) {
        super(context);
        // The image matrix set in zoomTo only affects drawing when the scale type is MATRIX.
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context,
                new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                    @Override public boolean onScale(ScaleGestureDetector detector) {
                        zoomTo(scale * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                        return true;
                    }
                });
        tapDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override public boolean onDoubleTap(MotionEvent event) {
                // Acts as a toggle: any zoom above 1 returns to 1, otherwise the image zooms to 2
                // around the tap.
                zoomTo(scale > MIN_SCALE ? MIN_SCALE : DOUBLE_TAP_SCALE, event.getX(), event.getY());
                return true;
            }
        });
    }

    /** Scales about the focus point, kept within MIN_SCALE and MAX_SCALE. */
    void zoomTo(float target, float focusX, float focusY) {
        float next = Math.max(MIN_SCALE, Math.min(MAX_SCALE, target));
        if (next == MIN_SCALE) {
            matrix.reset();
        } else {
            // postScale multiplies onto the current matrix, so the ratio of new to current scale
            // is used: at 2, a target of 3 scales by 1.5 about the focus.
            matrix.postScale(next / scale, next / scale, focusX, focusY);
        }
        scale = next;
        setImageMatrix(matrix);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        tapDetector.onTouchEvent(event);
        return true;
    }
}
