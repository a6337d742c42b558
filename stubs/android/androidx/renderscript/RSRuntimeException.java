package androidx.renderscript;
public class RSRuntimeException extends RuntimeException { public RSRuntimeException(String s) { super(s); } }
