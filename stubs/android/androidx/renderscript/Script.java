package androidx.renderscript;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for androidx.renderscript.Script (RenderScript is not served and does not run on a
 * JVM): keeps the values the bindings set on a script's exported variables, by slot.
 */
public class Script {
    /** Launch bounds; every caller here passes none, so kernels run over the whole input. */
    public static final class LaunchOptions { }
    public static final class FieldID { }

    private final Map<Integer, Float> vars = new HashMap<>();

    protected void setVar(int index, float v) {
        synchronized (vars) {
            vars.put(index, v);
        }
    }

    float getVarFloat(int index) {
        synchronized (vars) {
            Float v = vars.get(index);
            return v == null ? 0f : v;
        }
    }

    protected FieldID createFieldID(int slot, Element e) { return new FieldID(); }

    protected void reduce(int slot, Allocation[] ains, Allocation aout, LaunchOptions sc) {
        throw new RSRuntimeException("no reduction kernel in this script");
    }
}
