package androidx.renderscript;

/** Stand-in for androidx.renderscript.RSRuntimeException (RenderScript is not served). */
public class RSRuntimeException extends RuntimeException { public RSRuntimeException(String s) { super(s); } }
