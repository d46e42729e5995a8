// Stand-in for MaterialShowcaseView of the MaterialShowcaseView library (not served by any registry):
// after the delay it dims the window except a circle around the target and shows the content text
// with a dismiss button. Shown on every show(); the callers keep their own "already shown" pref.
package uk.co.deanwild.materialshowcaseview;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public class MaterialShowcaseView extends FrameLayout {

    private final Paint dim = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path hole = new Path();
    private final LinearLayout box;
    private final TextView content;
    private final Button dismiss;
    private View target;
    private int delay;
    private IShowcaseListener listener;

    private MaterialShowcaseView(Activity activity) {
        super(activity);
        setWillNotDraw(false);
        setClickable(true);
        dim.setColor(0xDD000000);
        box = new LinearLayout(activity);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER);
        int pad = (int) (24 * getResources().getDisplayMetrics().density);
        box.setPadding(pad, pad, pad, pad);
        content = new TextView(activity);
        content.setTextColor(Color.WHITE);
        content.setGravity(Gravity.CENTER);
        dismiss = new Button(activity);
        // The overlay is removed at once, with no fade-out, unlike the library, whose view fades
        // out by default when dismissed.
        dismiss.setOnClickListener(v -> {
            ((ViewGroup) getParent()).removeView(this);
            if (listener != null)
                listener.onShowcaseDismissed(this);
        });
        box.addView(content);
        box.addView(dismiss);
    }

    private void display(Activity activity) {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        int[] at = new int[2];
        target.getLocationInWindow(at);
        float cx = at[0] + target.getWidth() / 2f;
        float cy = at[1] + target.getHeight() / 2f;
        hole.reset();
        hole.setFillType(Path.FillType.EVEN_ODD);
        hole.addRect(0, 0, decor.getWidth(), decor.getHeight(), Path.Direction.CW);
        hole.addCircle(cx, cy, Math.max(target.getWidth(), target.getHeight()), Path.Direction.CW);
        // The text goes in the half of the window away from the target.
        addView(box, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,
                cy < decor.getHeight() / 2f ? Gravity.BOTTOM : Gravity.TOP));
        // The overlay appears at once, with no fade-in, unlike the library, whose view fades in by
        // default.
        decor.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        if (listener != null)
            listener.onShowcaseDisplayed(this);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawPath(hole, dim);
    }

    public static class Builder {

        private final Activity activity;
        private final MaterialShowcaseView view;

        public Builder(Activity activity) {
            this.activity = activity;
            view = new MaterialShowcaseView(activity);
        }

        public Builder setTarget(View target) {
            view.target = target;
            return this;
        }

        public Builder setDismissText(int resId) {
            view.dismiss.setText(resId);
            return this;
        }

        public Builder setContentText(int resId) {
            view.content.setText(resId);
            return this;
        }

        public Builder setDelay(int millis) {
            view.delay = millis;
            return this;
        }

        public Builder setListener(IShowcaseListener listener) {
            view.listener = listener;
            return this;
        }

        public MaterialShowcaseView show() {
            new Handler(Looper.getMainLooper()).postDelayed(() -> view.display(activity), view.delay);
            return view;
        }
    }
}
