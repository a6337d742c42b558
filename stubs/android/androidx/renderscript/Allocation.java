package androidx.renderscript;
import android.graphics.Bitmap;
public class Allocation {
    public static final int USAGE_SCRIPT = 1;
    public static Allocation createTyped(RenderScript rs, Type t, int usage) { return null; }
    public static Allocation createSized(RenderScript rs, Element e, int count) { return null; }
    public static Allocation createFromBitmap(RenderScript rs, Bitmap b) { return null; }
    public Type getType() { return null; }
    public void setAutoPadding(boolean p) { }
    public void copyFrom(byte[] d) { }
    public void copyTo(Bitmap b) { }
    public void copyTo(float[] d) { }
    public void copyTo(long[] d) { }
    public void destroy() { }
}
