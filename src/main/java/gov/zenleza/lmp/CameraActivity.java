/*
 * Shows a live camera preview under a movable, resizable CaptureFrame. When the capture button is
 * pressed, it crops the decoded picture to the area under the frame, turns it by the last
 * orientation band the sensor reported, and hands it back through StaticData.image with RESULT_OK.
 * An OrientationEventListener writes the shared rotation field, and the picture callback reads it
 * later. The camera is opened in onCreate and reopened in onResume after releasing the previous
 * handle; it is released on pause, stop, cancel, manual entry and after a capture, and each open
 * posts focusTask 500 ms later. The manual-entry button is shown only when StaticData.registration
 * is set, and it finishes with RESULT_OK and a "manualEntry" extra instead of an image.
 */
package gov.zenleza.lmp;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.OrientationEventListener;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.util.List;

public class CameraActivity extends Activity {

    public enum ROTATION {RIGHT, LEFT, UP, DOWN}

    public static String TAG = "LMP_CAMERA";

    OrientationEventListener orientationEventListener;
    CaptureFrame captureFrame;

    /**
     * Last orientation band seen. It stays null until a reading falls inside a band, then keeps
     * the last band while readings fall between bands.
     */
    ROTATION rotation = null;
    Camera camera;
    final Handler handler = new Handler();
    /**
     * Sets the focus of the camera open when it runs; posted after each open.
     */
    Runnable focusTask;

