// Stand-in for support RenderScript's Element (not a Maven artifact): the pixels are always ARGB ints.
package androidx.renderscript;

public class Element {

    public static Element U8_4(RenderScript rs) {
        return new Element();
    }
}
