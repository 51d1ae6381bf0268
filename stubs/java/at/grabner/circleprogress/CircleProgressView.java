/*
 * Stand-in for the CircleProgressView widget library (at.grabner.circleprogress), which is not
 * served: a View with the members DashboardFragment calls (setBarWidth, setRimWidth, setValue),
 * inflated from a layout. It draws a grey rim circle and, over it, an arc for value out of 100,
 * clockwise from the top.
 */
package at.grabner.circleprogress;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class CircleProgressView extends View {
    private static final float MAX_VALUE = 100f;
    private static final int DEFAULT_WIDTH_PX = 40;
    private static final int RIM_COLOR = Color.LTGRAY;
    private static final int BAR_COLOR = 0xFF2E7D32;

    private final Paint rimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF circleBounds = new RectF();

    private int barWidth = DEFAULT_WIDTH_PX;
    private int rimWidth = DEFAULT_WIDTH_PX;
    private float value = 0f;

    public CircleProgressView(Context context) {
        this(context, null);
    }

    public CircleProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        rimPaint.setStyle(Paint.Style.STROKE);
        rimPaint.setColor(RIM_COLOR);
        barPaint.setStyle(Paint.Style.STROKE);
        barPaint.setStrokeCap(Paint.Cap.BUTT);
        barPaint.setColor(BAR_COLOR);
    }

    /**
     * Width of the value arc, in pixels.
     */
    public void setBarWidth(int barWidth) {
        this.barWidth = barWidth;
        invalidate();
    }

    /**
     * Width of the grey rim, in pixels.
     */
    public void setRimWidth(int rimWidth) {
        this.rimWidth = rimWidth;
        invalidate();
    }

    /**
     * The value shown, limited to 0..100.
     */
    public void setValue(float value) {
        this.value = Math.max(0f, Math.min(MAX_VALUE, value));
        invalidate();
    }

    public float getValue() {
        return value;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        // Both strokes are centred on one circle, inset so that the wider one stays inside the view.
        float inset = Math.max(barWidth, rimWidth) / 2f;
        float radius = Math.min(width, height) / 2f - inset;
        if (radius <= 0) {
            return;
        }
        float centreX = getPaddingLeft() + width / 2f;
        float centreY = getPaddingTop() + height / 2f;
        circleBounds.set(centreX - radius, centreY - radius, centreX + radius, centreY + radius);

        rimPaint.setStrokeWidth(rimWidth);
        canvas.drawCircle(centreX, centreY, radius, rimPaint);

        float sweep = 360f * value / MAX_VALUE;
        if (sweep > 0) {
            barPaint.setStrokeWidth(barWidth);
            canvas.drawArc(circleBounds, -90f, sweep, false, barPaint);
        }
    }
}
