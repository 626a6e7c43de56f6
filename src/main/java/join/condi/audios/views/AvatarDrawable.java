/*
 * Draws a circle filled with a colour chosen by id, with centred initials on it. setInfo sets the
 * colour and the text, and the owner constructor calls it. The plain constructor leaves the first
 * colour and empty text until setInfo is called. draw sizes both the circle and the text from the
 * current bounds, so the avatar scales with whatever bounds it is given.
 */
package join.condi.audios.views;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import join.condi.audios.sdk.objects.OwnerObject;

/**
 * Placeholder avatar: up to two white initials on a coloured circle that fills the smaller side of
 * the bounds. The colour is picked from the id, so an owner always gets the same one.
 */
public class AvatarDrawable extends Drawable {
    /**
     * Opaque ARGB colours. setInfo picks one by id modulo the array length, so adding or removing
     * a colour changes the colour of existing owners.
     */
    private static final int[] COLORS = {0xffe56555, 0xfff28c48, 0xff8e85ee, 0xff76c84d, 0xff5fbed5, 0xff549cdd, 0xfff2749a};

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String text = "";

    public AvatarDrawable() {
        paint.setColor(COLORS[0]);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    /**
     * The initials come from the first and the last word of the name, e.g. "Иван Петров" gives "ИП".
     */
    public AvatarDrawable(OwnerObject owner) {
        this();
        String first = "", last = "";
        // A null or blank name leaves both initials empty, so only the circle is drawn. A one-word
        // name such as "Иван" gives the single initial "И".
        if (owner.name != null && owner.name.trim().length() != 0) {
            String[] words = owner.name.trim().split("\\s+");
            first = words[0];
            if (words.length > 1) last = words[words.length - 1];
        }
        setInfo(owner.id, first, last, false);
    }

    /**
     * flag is accepted for the callers' signature; every caller passes false and it changes nothing.
     */
    public void setInfo(int id, String first, String last, boolean flag) {
        // Java's % keeps the sign of the dividend, so a negative id gives a negative remainder.
        // For example, -9 % 7 = -2, and abs turns it into index 2. The remainder lies in -6..6, so
        // abs cannot overflow.
        paint.setColor(COLORS[Math.abs(id % COLORS.length)]);
        text = initial(first) + initial(last);
        invalidateSelf();
    }

    private static String initial(String word) {
        if (word == null || word.length() == 0) return "";
        // Takes the whole first code point, so a character outside the BMP is not cut in half.
        return word.substring(0, Character.charCount(word.codePointAt(0))).toUpperCase();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        float radius = Math.min(bounds.width(), bounds.height()) / 2f;
        canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(), radius, paint);
        textPaint.setTextSize(radius * 0.8f);
        // ascent is negative and descent positive, so the shift puts the middle of the glyphs on
        // the centre. For example, ascent -30 and descent 8 put the baseline 11 px below the
        // centre.
        canvas.drawText(text, bounds.exactCenterX(), bounds.exactCenterY() - (textPaint.descent() + textPaint.ascent()) / 2, textPaint);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        textPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        textPaint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // Translucent because everything outside the circle stays transparent.
        return PixelFormat.TRANSLUCENT;
    }
}
