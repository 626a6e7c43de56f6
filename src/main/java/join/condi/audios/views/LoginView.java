/*
 * The background ImageView is created on the first setBackgroundImage call and reused afterwards,
 * so later calls only swap its drawable.
 */
package join.condi.audios.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * Root of the sign-in screen: holds the sign-in buttons from the layout over a background image
 * that is cropped to fill it.
 */
public class LoginView extends FrameLayout {
    /**
     * null until setBackgroundImage is first called.
     */
    private ImageView background;

    public LoginView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setBackgroundImage(Drawable drawable) {
        if (background == null) {
            background = new ImageView(getContext());
            background.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // Index 0 keeps it under the buttons.
            addView(background, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
        background.setImageDrawable(drawable);
    }
}
