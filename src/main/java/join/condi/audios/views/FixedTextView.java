/*
 * A TextView with only the context constructor, so it is built in code and cannot be inflated from
 * XML.
 */
package join.condi.audios.views;

import android.content.Context;
import android.widget.TextView;

/**
 * Text of a chat message, as built by UI.createText.
 */
public class FixedTextView extends TextView {
    public FixedTextView(Context context) {
        super(context);
    }
}
