package androidx.renderscript;
public class Script {
    public static final class LaunchOptions { }
    public static final class FieldID { }
    protected void setVar(int index, float v) { }
    protected FieldID createFieldID(int slot, Element e) { return null; }
    protected void reduce(int slot, Allocation[] ains, Allocation aout, LaunchOptions sc) { }
}
