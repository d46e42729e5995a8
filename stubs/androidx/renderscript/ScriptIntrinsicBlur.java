// Stand-in for support RenderScript's ScriptIntrinsicBlur (not a Maven artifact): a plain Java box
// blur (one horizontal and one vertical pass, edges clamped) with the given radius.
package androidx.renderscript;

public class ScriptIntrinsicBlur {

    private int radius;
    private Allocation input;

    public static ScriptIntrinsicBlur create(RenderScript rs, Element element) {
        return new ScriptIntrinsicBlur();
    }

    public void setRadius(float radius) {
        this.radius = Math.round(radius);
    }

    public void setInput(Allocation input) {
        this.input = input;
    }

    public void forEach(Allocation output) {
        int w = input.type.width;
        int h = input.type.height;
        int[] across = new int[w * h];
        for (int y = 0; y < h; y++)
            blurLine(input.pixels, across, y * w, 1, w);
        for (int x = 0; x < w; x++)
            blurLine(across, output.pixels, x, w, h);
    }

    /** Averages each of n pixels (from start, stride apart) with its neighbours within radius. */
    private void blurLine(int[] src, int[] dst, int start, int stride, int n) {
        int[] sum = new int[4];
        for (int i = -radius; i <= radius; i++)
            add(sum, src[start + clamp(i, n) * stride], 1);
        int count = 2 * radius + 1;
        for (int i = 0; i < n; i++) {
            dst[start + i * stride] = (sum[0] / count) << 24 | (sum[1] / count) << 16
                    | (sum[2] / count) << 8 | sum[3] / count;
            add(sum, src[start + clamp(i + radius + 1, n) * stride], 1);
            add(sum, src[start + clamp(i - radius, n) * stride], -1);
        }
    }

    private static int clamp(int i, int n) {
        return Math.max(0, Math.min(n - 1, i));
    }

    private static void add(int[] sum, int argb, int sign) {
        for (int c = 0; c < 4; c++)
            sum[c] += sign * (argb >>> (24 - 8 * c) & 0xFF);
    }
}
