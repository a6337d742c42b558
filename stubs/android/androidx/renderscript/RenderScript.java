package androidx.renderscript;

import android.content.Context;

/**
 * Stand-in for androidx.renderscript.RenderScript (not served, and its native runtime does not run
 * on a JVM): the context every other stand-in class takes; the scripts compute in Java.
 */
public class RenderScript {
    public static RenderScript create(Context c) { return new RenderScript(); }
}
