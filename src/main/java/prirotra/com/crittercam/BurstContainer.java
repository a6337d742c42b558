package prirotra.com.crittercam;

import android.graphics.Bitmap;

/** skeleton */
public class BurstContainer {
    public static int capacity = 10;
    public static void add(Bitmap b) { }
    public static void add(BitmapContainer b) { }
    public static void reInit(int n) { }
    public static void reset() { }
    public static void writeBurst() { }
    public static BitmapContainer getGreatestMotionBitmap() { return null; }
}
