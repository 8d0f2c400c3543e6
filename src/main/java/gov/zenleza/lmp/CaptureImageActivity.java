/*
 * Takes a full, uncropped picture and returns it through StaticData.image with RESULT_OK, turned
 * according to the last orientation band the sensor reported. The orientation listener fills the
 * shared rotation field, and the picture callback reads it once the capture completes. The camera
 * is opened in onCreate, released and reopened in onResume, and released on pause, stop, cancel
 * and capture, with focusTask posted 500 ms after each open. Cancelling finishes with
 * RESULT_CANCELED and no image.
 */
package gov.zenleza.lmp;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.OrientationEventListener;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import java.util.List;

public class CaptureImageActivity extends AppCompatActivity {

    public enum ROTATION {RIGHT, LEFT, UP, DOWN}

    public static String TAG = "LMP_IMAGE_CAPTURE";

    Camera camera;
    OrientationEventListener orientationEventListener;

    /**
     * Last orientation band seen; null until a reading lands inside a band.
     */
    ROTATION rotation = null;

    final Handler handler = new Handler();
    /**
     * Sets the focus of the camera open when it runs; posted after each open.
     */
    Runnable focusTask;

    Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            // The whole decoded picture is kept; only its orientation may change.
            Bitmap pictureTaken = BitmapFactory.decodeByteArray(data, 0, data.length);

            // DOWN flips both axes, a 180-degree turn. RIGHT turns 90 degrees clockwise and LEFT
            // 90 degrees counter-clockwise, while UP and a null rotation return the picture as
            // decoded.
            if (rotation == ROTATION.DOWN) {
                Matrix matrix = new Matrix();
                matrix.preScale(-1f, -1f);
                pictureTaken = Bitmap.createBitmap(pictureTaken, 0, 0, pictureTaken.getWidth(), pictureTaken.getHeight(), matrix, true);
            } else if (rotation == ROTATION.RIGHT) {
                Matrix matrix = new Matrix();
                matrix.preRotate(90);
                pictureTaken = Bitmap.createBitmap(pictureTaken, 0, 0, pictureTaken.getWidth(), pictureTaken.getHeight(), matrix, true);
            } else if (rotation == ROTATION.LEFT) {
                Matrix matrix = new Matrix();
                matrix.preRotate(-90);
                pictureTaken = Bitmap.createBitmap(pictureTaken, 0, 0, pictureTaken.getWidth(), pictureTaken.getHeight(), matrix, true);
            }

            Log.d(TAG, "sending back cropped image!");
            // The caller must read the bitmap from StaticData.image; the result Intent carries no
            // extras.
            StaticData.image = pictureTaken;
            // Releasing nulls the field, so a focusTask still pending does nothing.
            releaseCamera();

            Intent resultImage = new Intent();

            setResult(RESULT_OK, resultImage);
            Log.d(TAG, "sent back cropped image!");
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_capture_image);

        Log.d(TAG, "setting up camera from step 4");

        orientationEventListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL) {
            @Override
            public void onOrientationChanged(int orientation) {
                // Orientation is in degrees from 0 to 359, or -1 when unknown. For example, 270
                // gives UP and 100 gives DOWN, while 45 or -1 leaves the previous band in place.
                if ((orientation > 0 && orientation < 10) || orientation > 350) {
                    rotation = ROTATION.RIGHT;
                } else if (orientation > 80 && orientation < 110) {
                    rotation = ROTATION.DOWN;
                } else if (orientation > 170 && orientation < 190) {
                    rotation = ROTATION.LEFT;
                } else if (orientation > 260 && orientation < 280) {
                    rotation = ROTATION.UP;
                }
            }
        };

        // Without orientation support, rotation stays null and pictures come back unrotated.
        if (orientationEventListener.canDetectOrientation()) {
            orientationEventListener.enable();
        } else {
            Toast.makeText(getApplicationContext(), "Can't detect orientation change!", Toast.LENGTH_SHORT).show();
        }

        camera = getCameraInstance();
        if (camera == null) {
            Log.e(TAG, "Can't get Camera!");
            orientationEventListener.disable();
            finish();
        } else {
            setupPreview();

            focusTask = new Runnable() {
                @Override
                public void run() {
                    // The camera may have been released by a capture, a cancel or a pause.
                    if (camera != null) {
                        setCameraFocus();
                    }
                }
            };
            // The first focus attempt runs half a second after the preview is attached.
            handler.postDelayed(focusTask, 500);
            camera.setDisplayOrientation(0);

            Button captureButton = (Button) findViewById(R.id.captureButton);
            captureButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // The field is read at click time, so this uses the camera onResume
                        // reopened. A click after release throws inside the try and is only
                        // logged.
                        camera.takePicture(null, null, pictureCallback);
                    } catch (Exception e) {
                        Log.d(TAG, "exception when taking picture", e);
                        Log.d(TAG, "caused by: ", e.getCause());
                    }
                }
            });
        }
    }

    public void cancelButton(View view) {
        Log.d(TAG, "canceled camera!");
        releaseCamera();

        Intent resultImage = new Intent();

        setResult(RESULT_CANCELED, resultImage);
        finish();
    }

    /**
     * Nulling the field makes later calls do nothing and tells focusTask and onPause the camera is
     * gone.
     */
    public void releaseCamera() {
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    public Camera getCameraInstance() {
        Camera c = null;
        try {
            // Camera.open() opens the first back-facing camera; if opening throws, the user sees a
            // toast and null is returned.
            camera = Camera.open();
            c = camera;
        } catch (Exception e) {
            Log.e(TAG, "unable to access camera!", e);
            Toast.makeText(getApplicationContext(), "Unable to access camera! (" + e.getMessage() + ")", Toast.LENGTH_SHORT).show();
        }
        return c;
    }

    private void setupPreview() {
        SurfaceView surfaceView =
                (SurfaceView) findViewById(R.id.surfaceView);
        Preview preview = new Preview(this, surfaceView, camera);

        preview.surfaceCreated(surfaceView.getHolder());
    }

    public void setCameraFocus() {

        camera.cancelAutoFocus();
        Camera.Parameters params = camera.getParameters();
        // AUTO stays in effect when neither continuous-picture nor EDOF is among the supported
        // modes.
        params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        List<String> focusModes = params.getSupportedFocusModes();
        if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        } else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_EDOF)) {
            params.setFocusMode(Camera.Parameters.FOCUS_MODE_EDOF);
        }
        camera.setParameters(params);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (camera != null) {
            // Clears any preview callback before the camera is stopped and released.
            camera.setPreviewCallback(null);
            releaseCamera();
        }
        orientationEventListener.disable();
    }

    @Override
    protected void onStop() {
        super.onStop();
        releaseCamera();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Releases the camera from onCreate, or from an earlier resume, before opening a fresh
        // one, so each resume holds a single camera.
        releaseCamera();
        camera = getCameraInstance();
        if (camera != null) {
            setupPreview();
            // One pending focus task at a time: onCreate's, or an earlier resume's, is replaced.
            handler.removeCallbacks(focusTask);
            handler.postDelayed(focusTask, 500);
            camera.setDisplayOrientation(0);
            orientationEventListener.enable();
        } else {
            // Finishing without setResult leaves the caller with the default RESULT_CANCELED.
            finish();
        }
    }
}
