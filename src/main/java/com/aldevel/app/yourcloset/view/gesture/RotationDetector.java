package com.aldevel.app.yourcloset.view.gesture;

import android.view.MotionEvent;

/**
 * Two-finger rotation. Reports the change in degrees of the line between the first two pointers
 * since the previous move event, counter-clockwise on screen positive. A finger going down or up
 * starts a new measurement, so the change of pointers does not show as a turn.
 */
public class RotationDetector {

    public interface RotationListener {
        void onRotate(RotationDetector detector);
    }

    private final RotationListener listener;
    private boolean tracking = false;
    private float lastAngle;
    private float angle;

    public RotationDetector(RotationListener listener) {
        this.listener = listener;
    }

    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                if (event.getPointerCount() < 2) break;
                final float current = lineAngle(event);
                if (tracking) {
                    float diff = lastAngle - current;
                    // Keep the change in -180..180 when the line crosses the atan2 boundary.
                    if (diff > 180) diff -= 360;
                    if (diff < -180) diff += 360;
                    angle = diff;
                    lastAngle = current;
                    listener.onRotate(this);
                } else {
                    lastAngle = current;
                    tracking = true;
                }
                break;
            default:
                // DOWN, POINTER_DOWN, POINTER_UP, UP and CANCEL: the pointers changed
                tracking = false;
                break;
        }
        return true;
    }

    private static float lineAngle(MotionEvent event) {
        final double dx = event.getX(1) - event.getX(0);
        final double dy = event.getY(1) - event.getY(0);
        return (float) Math.toDegrees(Math.atan2(dy, dx));
    }

    /**
     * Degrees turned since the previous move event.
     */
    public float getAngle() {
        return angle;
    }

    /**
     * Same as getAngle.
     */
    public float getRotation() {
        return angle;
    }
}
