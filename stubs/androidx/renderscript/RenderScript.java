// Stand-in for support RenderScript (androidx.renderscript is not a Maven artifact): a context
// object only; the blur is done in plain Java by ScriptIntrinsicBlur.
package androidx.renderscript;

import android.content.Context;

public class RenderScript {

    public static RenderScript create(Context context) {
        return new RenderScript();
    }
}
