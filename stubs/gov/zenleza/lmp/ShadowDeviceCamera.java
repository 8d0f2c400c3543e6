package gov.zenleza.lmp;

import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

/**
 * Stand-in for the camera device under Robolectric (registered in robolectric.properties).
 * It has no picture of its own: takePicture hands the jpeg callback the bytes a run put in
 * {@link #jpeg}. As a real camera, it can't be opened while another handle is held.
 */
@Implements(Camera.class)
public class ShadowDeviceCamera extends ShadowCamera {
    public static byte[] jpeg = new byte[0];
    private static Camera held;

    @RealObject
    private Camera realCamera;

    @Implementation
    protected static Camera open() {
        if (held != null) {
            throw new RuntimeException("Fail to connect to camera service");
        }
        held = ShadowCamera.open();
        return held;
    }

    @Implementation
    @Override
    protected void release() {
        super.release();
        if (held == realCamera) {
            held = null;
        }
    }

    @Implementation
    @Override
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpegCallback) {
        if (shutter != null) {
            shutter.onShutter();
        }
        // The jpeg callback runs before takePicture returns; on Android it comes later, from the
        // camera.
        if (jpegCallback != null) {
            jpegCallback.onPictureTaken(jpeg, realCamera);
        }
    }

    /** Frees the camera and drops the picture; a run calls it before it starts. */
    public static void reset() {
        held = null;
        jpeg = new byte[0];
    }
}
