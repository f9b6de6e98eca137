package com.aldevel.app.yourcloset.view.gesture;

import android.view.MotionEvent;

/**
 * Reports how far the centre of all pointers moved since the previous move event. Works with one
 * or more fingers; when a finger goes down or up the centre is taken again, so the change of
 * pointers does not show as a jump.
 */
public class PanDetector {

    public interface PanListener {
        void onPan(PanDetector detector);
    }

    private final PanListener listener;
    private final float[] delta = new float[2];
    private float lastX;
    private float lastY;

    public PanDetector(PanListener listener) {
        this.listener = listener;
    }

    public boolean onTouchEvent(MotionEvent event) {
        final int action = event.getActionMasked();
        // The pointer going up is still in the event, so it is left out of the centre.
        final int skipIndex = action == MotionEvent.ACTION_POINTER_UP ? event.getActionIndex() : -1;
        float sumX = 0;
        float sumY = 0;
        int count = 0;
        for (int i = 0; i < event.getPointerCount(); i++) {
            if (i == skipIndex) continue;
            sumX += event.getX(i);
            sumY += event.getY(i);
            count++;
        }
        if (count == 0) return false;
        final float x = sumX / count;
        final float y = sumY / count;

        switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
                lastX = x;
                lastY = y;
                break;
            case MotionEvent.ACTION_MOVE:
                delta[0] = x - lastX;
                delta[1] = y - lastY;
                lastX = x;
                lastY = y;
                listener.onPan(this);
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * [dx, dy] in pixels since the previous move event.
     */
    public float[] getDelta() {
        return delta;
    }

    /**
     * Same as getDelta.
     */
    public float[] getTranslation() {
        return delta;
    }
}
