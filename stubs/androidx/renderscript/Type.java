// Stand-in for support RenderScript's Type (not a Maven artifact): the size of an Allocation.
package androidx.renderscript;

public class Type {

    final int width;
    final int height;

    Type(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
