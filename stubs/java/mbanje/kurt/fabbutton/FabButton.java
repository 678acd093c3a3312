/*
 * Stand-in for the mbanje.kurt fabbutton library (not served by any registry), written from this
 * app's callers: EventActivity, ScheduleActivity, FeedActivity, ScheduleFragment (setIcon(Drawable,
 * Drawable), setIndeterminate, showProgress, setOnClickListener, setVisibility).
 *
 * A round button inflated from XML: a filled circle with the icon in the middle and, while
 * progress is shown, a ring around it (a turning arc when indeterminate). The second icon of
 * setIcon is what the library shows once a determinate progress completes; the callers never run
 * one, so this stand-in draws only the first icon.
 */
package mbanje.kurt.fabbutton;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

public class FabButton extends View {

    private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF ringBounds = new RectF();
    private Drawable icon;
    private boolean indeterminate = false;
    private boolean progressShown = false;

    public FabButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
        circlePaint.setStyle(Paint.Style.FILL);
        circlePaint.setColor(themeColor(context, Color.rgb(0xFF, 0x40, 0x81)));
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(4 * context.getResources().getDisplayMetrics().density);
        ringPaint.setColor(Color.WHITE);
    }

    private static int themeColor(Context context, int fallback) {
        int attr = context.getResources().getIdentifier("colorAccent", "attr", context.getPackageName());
        TypedValue value = new TypedValue();
        if (attr != 0 && context.getTheme().resolveAttribute(attr, value, true)
                && value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return value.data;
        }
        return fallback;
    }

    public void setIcon(Drawable icon, Drawable endIcon) {
        this.icon = icon;
        invalidate();
    }

    public void setIndeterminate(boolean indeterminate) {
        this.indeterminate = indeterminate;
        invalidate();
    }

    public void showProgress(boolean show) {
        progressShown = show;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = (int) (56 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float stroke = ringPaint.getStrokeWidth();
        float radius = Math.min(cx, cy) - stroke;
        if (radius <= 0) {
            return;
        }
        canvas.drawCircle(cx, cy, radius, circlePaint);

        if (icon != null) {
            int half = (int) (radius / 2);
            icon.setBounds((int) cx - half, (int) cy - half, (int) cx + half, (int) cy + half);
            icon.draw(canvas);
        }

        if (progressShown) {
            float r = radius - stroke;
            ringBounds.set(cx - r, cy - r, cx + r, cy + r);
            if (indeterminate) {
                float start = (SystemClock.uptimeMillis() % 1000L) * 360f / 1000f;
                canvas.drawArc(ringBounds, start, 90f, false, ringPaint);
                postInvalidateDelayed(16);
            } else {
                canvas.drawArc(ringBounds, -90f, 360f, false, ringPaint);
            }
        }
    }
}
