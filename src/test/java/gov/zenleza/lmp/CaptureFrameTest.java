/*
 * Robolectric tests of how the capture frame in CameraActivity answers drags. A press inside the
 * frame moves it, and a press near a corner resizes it from that corner. The frame is kept at
 * least 200 square, inside the parent's width and above the mask layer. Each event is sent at
 * screen coordinates, and the main looper is idled after it so the frame's margins reflect the
 * move.
 */
package gov.zenleza.lmp;

import static org.junit.Assert.assertEquals;

import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CaptureFrameTest {

    CaptureFrame frame;
    int parentWidth;
    /** Where the mask layer starts: the frame stays above it. */
    int bottom;

    @Before
    public void startCamera() {
        ShadowDeviceCamera.reset();
        CameraActivity activity = Robolectric.buildActivity(CameraActivity.class).setup().get();
        frame = activity.captureFrame;
        View parent = (View) frame.getParent();
        parentWidth = parent.getWidth();
        bottom = parent.getHeight() - activity.findViewById(R.id.maskLayer).getHeight();
    }

    /**
     * Drags from (x, y) in the frame by (dx, dy) in two moves, laid out after each event as the
     * screen would be.
     */
    static void drag(View frame, int x, int y, int dx, int dy) {
        // Idling first lays out any earlier change, so getLocationOnScreen gives the frame's
        // current place.
        CameraActivityTest.idle();
        int[] at = new int[2];
        frame.getLocationOnScreen(at);
        touch(frame, MotionEvent.ACTION_DOWN, at[0] + x, at[1] + y);
        touch(frame, MotionEvent.ACTION_MOVE, at[0] + x + dx / 2, at[1] + y + dy / 2);
        touch(frame, MotionEvent.ACTION_MOVE, at[0] + x + dx, at[1] + y + dy);
        touch(frame, MotionEvent.ACTION_UP, at[0] + x + dx, at[1] + y + dy);
    }

    static void touch(View view, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
        CameraActivityTest.idle();
    }

    static void assertPlace(int left, int top, int width, int height, CaptureFrame frame) {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) frame.getLayoutParams();
        assertEquals("left", left, params.leftMargin);
        assertEquals("top", top, params.topMargin);
        assertEquals("width", width, params.width);
        assertEquals("height", height, params.height);
    }

    @Test
    public void dragInsideMovesItWithinTheRightEdgeAndAboveTheMask() {
        // Starting place is left 60, top 135, 200 square; the drag moves it by (30, -20) to (90,
        // 115).
        assertPlace(60, 135, 200, 200, frame);

        drag(frame, 100, 100, 30, -20);
        assertPlace(90, 115, 200, 200, frame);

        drag(frame, 100, 100, 500, 500);
        assertPlace(parentWidth - 200, bottom - 200, 200, 200, frame);

        drag(frame, 100, 100, -500, -500);
        assertPlace(0, 0, 200, 200, frame);
    }

    @Test
    public void dragOnACornerResizesFromThatCornerWithinLimits() {
        // Each drag starts near a different corner of the current frame. Top left by (-20, -30)
        // gives left 40, top 105, size 220 by 230. Top right by (20, -10) gives top 95 and size
        // 240 by 240. Bottom left by (-10, 10) gives left 30 and size 250 by 250. Bottom right by
        // (-30, -40) gives 220 by 210.
        drag(frame, 10, 10, -20, -30);
        assertPlace(40, 105, 220, 230, frame);
        drag(frame, 210, 10, 20, -10);
        assertPlace(40, 95, 240, 240, frame);
        drag(frame, 10, 230, -10, 10);
        assertPlace(30, 95, 250, 250, frame);
        drag(frame, 240, 240, -30, -40);
        assertPlace(30, 95, 220, 210, frame);

        // A shrink stops at 200 and a grow stops at the parent's right edge and the mask's top.
        drag(frame, 210, 200, -100, -100);
        assertPlace(30, 95, 200, 200, frame);
        drag(frame, 190, 190, 500, 500);
        assertPlace(30, 95, parentWidth - 30, bottom - 95, frame);
    }
}
