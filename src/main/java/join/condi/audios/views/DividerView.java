/*
 * onDraw paints two one-pixel rectangles in a darker grey over the background colour. The view
 * does its own measuring, so its height comes from the layout params it is given.
 */
package join.condi.audios.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

/**
 * Band between feed sections: light grey, with a one-pixel line along its top and bottom edges.
 */
public class DividerView extends View {
    private final Paint paint = new Paint();

    public DividerView(Context context) {
        super(context);
        setBackgroundColor(Color.parseColor("#EDEEF0"));
        paint.setColor(Color.parseColor("#D7D8DB"));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawRect(0, 0, getWidth(), 1, paint);
        // The bottom line covers the last pixel row, from getHeight() - 1 to getHeight().
        canvas.drawRect(0, getHeight() - 1, getWidth(), getHeight(), paint);
    }
}
