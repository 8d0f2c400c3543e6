/*
 * Points a camera it is handed at a surface's holder and starts the preview once that surface is
 * created. The constructor keeps only the camera, and surfaceCreated is the one callback that
 * acts. Surface changes and destruction do nothing here, so this class neither stops the preview
 * nor releases the camera.
 */
package gov.zenleza.lmp;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * Shows the camera's preview on a SurfaceView.
 */
public class Preview implements SurfaceHolder.Callback {
    public static String TAG = "LMP_CAMERA_Preview";

    Camera camera;

    /**
     * The activities call surfaceCreated themselves with the surfaceView's holder.
     */
    public Preview(Context context, SurfaceView surfaceView, Camera camera) {
        this.camera = camera;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // setPreviewDisplay must succeed before startPreview runs; if binding the holder throws,
        // the preview is never started and the failure is only logged.
        try {
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (IOException e) {
            Log.e(TAG, "unable to start the preview", e);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }
}
