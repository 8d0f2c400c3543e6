/*
 * Draws the crop frame as a translucent yellow outline with filled corner squares, and lets the
 * user drag it or resize it by a corner. A touch-down uses getCorner to pick the corner under the
 * finger, or none. Each following move then either changes the size and margins on the grabbed
 * corner's sides or shifts both margins. The view's RelativeLayout params are its only geometry
 * state: every move rewrites width, height, leftMargin and topMargin, clamps them to a 200 px
 * minimum and to the parent less the mask layer's height, and reapplies them. CameraActivity reads
 * the same params to crop its picture. The view must sit directly in a RelativeLayout that holds a
 * view with id maskLayer.
 */
package gov.zenleza.lmp;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.MotionEventCompat;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

public class CaptureFrame extends View {
    public static String TAG = "LMP_CAMERA_CaptureFrame";
    public enum POSITION {TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT}
    /**
     * Side of each filled corner square in pixels; getCorner also sizes its touch zones from this
     * value.
     */
    int cornerWidth = 40;

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int width = canvas.getWidth();
        int height = canvas.getHeight();

        // Alpha 216 of 255 lets the preview show faintly through the yellow.
        Paint paint = new Paint();
        paint.setColor(Color.YELLOW);
        paint.setAlpha(216);

        paint.setStrokeWidth(4);
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawRect(0, 0, width, height, paint);

