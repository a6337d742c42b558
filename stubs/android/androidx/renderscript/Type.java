package androidx.renderscript;
public class Type {
    public Element getElement() { return null; }
    public int getCount() { return 0; }
    public int getX() { return 0; }
    public int getY() { return 0; }
    public int getZ() { return 0; }
    public boolean hasFaces() { return false; }
    public boolean hasMipmaps() { return false; }
    public static class Builder {
        public Builder(RenderScript rs, Element e) { }
        public Builder setX(int x) { return this; }
        public Builder setY(int y) { return this; }
        public Type create() { return null; }
    }
}
