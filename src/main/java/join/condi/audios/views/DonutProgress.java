/*
 * setProgress stores a clamped percentage and invalidates the view. onDraw then fits a square ring
 * into the padded area and strokes the full circle first, then the progress arc over it.
 */
package join.condi.audios.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Ring showing a percentage: a pale full circle with the done part drawn over it from the top,
 * clockwise.
 */
public class DonutProgress extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private int progress = 0;

    public DonutProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
    }

    /**
     * progress is 0..100; values outside are clamped.
     */
    public void setProgress(int progress) {
        this.progress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth() - getPaddingLeft() - getPaddingRight();
        int h = getHeight() - getPaddingTop() - getPaddingBottom();
        float size = Math.min(w, h);
        // The stroke is a tenth of the ring's outer size.
        float stroke = size / 10;
        // A stroke is centred on the oval's edge, so the oval is inset by half a stroke on each
        // side. For example, a 100 px square with stroke 10 gives an oval 90 px wide starting 5 px
        // in, with its outer edge touching the bounds.
        float left = getPaddingLeft() + (w - size + stroke) / 2;
        float top = getPaddingTop() + (h - size + stroke) / 2;
        rect.set(left, top, left + size - stroke, top + size - stroke);

        paint.setStrokeWidth(stroke);
        paint.setColor(Color.parseColor("#DCE5EF"));
        canvas.drawOval(rect, paint);
        paint.setColor(Color.parseColor("#5281B9"));
        // -90 degrees starts the arc at the top. The sweep grows with progress; for example, 25
        // gives 90 degrees.
        canvas.drawArc(rect, -90, 360f * progress / 100, false, paint);
    }
}
