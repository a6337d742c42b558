package androidx.renderscript;

/**
 * Stand-in for androidx.renderscript.Type (RenderScript is not served and does not run on a JVM):
 * an element and the X/Y dimensions of an Allocation.
 */
public class Type {
    private final Element element;
    private final int x;
    private final int y;

    Type(Element element, int x, int y) {
        this.element = element;
        this.x = x;
        this.y = y;
    }

    public Element getElement() { return element; }
    public int getCount() { return x * (y > 0 ? y : 1); }
    public int getX() { return x; }
    public int getY() { return y; }
    public int getZ() { return 0; }
    public boolean hasFaces() { return false; }
    public boolean hasMipmaps() { return false; }

    public static class Builder {
        private final Element element;
        private int x = 1;
        private int y = 0;

        public Builder(RenderScript rs, Element e) { element = e; }
        public Builder setX(int x) { this.x = x; return this; }
        public Builder setY(int y) { this.y = y; return this; }
        public Type create() { return new Type(element, x, y); }
    }
}
