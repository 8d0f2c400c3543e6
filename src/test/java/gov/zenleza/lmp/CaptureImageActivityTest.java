package gov.zenleza.lmp;

import static gov.zenleza.lmp.CameraActivityTest.assertArea;
import static gov.zenleza.lmp.CameraActivityTest.assertCameraReleased;
import static gov.zenleza.lmp.CameraActivityTest.started;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Camera;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CaptureImageActivityTest {

    @Before
    public void photo() {
        StaticData.image = null;
        ShadowDeviceCamera.reset();
        ShadowDeviceCamera.jpeg = CameraActivityTest.jpeg();
    }

    @Test
    public void captureReturnsTheWholePhotoTurnedToTheOrientation() {
        CaptureImageActivity activity = started(CaptureImageActivity.class);
        assertEquals("Can't detect orientation change!", ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.captureButton).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertArea(0, 0, 940, 700, 0, StaticData.image);

        CameraActivityTest.addAccelerometer();
        for (int[] angleAndTurn : CameraActivityTest.ANGLES_AND_TURNS) {
            activity = started(CaptureImageActivity.class);
            activity.orientationEventListener.onOrientationChanged(angleAndTurn[0]);
            Camera camera = activity.camera;

            activity.findViewById(R.id.captureButton).performClick();

            assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
            assertCameraReleased(activity, camera);
            assertArea(0, 0, 940, 700, angleAndTurn[1], StaticData.image);
        }
    }
}
