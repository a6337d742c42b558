package prirotra.com.crittercam;

import android.graphics.Bitmap;

/** skeleton */
public class BitmapContainer {
    public Bitmap bitmap;
    public BitmapContainer(Bitmap b) { bitmap = b; }
    public BitmapContainer(Bitmap b, int score) { bitmap = b; }
    public Bitmap getBitmap() { return bitmap; }
    public int getWidth() { return bitmap.getWidth(); }
    public int getHeight() { return bitmap.getHeight(); }
    public void recycle() { bitmap.recycle(); }
    public String getMsg() { return null; }
    public void setMsg(String m) { }
}
