package androidx.renderscript;
public class RSIllegalArgumentException extends RSRuntimeException { public RSIllegalArgumentException(String s) { super(s); } }
