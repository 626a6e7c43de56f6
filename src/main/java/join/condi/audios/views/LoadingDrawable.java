/*
 * draw takes the rotation from the uptime clock rather than from a stored step, so the angle
 * depends only on when a frame is drawn. invalidateSelf at the end asks the drawable's callback
 * for the next frame.
 */
package join.condi.audios.views;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

/**
 * Spinner: an open arc, half the size of its bounds, that turns once a second. Each draw asks for
 * the next one, so it animates by itself for as long as it is shown.
 */
public class LoadingDrawable extends Drawable {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();

    public LoadingDrawable() {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setColor(Color.parseColor("#80a5cc"));
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // The radius is a quarter of the smaller side, so the spinner's diameter is half of it.
        float radius = Math.min(bounds.width(), bounds.height()) / 4f;
        paint.setStrokeWidth(radius / 4);
        rect.set(bounds.exactCenterX() - radius, bounds.exactCenterY() - radius, bounds.exactCenterX() + radius, bounds.exactCenterY() + radius);
        // The milliseconds within the current second times 0.36 give 0 to about 360 degrees; for
        // example, 250 ms gives 90.
        float angle = SystemClock.uptimeMillis() % 1000 * 0.36f;
        // A 270-degree sweep leaves a quarter of the circle open.
        canvas.drawArc(rect, angle, 270, false, paint);
        // With no callback attached, invalidateSelf does nothing, so the animation stops once the
        // drawable is no longer shown.
        invalidateSelf();
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
