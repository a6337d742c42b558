package prirotra.com.crittercam;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Decides whether a capture fires. Trigger type 0 compares two camera frames through
 * RenderTools.compare4Motion and fires when the motion score passes the threshold set by the
 * sensitivity (sens x MOTION_SENS_MULTIPLIER, the same threshold as the still-photo path). No
 * sensor is known for other trigger types, so they never fire.
 */
public class GeneralizedCaptureTrigger {
    private static volatile float motionResult = -1.0f;
    private static volatile boolean triggered = false;
    private static volatile int currentTriggerType = 0;
    private static volatile int threshold = PicTaker.MOTION_SENSITIVITY_MED * PicTaker.MOTION_SENS_MULTIPLIER;

    public GeneralizedCaptureTrigger(Context ctx) {
    }

    /** Compares the two frames (type 0) and tells whether the capture fires; getMotionResult gives the score. */
    public static boolean testCaptureTrigger(Bitmap a, Bitmap b) {
        if (currentTriggerType != 0) {
            motionResult = -1.0f;
            triggered = false;
            return false;
        }
        motionResult = PicTaker.renderTools.compare4Motion(a, b);
        triggered = motionResult > threshold;
        return triggered;
    }

    /** The score of the last comparison, -1 when frames could not be compared. */
    public static float getMotionResult() { return motionResult; }

    public static boolean isTriggered() { return triggered; }

    public static int getCurrentTriggerType() { return currentTriggerType; }

    public static void setCurrentTriggerType(int t) { currentTriggerType = t; }

    public static void setGeneralSensitivity(int s) {
        threshold = s * PicTaker.MOTION_SENS_MULTIPLIER;
    }

    /** Type 0 reads the camera frames PicTaker hands over, so there is no sensor to stop. */
    public void onPause() { }

    /** Type 0 reads the camera frames PicTaker hands over, so there is no sensor to start. */
    public void onResume() { }
}
