package androidx.renderscript;

/** Stand-in for androidx.renderscript.RSIllegalArgumentException (RenderScript is not served). */
public class RSIllegalArgumentException extends RSRuntimeException { public RSIllegalArgumentException(String s) { super(s); } }
