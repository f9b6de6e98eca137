/*
 * SurfaceView that shows a live preview from the Camera it is given, by registering itself as the
 * callback of its own surface holder so the surface lifecycle drives the camera. When the surface
 * is created it attaches the holder and starts the preview. When the surface changes it stops,
 * reattaches and restarts the preview. When the surface is destroyed it releases the camera, so
 * the same Camera object cannot be reused after that.
 */
package com.aldevel.app.yourcloset.view;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

    private static final String TAG = CameraPreview.class.toString();

    private SurfaceHolder holder;
    private Camera camera;

    public CameraPreview(Context context, Camera camera) {
        super(context);
        this.camera = camera;

        holder = getHolder();
        holder.addCallback(this);
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder,
                               int format, int width, int height) {
        // Without a surface there is nothing to draw on, so the preview is not restarted.
        if (this.holder.getSurface() == null) {
            return;
        }

        // Any failure here is swallowed so the reattach and restart below still run.
        try {
            camera.stopPreview();
        } catch (Exception e) {

        }

        try {
            // The field holder is used rather than the parameter; both come from this view's
            // getHolder.
            camera.setPreviewDisplay(this.holder);
            camera.startPreview();
        } catch (Exception e) {
            Log.d(TAG, "Error starting camera preview: " + e.getMessage());
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (Exception e) {
            Log.d(TAG, "Error setting camera preview: " + e.getMessage());
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The camera is released here, so whoever created it must not release it again or keep
        // using it after the surface goes away.
        if (camera != null) {
            camera.release();
        }
    }
}
