package gov.zenleza.lmp;

import android.graphics.Bitmap;

/**
 * Values shared between the camera activities and their caller.
 */
public class StaticData {
    /**
     * The photo taken, set by the activities before RESULT_OK and read by the caller.
     */
    public static Bitmap image;
    /**
     * Set by the caller during registration; CameraActivity then offers manual entry.
     */
    public static boolean registration;
}
