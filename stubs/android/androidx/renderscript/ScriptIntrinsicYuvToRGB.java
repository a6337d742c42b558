package androidx.renderscript;
public class ScriptIntrinsicYuvToRGB extends Script {
    public static ScriptIntrinsicYuvToRGB create(RenderScript rs, Element e) { return null; }
    public void setInput(Allocation a) { }
    public void forEach(Allocation a) { }
}
