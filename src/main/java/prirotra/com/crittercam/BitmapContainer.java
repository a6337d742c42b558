package prirotra.com.crittercam;

import android.graphics.Bitmap;

/**
 * A captured frame with its motion score and its caption. The caption is kept as a
 * java.util.Formatter pattern whose %d is the picture-number slot (see PicTaker), so the number is
 * given only when the picture is saved.
 */
public class BitmapContainer {
    public Bitmap bitmap;
    int score;
    private String msg;

    /** A frame that was not scored: its score is -1, as PicTaker marks a frame with no comparison. */
    public BitmapContainer(Bitmap b) { this(b, -1); }

    public BitmapContainer(Bitmap b, int score) {
        bitmap = b;
        this.score = score;
    }

    public Bitmap getBitmap() { return bitmap; }
    public int getWidth() { return bitmap.getWidth(); }
    public int getHeight() { return bitmap.getHeight(); }
    public void recycle() { bitmap.recycle(); }

    /** The caption with the next picture number filled in, or null when there is no caption. */
    public String getMsg() {
        if (msg == null) {
            return null;
        }
        return String.format(msg, ++MainActivity.picCnt);
    }

    public void setMsg(String m) { msg = m; }
}