    /**
     * Maps the frame's on-screen rectangle into the full-size picture. The screen's vertical axis
     * runs along the picture's width, and its horizontal axis runs along the picture's height,
     * reversed.
     */
    Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) captureFrame.getLayoutParams();
            Display display = getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);

            float fullSizePictureFactor;
            // The factor scales screen pixels to picture pixels along the picture's long side: a
            // 4000x3000 picture on a 1080x1920 screen gives 4000 / 1920 ≈ 2.083, while a
            // portrait-shaped picture scales its height against the screen width.
            if (bitmap.getWidth() > bitmap.getHeight()) {
                fullSizePictureFactor = (float) bitmap.getWidth() / size.y;
            } else {
                fullSizePictureFactor = (float) bitmap.getHeight() / size.x;
            }

            int previewHeightInFullPhoto = (int) (size.x * fullSizePictureFactor);
            // The screen's width spans only previewHeightInFullPhoto rows of the picture (2250 of
            // 3000 in the example), so the code treats the preview as the middle band and skips
            // (3000 - 2250) / 2 = 375 rows on each side.
            int hOffset = (bitmap.getHeight() - previewHeightInFullPhoto) / 2;

            int captureWidth = (int) (layoutParams.width * fullSizePictureFactor);
            int captureHeight = (int) (layoutParams.height * fullSizePictureFactor);
            int captureYOffset = (int) (layoutParams.topMargin * fullSizePictureFactor);
            // In the example, a 600x600 frame at leftMargin 240 and topMargin 660 gives a
            // 1250x1250 capture with captureYOffset 1375 and captureXOffset 375 + 500 = 875.
            int captureXOffset = hOffset + (int) (layoutParams.leftMargin * fullSizePictureFactor);

            // If no orientation band has been seen yet (rotation null), none of the branches runs
            // and the whole uncropped picture is returned.
            Bitmap cropped = bitmap;
            if (rotation == ROTATION.DOWN) {
                // Screen y becomes the picture's x, and screen x is measured up from the picture's
                // bottom. The example crop therefore starts at (1375, 3000 - 2125 = 875) and is
                // captureHeight wide and captureWidth tall; the -1,-1 scale then turns it 180
                // degrees.
                cropped = Bitmap.createBitmap(bitmap, captureYOffset, bitmap.getHeight() - (captureXOffset + captureWidth), captureHeight, captureWidth);
                Matrix matrix = new Matrix();
                matrix.preScale(-1f, -1f);
                cropped = Bitmap.createBitmap(cropped, 0, 0, cropped.getWidth(), cropped.getHeight(), matrix, true);
            } else if (rotation == ROTATION.UP) {
                // UP keeps the crop as it lies in the picture, without turning it.
                cropped = Bitmap.createBitmap(bitmap, captureYOffset, bitmap.getHeight() - (captureXOffset + captureWidth), captureHeight, captureWidth);
            } else if (rotation == ROTATION.RIGHT) {
                cropped = Bitmap.createBitmap(bitmap, captureYOffset, bitmap.getHeight() - (captureXOffset + captureWidth), captureHeight, captureWidth);
                Matrix matrix = new Matrix();
                // RIGHT turns the crop 90 degrees clockwise; LEFT below turns it 90 degrees
                // counter-clockwise.
                matrix.preRotate(90);
                cropped = Bitmap.createBitmap(cropped, 0, 0, cropped.getWidth(), cropped.getHeight(), matrix, true);
            } else if (rotation == ROTATION.LEFT) {
                cropped = Bitmap.createBitmap(bitmap, captureYOffset, bitmap.getHeight() - (captureXOffset + captureWidth), captureHeight, captureWidth);
                Matrix matrix = new Matrix();
                matrix.preRotate(-90);
                cropped = Bitmap.createBitmap(cropped, 0, 0, cropped.getWidth(), cropped.getHeight(), matrix, true);
            }

            Log.d(TAG, "sending back cropped image!");
            Intent resultImage = new Intent();
            // The bitmap travels through the static field, not the Intent, so the caller must read
            // StaticData.image after RESULT_OK; the Intent carries no extras.
            StaticData.image = cropped;

            setResult(RESULT_OK, resultImage);
            Log.d(TAG, "sent back cropped image!");
            // Releasing nulls the field, so a focusTask still pending does nothing.
            releaseCamera();
            finish();
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);

        View manualEntry = findViewById(R.id.manualEntry);
        // INVISIBLE hides the button but keeps its space in the layout.
        if (StaticData.registration)
            manualEntry.setVisibility(View.VISIBLE);
        else
            manualEntry.setVisibility(View.INVISIBLE);

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        orientationEventListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL) {
            @Override
            public void onOrientationChanged(int orientation) {
                // Readings are degrees from 0 to 359, or -1 when unknown. Values outside the four
                // bands (for example 45, -1, or exactly 0, 10 or 350) leave rotation unchanged, so
                // 95 gives DOWN and a later 45 keeps DOWN.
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

        // Without orientation support, rotation stays null and captures come back uncropped.
        if (orientationEventListener.canDetectOrientation()) {
            orientationEventListener.enable();
        } else {
            Toast.makeText(getApplicationContext(), "Can't detect orientation change!", Toast.LENGTH_SHORT).show();
        }

        View maskLayer = findViewById(R.id.maskLayer);
        RelativeLayout.LayoutParams maskLayerParam = (RelativeLayout.LayoutParams) maskLayer.getLayoutParams();
        // COMPLEX_UNIT_PX passes the value through unchanged, so the mask layer is a quarter of
        // the screen height in pixels. CaptureFrame subtracts this height from its parent's when
        // it limits the frame's bottom edge.
        maskLayerParam.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, (size.y / 4), getResources().getDisplayMetrics());

        captureFrame = new CaptureFrame(this);
        // 200 dp converted to pixels gives the starting frame the same physical size at any
        // density; the margins below center it on the screen.
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 200, getResources().getDisplayMetrics());

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams((int) px, (int) px);
        layoutParams.leftMargin = (size.x / 2) - (layoutParams.width / 2);
        layoutParams.topMargin = (size.y / 2) - (layoutParams.height / 2);
        captureFrame.setLayoutParams(layoutParams);
        RelativeLayout mainLayout = (RelativeLayout) findViewById(R.id.mainLayout);
        mainLayout.addView(captureFrame);

        // getCameraInstance also stores the camera in the field itself.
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
            // The first focus runs half a second after the preview is set up.
            handler.postDelayed(focusTask, 500);

            camera.setDisplayOrientation(0);

            Button captureButton = (Button) findViewById(R.id.captureButton);
            captureButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // The field is read at click time, so this uses whichever camera onResume
                        // opened last. A click while the field is null throws inside the try and
                        // is only logged.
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
     * Calls after the first do nothing because the field is nulled. Every exit path calls this,
     * and onResume calls it before reopening.
     */
    public void releaseCamera() {
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    /**
     * Camera.open() opens the first back-facing camera and returns null when there is none. If
     * opening throws, the user sees a toast and null is returned.
     */
    public Camera getCameraInstance() {
        Camera c = null;
        try {
            camera = Camera.open();
            c = camera;
        } catch (Exception e) {
            Log.e(TAG, "unable to access camera!", e);
            Toast.makeText(getApplicationContext(), "Unable to access camera! (" + e.getMessage() + ")", Toast.LENGTH_SHORT).show();
        }
        return c;
    }

    public void setCameraFocus() {

        // Any running autofocus is cancelled first. The mode then falls back in order:
        // continuous-picture if supported, else EDOF, else the AUTO set here.
        camera.cancelAutoFocus();
        Camera.Parameters params = camera.getParameters();
        params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        List<String> focusModes = params.getSupportedFocusModes();
        if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        } else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_EDOF)) {
            params.setFocusMode(Camera.Parameters.FOCUS_MODE_EDOF);
        }
        camera.setParameters(params);
    }

    public void doManualEntry(View view) {
        Log.d(TAG, "switching to manual entry");
        releaseCamera();

        Intent manualEntryFlag = new Intent();
        manualEntryFlag.putExtra("manualEntry", true);

        // This RESULT_OK carries the manualEntry extra and no image, so callers must check the
        // extra before reading StaticData.image.
        setResult(RESULT_OK, manualEntryFlag);
        finish();
    }

    private void setupPreview() {
        SurfaceView surfaceView = (SurfaceView) findViewById(R.id.surfaceView);
        Preview preview = new Preview(this, surfaceView, camera);

        // A new Preview is built on every open, because each open yields a new Camera object.
        preview.surfaceCreated(surfaceView.getHolder());
    }

    @Override
    protected void onPause() {
        super.onPause();
        releaseCamera();
        // The listener stays off until onResume re-enables it, so rotation keeps its last value
        // while paused.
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
        // On the first resume the camera opened in onCreate is still held, so it is released here
        // before opening a fresh one.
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
