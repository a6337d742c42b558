package androidx.renderscript;
public class FieldPacker { }
