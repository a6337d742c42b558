package androidx.renderscript;
import android.content.Context;
public class RenderScript { public static RenderScript create(Context c) { return new RenderScript(); } }