        // The same paint draws the outline first, then switches to FILL for the four corner
        // squares.
        paint.setStyle(Paint.Style.FILL);
        // Each square sits flush in one corner, cornerWidth on a side; on a 600 px wide frame, the
        // right-hand squares span x 560 to 600.
        canvas.drawRect(0, 0, cornerWidth, cornerWidth, paint);
        canvas.drawRect(width - cornerWidth, 0, width, cornerWidth, paint);
        canvas.drawRect(0, height - cornerWidth, cornerWidth, height, paint);
        canvas.drawRect(width - cornerWidth, height - cornerWidth, width, height, paint);
    }


    public CaptureFrame(Context context) {
        super(context);

        this.setOnTouchListener(new View.OnTouchListener() {
            // Corner grabbed at the last touch-down, or null for a plain drag; it persists in the
            // listener across events.
            POSITION cornerPosition = null;
            private float lastX;
            private float lastY;
            private float initialX;
            private float initialY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = MotionEventCompat.getActionMasked(event);
                int[] location = new int[2];
                v.getLocationOnScreen(location);
                // Raw screen coordinates minus the view's current screen position give x and y
                // relative to its top-left corner, which stays correct as the view moves.
                int x = (int) (event.getRawX() - location[0]);
                int y = (int) (event.getRawY() - location[1]);
                // Minimum frame side in pixels, applied to both width and height.
                int minimumSize = 200;
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) getLayoutParams();
                RelativeLayout parent = (RelativeLayout) getParent();

                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        cornerPosition = getCorner(x, y);
                        initialX = x;
                        initialY = y;
                        break;
                    case MotionEvent.ACTION_UP:
                        break;
                    case MotionEvent.ACTION_POINTER_DOWN:
                        break;
                    case MotionEvent.ACTION_POINTER_UP:
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // Looked up on every move; a parent without this view would fail at the
                        // height checks below.
                        View maskLayer = parent.findViewById(R.id.maskLayer);

                        // Delta since the last event for a right or bottom edge, where initialX/Y
                        // is reset on every move; drags and left or top edges keep the touch-down
                        // point, because the view moves under the finger.
                        float changeX = x - initialX;
                        float changeY = y - initialY;

                        if (cornerPosition != null) {
                            // A left or top edge stops at the parent's edge and at the minimum
                            // size, so the opposite edge stays where it is.
                            if (cornerPosition == POSITION.TOP_LEFT || cornerPosition == POSITION.BOTTOM_LEFT) {
                                // Example: a TOP_LEFT grab on a 300 px wide frame at leftMargin
                                // 50, dragged by -80, gives max(-50, min(-80, 100)) = -50, so
                                // width becomes 350 and leftMargin 0. Dragged by +150, it stops at
                                // +100 and leaves width 200.
                                changeX = Math.max(-layoutParams.leftMargin, Math.min(changeX, layoutParams.width - minimumSize));
                            }
                            if (cornerPosition == POSITION.TOP_LEFT || cornerPosition == POSITION.TOP_RIGHT) {
                                changeY = Math.max(-layoutParams.topMargin, Math.min(changeY, layoutParams.height - minimumSize));
                            }
                            switch (cornerPosition) {
                                case TOP_LEFT:
                                    // A left or top edge shifts its margin and changes the size by
                                    // the opposite amount, so the right or bottom edge stays put.
                                    // A right or bottom edge changes only the size.
                                    layoutParams.width = layoutParams.width - (int) changeX;
                                    layoutParams.height = layoutParams.height - (int) changeY;
                                    layoutParams.leftMargin = (int) (layoutParams.leftMargin + changeX);
                                    layoutParams.topMargin = (int) (layoutParams.topMargin + changeY);
                                    break;
                                case TOP_RIGHT:
                                    layoutParams.width = layoutParams.width + (int) changeX;
                                    layoutParams.height = layoutParams.height - (int) changeY;
                                    layoutParams.topMargin = (int) (layoutParams.topMargin + changeY);
                                    break;
                                case BOTTOM_LEFT:
                                    layoutParams.width = layoutParams.width - (int) changeX;
                                    layoutParams.height = layoutParams.height + (int) changeY;
                                    layoutParams.leftMargin = (int) (layoutParams.leftMargin + changeX);
                                    break;
                                case BOTTOM_RIGHT:
                                    layoutParams.width = layoutParams.width + (int) changeX;
                                    layoutParams.height = layoutParams.height + (int) changeY;
                                    break;
                            }

                            // A right or bottom edge is capped here by shrinking the size, so it
                            // cannot reach past the parent's width, or past the parent's height
                            // less the mask layer's.
                            if (layoutParams.width + layoutParams.leftMargin > parent.getWidth()) {
                                layoutParams.width = parent.getWidth() - layoutParams.leftMargin;
                            }

                            if (layoutParams.height + layoutParams.topMargin > parent.getHeight() - maskLayer.getHeight()) {
                                layoutParams.height = parent.getHeight() - maskLayer.getHeight() - layoutParams.topMargin;
                            }

                            if (cornerPosition == POSITION.TOP_RIGHT || cornerPosition == POSITION.BOTTOM_RIGHT) {
                                initialX = x;
                            }
                            if (cornerPosition == POSITION.BOTTOM_LEFT || cornerPosition == POSITION.BOTTOM_RIGHT) {
                                initialY = y;
                            }
                        } else {
                            // With no corner grabbed, both margins shift by the finger's offset
                            // from the touch-down point, and the size is unchanged.
                            layoutParams.leftMargin = (int) (layoutParams.leftMargin + x - initialX);
                            layoutParams.topMargin = (int) (layoutParams.topMargin + y - initialY);

                        }
                        // These clamps serve drags and resizes alike. Margins are floored at zero
                        // and sizes at minimumSize, then margins are pulled back so the far edges
                        // fit. Example: in a 1080 px wide parent, a 600 px frame dragged to
                        // leftMargin 600 is moved back to 480.
                        if (layoutParams.leftMargin <= 0) {
                            layoutParams.leftMargin = 0;
                        }

                        if (layoutParams.topMargin <= 0) {
                            layoutParams.topMargin = 0;
                        }

                        if (layoutParams.width < minimumSize) {
                            layoutParams.width = minimumSize;
                        }

                        if (layoutParams.height < minimumSize) {
                            layoutParams.height = minimumSize;
                        }

                        if (layoutParams.width + layoutParams.leftMargin > parent.getWidth()) {
                            layoutParams.leftMargin = parent.getWidth() - layoutParams.width;
                        }

                        if (layoutParams.height + layoutParams.topMargin > parent.getHeight() - maskLayer.getHeight()) {
                            layoutParams.topMargin = parent.getHeight() - layoutParams.height - maskLayer.getHeight();
                        }

                        // Reapplying the params lays the view out again with its new size and
                        // position.
                        setLayoutParams(layoutParams);
                        break;
                }
                // Returning true for every action, ACTION_DOWN included, keeps the rest of the
                // gesture's events coming to this listener.
                return true;
            }
        });
    }

    /**
     * Each corner's touch zone reaches cornerWidth + 50 = 90 px in from both adjoining edges,
     * beyond the drawn square. On a 600x600 frame, a touch at (20, 580) is left (0 to 90) and
     * bottom (510 up to, but not including, 600), giving BOTTOM_LEFT. A touch at (300, 300) gives
     * null and starts a drag.
     */
    public POSITION getCorner(int x, int y) {

        int cornerRegion = 50;
        int leftRegionStart = 0;
        int leftRegionEnd = leftRegionStart + cornerWidth + cornerRegion;

        int topRegionStart = 0;
        int topRegionEnd = topRegionStart + cornerWidth + cornerRegion;

        int rightRegionEnd = getWidth();
        int rightRegionStart = rightRegionEnd - cornerWidth - cornerRegion;

        int bottomRegionEnd = getHeight();
        int bottomRegionStart = bottomRegionEnd - cornerWidth - cornerRegion;

        boolean left = x >= leftRegionStart && x <= leftRegionEnd;
        boolean top = y >= topRegionStart && y <= topRegionEnd;
        boolean right = x >= rightRegionStart && x < rightRegionEnd;
        boolean bottom = y >= bottomRegionStart && y < bottomRegionEnd;

        // If zones overlap on a frame under 180 px, TOP_LEFT wins, then TOP_RIGHT, then
        // BOTTOM_LEFT.
        if (left && top) {
            return POSITION.TOP_LEFT;
        } else if (top && right) {
            return POSITION.TOP_RIGHT;
        } else if (left && bottom) {
            return POSITION.BOTTOM_LEFT;
        } else if (right && bottom) {
            return POSITION.BOTTOM_RIGHT;
        } else {
            return null;
        }
    }
}
