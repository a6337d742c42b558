package androidx.renderscript;

import android.graphics.Bitmap;

/**
 * Stand-in for androidx.renderscript.Allocation (RenderScript is not served and does not run on a
 * JVM): the cells of a Type held in Java arrays. Byte elements (U8, U8_4, RGBA_8888) are kept as
 * bytes, RGBA order for four-byte cells; F32 as floats; I64 as longs.
 */
public class Allocation {
    public static final int USAGE_SCRIPT = 1;

    private final Type type;
    byte[] bytes;
    float[] floats;
    long[] longs;

    private Allocation(Type type) {
        this.type = type;
        Element e = type.getElement();
        int cells = type.getCount() * e.vectorSize;
        if (e.dataType == Element.TYPE_F32) {
            floats = new float[cells];
        } else if (e.dataType == Element.TYPE_I64) {
            longs = new long[cells];
        } else {
            bytes = new byte[cells];
        }
    }

    public static Allocation createTyped(RenderScript rs, Type t, int usage) {
        return new Allocation(t);
    }

    public static Allocation createSized(RenderScript rs, Element e, int count) {
        return new Allocation(new Type.Builder(rs, e).setX(count).create());
    }

    /** A 2D RGBA_8888 allocation holding the bitmap's pixels. */
    public static Allocation createFromBitmap(RenderScript rs, Bitmap b) {
        int w = b.getWidth();
        int h = b.getHeight();
        Allocation a = new Allocation(new Type.Builder(rs, Element.RGBA_8888(rs)).setX(w).setY(h).create());
        int[] argb = new int[w * h];
        b.getPixels(argb, 0, w, 0, 0, w, h);
        for (int i = 0; i < argb.length; i++) {
            int p = argb[i];
            a.bytes[4 * i] = (byte) (p >> 16);
            a.bytes[4 * i + 1] = (byte) (p >> 8);
            a.bytes[4 * i + 2] = (byte) p;
            a.bytes[4 * i + 3] = (byte) (p >>> 24);
        }
        return a;
    }

    public Type getType() { return type; }

    /** Padding only concerns three-component vectors, which nothing here uses. */
    public void setAutoPadding(boolean p) { }

    public void copyFrom(byte[] d) {
        System.arraycopy(d, 0, bytes, 0, d.length);
    }

    /** Writes the RGBA cells into the bitmap, which must be as large as this allocation. */
    public void copyTo(Bitmap b) {
        int w = b.getWidth();
        int h = b.getHeight();
        int[] argb = new int[w * h];
        for (int i = 0; i < argb.length; i++) {
            argb[i] = (bytes[4 * i + 3] & 0xff) << 24 | (bytes[4 * i] & 0xff) << 16
                    | (bytes[4 * i + 1] & 0xff) << 8 | (bytes[4 * i + 2] & 0xff);
        }
        b.setPixels(argb, 0, w, 0, 0, w, h);
    }

    public void copyTo(float[] d) {
        System.arraycopy(floats, 0, d, 0, d.length);
    }

    public void copyTo(long[] d) {
        System.arraycopy(longs, 0, d, 0, d.length);
    }

    public void destroy() {
        bytes = null;
        floats = null;
        longs = null;
    }
}
