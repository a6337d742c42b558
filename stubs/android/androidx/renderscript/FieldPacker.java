package androidx.renderscript;

/** Stand-in for androidx.renderscript.FieldPacker (RenderScript is not served): named by the script bindings only. */
public class FieldPacker { }
