/*
 * Static helpers for building views in code. dp and px convert density-independent sizes to
 * pixels, createFrame and createText build layout params and chat text views, and
 * setCursorDrawableColor recolours an EditText cursor. The sizes depend on the display density
 * read through Application.context.
 */
package join.condi.audios;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.util.TypedValue;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.lang.reflect.Field;

import join.condi.audios.views.FixedTextView;

/**
 * Static view helpers. Sizes named dp are density-independent; everything returned is in pixels.
 */
public class UI {

    /**
     * Status bar height in pixels, set by BaseActivity; 0 while unknown.
     */
    public static int statusBarHeight = 0;

    /**
     * Rounds up, so a non-zero size never becomes 0 px. For example, 1dp at density 1.5 gives 2
     * px.
     */
    public static int dp(float value) {
        return (int) Math.ceil(Application.context.getResources().getDisplayMetrics().density * value);
    }

    /**
     * Converts a thumbnail size from ComposePhotos, which works in dp, into pixels.
     */
    public static int px(int value) {
        return dp(value);
    }

    /**
     * Width and height are in dp (MATCH_PARENT and WRAP_CONTENT pass through); the margins are
     * already in pixels.
     */
    public static FrameLayout.LayoutParams createFrame(int width, int height, int gravity, int left, int top, int right, int bottom) {
        // Negative sizes are the MATCH_PARENT and WRAP_CONTENT constants, and they are kept as
        // they are.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width < 0 ? width : dp(width), height < 0 ? height : dp(height), gravity);
        params.setMargins(left, top, right, bottom);
        return params;
    }

    /**
     * Chat message text: 15sp, enlarged by textSize sp.
     */
    public static FixedTextView createText(String text, int textSize) {
        FixedTextView view = new FixedTextView(Application.context);
        view.setText(text);
        view.setTextColor(Color.BLACK);
        // textSize 0 gives 15sp, and 2 gives 17sp.
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15 + textSize);
        view.setPadding(dp(8), dp(4), dp(8), dp(4));
        return view;
    }

    /**
     * Replaces the cursor with a 2dp bar of the given colour. Older systems keep the cursor in
     * hidden Editor fields; if those are missing the cursor stays as it was.
     */
    public static void setCursorDrawableColor(EditText editText, int color) {
        try {
            GradientDrawable cursor = new GradientDrawable();
            cursor.setColor(color);
            cursor.setSize(dp(2), 0);
            // From Android Q there is a public setter, so no reflection is needed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                editText.setTextCursorDrawable(cursor);
                return;
            }
            Field field = TextView.class.getDeclaredField("mEditor");
            field.setAccessible(true);
            Object editor = field.get(editText);
            // The field name and its type differ by version. P and later hold a single Drawable,
            // while older versions hold an array of two.
            field = editor.getClass().getDeclaredField(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? "mDrawableForCursor" : "mCursorDrawable");
            field.setAccessible(true);
            field.set(editor, Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? cursor : new Drawable[]{cursor, cursor});
        } catch (Throwable ignored) {
        }
    }
}
