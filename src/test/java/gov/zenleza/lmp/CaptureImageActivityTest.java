/*
 * Checks that CaptureImageActivity returns the whole 940 by 700 photo. It is unturned when no
 * accelerometer exists, and otherwise turned by the angle paired with each orientation band.
 */
package gov.zenleza.lmp;

import static gov.zenleza.lmp.CameraActivityTest.assertArea;
import static gov.zenleza.lmp.CameraActivityTest.capture;
import static gov.zenleza.lmp.CameraActivityTest.started;
import static org.junit.Assert.assertEquals;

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
        assertArea(0, 0, 940, 700, 0, capture(activity));

        CameraActivityTest.addAccelerometer();
        for (int[] angleAndTurn : CameraActivityTest.ANGLES_AND_TURNS) {
            activity = started(CaptureImageActivity.class);
            // The listener is called directly to pick the band; the same started helper waits out
            // the focus delay first.
            activity.orientationEventListener.onOrientationChanged(angleAndTurn[0]);
            assertArea(0, 0, 940, 700, angleAndTurn[1], capture(activity));
        }
    }
}
