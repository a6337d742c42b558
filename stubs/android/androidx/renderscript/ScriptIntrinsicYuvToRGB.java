package androidx.renderscript;

/**
 * Stand-in for androidx.renderscript.ScriptIntrinsicYuvToRGB (RenderScript is not served and does
 * not run on a JVM): converts an NV21 frame (a flat U8 allocation: the Y plane, then V/U pairs at
 * half resolution) into the RGBA cells of a 2D output allocation, with the BT.601 video-range
 * conversion that the intrinsic uses.
 */
public class ScriptIntrinsicYuvToRGB extends Script {
    private Allocation input;

    public static ScriptIntrinsicYuvToRGB create(RenderScript rs, Element e) {
        return new ScriptIntrinsicYuvToRGB();
    }

    public void setInput(Allocation a) {
        input = a;
    }

    public void forEach(Allocation out) {
        int w = out.getType().getX();
        int h = out.getType().getY();
        byte[] yuv = input.bytes;
        byte[] rgba = out.bytes;
        int uvStart = w * h;
        int uvStride = (w + 1) & ~1;
        for (int j = 0; j < h; j++) {
            for (int i = 0; i < w; i++) {
                int c = (yuv[j * w + i] & 0xff) - 16;
                int uv = uvStart + (j >> 1) * uvStride + (i & ~1);
                int e = (yuv[uv] & 0xff) - 128;
                int d = (yuv[uv + 1] & 0xff) - 128;
                int o = 4 * (j * w + i);
                rgba[o] = clamp((298 * c + 409 * e + 128) >> 8);
                rgba[o + 1] = clamp((298 * c - 100 * d - 208 * e + 128) >> 8);
                rgba[o + 2] = clamp((298 * c + 516 * d + 128) >> 8);
                rgba[o + 3] = (byte) 255;
            }
        }
    }

    private static byte clamp(int v) {
        return (byte) (v < 0 ? 0 : (v > 255 ? 255 : v));
    }
}
