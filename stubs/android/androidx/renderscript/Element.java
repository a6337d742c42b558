package androidx.renderscript;
public class Element {
    public static Element U8(RenderScript rs) { return null; }
    public static Element U8_4(RenderScript rs) { return null; }
    public static Element RGBA_8888(RenderScript rs) { return null; }
    public static Element F32(RenderScript rs) { return null; }
    public static Element I64(RenderScript rs) { return null; }
    public boolean isCompatible(Element e) { return false; }
}
