package androidx.renderscript;

/**
 * Stand-in for androidx.renderscript.Element (RenderScript is not served and does not run on a
 * JVM): the data type and vector size of one cell of an Allocation.
 */
public class Element {
    static final int TYPE_U8 = 1;
    static final int TYPE_F32 = 2;
    static final int TYPE_I64 = 3;

    final int dataType;
    final int vectorSize;

    private Element(int dataType, int vectorSize) {
        this.dataType = dataType;
        this.vectorSize = vectorSize;
    }

    public static Element U8(RenderScript rs) { return new Element(TYPE_U8, 1); }
    public static Element U8_4(RenderScript rs) { return new Element(TYPE_U8, 4); }
    public static Element RGBA_8888(RenderScript rs) { return new Element(TYPE_U8, 4); }
    public static Element F32(RenderScript rs) { return new Element(TYPE_F32, 1); }
    public static Element I64(RenderScript rs) { return new Element(TYPE_I64, 1); }

    /** As in RenderScript: same data type and vector size (RGBA_8888 is compatible with U8_4). */
    public boolean isCompatible(Element e) {
        return e != null && dataType == e.dataType && vectorSize == e.vectorSize;
    }
}
