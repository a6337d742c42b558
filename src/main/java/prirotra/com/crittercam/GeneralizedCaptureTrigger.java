package prirotra.com.crittercam;

import android.content.Context;
import android.graphics.Bitmap;

/** skeleton */
public class GeneralizedCaptureTrigger {
    public GeneralizedCaptureTrigger(Context ctx) { }
    public static boolean testCaptureTrigger(Bitmap a, Bitmap b) { return false; }
    public static float getMotionResult() { return 0; }
    public static boolean isTriggered() { return false; }
    public static int getCurrentTriggerType() { return 0; }
    public static void setCurrentTriggerType(int t) { }
    public static void setGeneralSensitivity(int s) { }
    public void onPause() { }
    public void onResume() { }
}
