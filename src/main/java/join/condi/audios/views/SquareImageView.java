/*
 * onMeasure lets SimpleDraweeView measure first, then replaces the height with the measured width.
 * The height spec is ignored, even when it is exact.
 */
package join.condi.audios.views;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;

import com.facebook.drawee.view.SimpleDraweeView;

/**
 * Fresco image as tall as it is wide, for the share grid.
 */
public class SquareImageView extends SimpleDraweeView {
    public SquareImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The grid tints the background with a multiply filter, so it needs one even when the
        // layout gives none; white takes the tint colour as is.
        if (getBackground() == null) setBackgroundColor(Color.WHITE);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(getMeasuredWidth(), getMeasuredWidth());
    }
}
