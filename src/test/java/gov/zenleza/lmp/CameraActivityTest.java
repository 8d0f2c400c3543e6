/*
 * Robolectric tests for CameraActivity and CaptureImageActivity, which are checked side by side
 * because they handle the camera the same way. Each test starts from cleared static state and a
 * known photo that the test camera returns when a picture is taken. The helpers start an activity,
 * press Capture, and compare the returned bitmap with an area of that photo turned by the expected
 * angle. The tests cover preview and sensor state across pause and resume, capture geometry,
 * cancel, manual entry, the choice of focus mode, and a camera that cannot be opened.
 */
package gov.zenleza.lmp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class CameraActivityTest {
    /**
     * Loops over this array run each check on both activities, and cameraOf reads the camera field
     * from either one.
     */
    static final Class[] BOTH = {CameraActivity.class, CaptureImageActivity.class};
    /** Orientation angles that fall in the UP, DOWN, RIGHT and LEFT bands, and the turn each asks for. */
    static final int[][] ANGLES_AND_TURNS = {{270, 0}, {95, 180}, {5, 90}, {180, -90}};

    @Before
    public void photo() {
        // StaticData and the test camera's fields are static and would carry over between tests.
        // reset runs before jpeg is set because reset empties it.
        StaticData.image = null;
        StaticData.registration = false;
        ShadowDeviceCamera.reset();
        ShadowDeviceCamera.jpeg = jpeg();
    }

    /** A landscape photo with a different colour in each quarter. */
    static byte[] jpeg() {
        // The photo is 940 by 700, split into 470 by 350 quarters: red top left, green top right,
        // blue bottom left, white bottom right. For example, i = 3 gives left 470 and top 350. A
        // wrong turn or mirror moves a sample into a quarter of another colour.
        Bitmap bitmap = Bitmap.createBitmap(940, 700, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        int[] colours = {Color.RED, Color.GREEN, Color.BLUE, Color.WHITE};
        for (int i = 0; i < 4; i++) {
            paint.setColor(colours[i]);
            canvas.drawRect(i % 2 * 470, i / 2 * 350, i % 2 * 470 + 470, i / 2 * 350 + 350, paint);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        return out.toByteArray();
    }

    /**
     * Without an accelerometer the activities show "Can't detect orientation change!" and do not
     * turn the photo. Tests call this before building an activity so the sensor is there when the
     * activity starts.
     */
    static void addAccelerometer() {
        SensorManager sensorManager = RuntimeEnvironment.getApplication().getSystemService(SensorManager.class);
        shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
    }

    /** Starts the activity as the host does and waits, as a user would, until its focus is set. */
    static <T extends Activity> T started(Class<T> type) {
        T activity = Robolectric.buildActivity(type).setup().get();
        // Half a second is when the activities set the focus mode (see the focus test), so this
        // runs that delayed task.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        return activity;
    }

    /** Whether the activity's orientation listener is registered for sensor events. */
    static boolean listening(Activity activity) {
        return !shadowOf(activity.getSystemService(SensorManager.class)).getListeners().isEmpty();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Checks that result is the area (x, y, width, height) of the photo, turned by turn degrees
     * clockwise.
     */
    static void assertArea(int x, int y, int width, int height, int turn, Bitmap result) {
        // Samples a 4 by 4 grid at the odd eighths of the area and maps each point to where a
        // clockwise turn puts it. For width 940 and height 700, i = j = 1 gives u = 117 and v =
        // 87. A 90 degree turn sends that to (612, 117) in a 700-wide result, and -90 sends it to
        // (87, 822).
        Bitmap photo = BitmapFactory.decodeByteArray(ShadowDeviceCamera.jpeg, 0, ShadowDeviceCamera.jpeg.length);
        boolean across = turn == 90 || turn == -90;
        assertEquals(across ? height : width, result.getWidth());
        assertEquals(across ? width : height, result.getHeight());
        for (int i = 1; i < 8; i += 2) {
            for (int j = 1; j < 8; j += 2) {
                int u = width * i / 8;
                int v = height * j / 8;
                int[] turned = turn == 0 ? new int[]{u, v}
                        : turn == 180 ? new int[]{width - 1 - u, height - 1 - v}
                        : turn == 90 ? new int[]{height - 1 - v, u}
                        : new int[]{v, width - 1 - u};
                assertEquals("at " + u + "," + v + " turned " + turn,
                        photo.getPixel(x + u, y + v), result.getPixel(turned[0], turned[1]));
            }
        }
    }

    static Camera cameraOf(Activity activity) {
        return activity instanceof CameraActivity ? ((CameraActivity) activity).camera : ((CaptureImageActivity) activity).camera;
    }

    /** Presses Capture; the activity returns RESULT_OK with its camera released, and the photo. */
    static Bitmap capture(Activity activity) {
        // The handle is read before the click so its release can still be checked once the
        // activity has let it go.
        Camera camera = cameraOf(activity);
        activity.findViewById(R.id.captureButton).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertCameraReleased(activity, camera);
        return StaticData.image;
    }

    static void assertCameraReleased(Activity activity, Camera camera) {
        assertTrue(shadowOf(camera).isReleased());
        assertFalse(shadowOf(camera).isPreviewing());
        assertTrue(activity.isFinishing());
    }

    static void assertPreviewing(Camera camera) {
        assertFalse(shadowOf(camera).isReleased());
        assertTrue(shadowOf(camera).isPreviewing());
        assertTrue(shadowOf(camera).getPreviewDisplay() != null);
    }

    /**
     * Pausing must release the camera, clear the field and unregister the listener; resuming must
     * open and preview a new camera. For CameraActivity it also checks that the mask covers the
     * bottom quarter of the display and that the frame sits in mainLayout.
     */
    @Test
    public void startsPreviewingAndReopensTheCameraAfterPause() {
        addAccelerometer();
        for (Class<? extends Activity> type : BOTH) {
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type).setup();
            Activity activity = controller.get();
            Camera first = cameraOf(activity);
            assertPreviewing(first);
            assertTrue(listening(activity));
            if (activity instanceof CameraActivity) {
                View maskLayer = activity.findViewById(R.id.maskLayer);
                Point size = new Point();
                activity.getWindowManager().getDefaultDisplay().getSize(size);
                assertEquals(size.y / 4, maskLayer.getHeight());
                assertEquals(((View) maskLayer.getParent()).getHeight(), maskLayer.getBottom());
                assertTrue(((CameraActivity) activity).captureFrame.getParent() == activity.findViewById(R.id.mainLayout));
            }

            controller.pause();
            assertTrue(shadowOf(first).isReleased());
            assertNull(cameraOf(activity));
            assertFalse(listening(activity));
            // Left before the focus was set: the focus task finds no camera.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            controller.resume();
            assertPreviewing(cameraOf(activity));
            assertTrue(listening(activity));
            controller.pause();
        }
    }

    /**
     * Runs once without an accelerometer, expecting the whole unturned photo, then once per
     * orientation band after moving the frame. With the frame dragged from (60, 135) to (100, 75)
     * and a 320 by 470 screen, the factor is 2, hOffset is (700 - 640) / 2 = 30, x is 150, y is
     * 700 - (30 + 200 + 400) = 70, and the area is 400 by 400.
     */
    @Test
    public void captureReturnsTheMovedFrameAreaTurnedToTheOrientation() {
        CameraActivity unturned = started(CameraActivity.class);
        assertEquals("Can't detect orientation change!", ShadowToast.getTextOfLatestToast());
        assertArea(0, 0, 940, 700, 0, capture(unturned));

        addAccelerometer();
        for (int[] angleAndTurn : ANGLES_AND_TURNS) {
            CameraActivity activity = started(CameraActivity.class);
            CaptureFrame frame = activity.captureFrame;
            CaptureFrameTest.drag(frame, 100, 100, 40, -60);
            // The listener is called directly because the test sensor sends no readings.
            activity.orientationEventListener.onOrientationChanged(angleAndTurn[0]);

            Bitmap image = capture(activity);

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) frame.getLayoutParams();
            Point size = new Point();
            activity.getWindowManager().getDefaultDisplay().getSize(size);
            // The photo's long side (940) against the screen's height; the rest of its short
            // side (700) beyond the screen's width is split above and below.
            float factor = 940f / size.y;
            int hOffset = (700 - (int) (size.x * factor)) / 2;
            int x = (int) (params.topMargin * factor);
            // The screen's left-to-right axis runs backwards along the photo's short side, so the
            // frame's far edge, not its left margin, sets y.
            int y = 700 - (hOffset + (int) (params.leftMargin * factor) + (int) (params.width * factor));
            assertArea(x, y, (int) (params.height * factor), (int) (params.width * factor), angleAndTurn[1], image);
        }
    }

    @Test
    public void cancelReturnsCanceledAndReleasesTheCamera() {
        for (Class<? extends Activity> type : BOTH) {
            Activity activity = Robolectric.buildActivity(type).setup().get();
            Camera camera = cameraOf(activity);

            ((ViewGroup) activity.findViewById(R.id.captureButton).getParent()).getChildAt(0).performClick();

            assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
            assertCameraReleased(activity, camera);
        }
    }

    @Test
    public void manualEntryIsOfferedOnlyDuringRegistration() {
        ActivityController<CameraActivity> controller = Robolectric.buildActivity(CameraActivity.class).setup();
        assertEquals(View.INVISIBLE, controller.get().findViewById(R.id.manualEntry).getVisibility());
        // Pausing releases the first camera; the test camera refuses a second open while a handle
        // is held, so without this the next activity would fail to start.
        controller.pause();

        StaticData.registration = true;
        CameraActivity activity = Robolectric.buildActivity(CameraActivity.class).setup().get();
        Camera camera = activity.camera;
        View manualEntry = activity.findViewById(R.id.manualEntry);
        assertEquals(View.VISIBLE, manualEntry.getVisibility());
        manualEntry.performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra("manualEntry", false));
        assertNull(StaticData.image);
        assertCameraReleased(activity, camera);
    }

    @Test
    public void focusIsSetHalfASecondAfterTheStartToTheBestSupportedMode() {
        // Each row holds two supported modes, then the mode expected to be chosen: continuous
        // picture wins over EDOF, EDOF wins over macro, and auto is set when neither is listed,
        // even though it is not in the list.
        String[][] supportedAndChosen = {
                {Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE, Camera.Parameters.FOCUS_MODE_EDOF, Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE},
                {Camera.Parameters.FOCUS_MODE_MACRO, Camera.Parameters.FOCUS_MODE_EDOF, Camera.Parameters.FOCUS_MODE_EDOF},
                {Camera.Parameters.FOCUS_MODE_MACRO, Camera.Parameters.FOCUS_MODE_FIXED, Camera.Parameters.FOCUS_MODE_AUTO}};
        for (String[] modes : supportedAndChosen) {
            for (Class<? extends Activity> type : BOTH) {
                ActivityController<? extends Activity> controller = Robolectric.buildActivity(type).setup();
                Camera camera = cameraOf(controller.get());
                Camera.Parameters params = camera.getParameters();
                // Setting FIXED first means a mode found after the delay can only have been set by
                // the activity.
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_FIXED);
                shadowOf(params).setSupportedFocusModes(modes[0], modes[1]);
                camera.setParameters(params);

                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
                assertEquals(modes[2], camera.getParameters().getFocusMode());
                controller.pause();
            }
        }
    }

    @Test
    public void aCameraHeldElsewhereIsReportedAndTheActivityCloses() {
        // This handle is never released, so every activity's open throws and its message is shown
        // in the toast.
        Camera held = Camera.open();
        addAccelerometer();
        for (Class<? extends Activity> type : BOTH) {
            Activity activity = Robolectric.buildActivity(type).setup().get();
            assertEquals("Unable to access camera! (Fail to connect to camera service)", ShadowToast.getTextOfLatestToast());
            assertTrue(activity.isFinishing());
            assertFalse(listening(activity));
        }
    }
}
