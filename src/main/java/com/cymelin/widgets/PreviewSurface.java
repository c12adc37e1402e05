/*
 * Shows the device camera's preview on a SurfaceView and takes pictures with it. The surface
 * callbacks drive the camera's lifetime: the camera is opened lazily when the surface is created
 * and released when the surface is destroyed. takePhoto reuses the same camera instance.
 */
package com.cymelin.widgets;

import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * Camera preview of TakePhoto: shows the device camera's preview and takes the picture.
 */
public class PreviewSurface extends SurfaceView implements SurfaceHolder.Callback {
    private Camera camera;

    public PreviewSurface(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(this);
    }

    /**
     * Opens the camera on first use and caches it. After surfaceDestroyed clears the field, the
     * next call opens the camera again.
     */
    Camera camera() {
        if (camera == null)
            camera = Camera.open();
        return camera;
    }

    public void surfaceCreated(SurfaceHolder holder) {
        try {
            camera().setPreviewDisplay(holder);
            // The field was already filled by the camera() call on the previous line, so it can be
            // used directly here.
            camera.startPreview();
        } catch (IOException | RuntimeException e) {
            Log.e("CtlEdf", "Camera preview failed", e);
        }
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
        if (camera != null) {
            camera.stopPreview();
            // Releasing the camera and nulling the field lets a later surfaceCreated or takePhoto
            // reopen it through camera().
            camera.release();
            camera = null;
        }
    }

    public void takePhoto(Camera.PictureCallback callback) {
        camera().takePicture(null, null, callback);
    }
}
