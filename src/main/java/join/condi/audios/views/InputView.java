/*
 * init builds the children in code. A weighted EditText takes the spare width, followed by the
 * optional photo button and then the send button, both styled by addButton. Each button sends
 * false on a tap and true on a long press to the listener set with setOnTextSend. With no listener
 * set, presses do nothing.
 */
package join.condi.audios.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import join.condi.audios.UI;

/**
 * Chat input bar: a text field, a photo button (in dialogs) and a send button. A tap sends at
 * once; a long press asks for the message settings first.
 */
public class InputView extends LinearLayout {
    /**
     * Set before init(); only a dialog gets the photo button.
     */
    public boolean isDialog = false;
    /**
     * Exists only after init.
     */
    private EditText editText;
    private OnTextSend onTextSend;

    public InputView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Builds the bar; call it once.
     */
    public void init() {
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setBackgroundColor(Color.WHITE);
        setPadding(UI.dp(8), UI.dp(4), UI.dp(4), UI.dp(4));

        editText = new EditText(getContext());
        editText.setHint("Сообщение");
        editText.setMaxLines(4);
        // Zero width with weight 1 gives the field all the width the buttons leave.
        addView(editText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

        // isDialog is read only here, so changing it after init has no effect.
        if (isDialog) {
            addButton("Фото", new OnClickListener() {
                @Override
                public void onClick(View v) {
                    photo(false);
                }
            }, new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    photo(true);
                    // Returning true consumes the long press, so no click follows it.
                    return true;
                }
            });
        }
        addButton("Отправить", new OnClickListener() {
            @Override
            public void onClick(View v) {
                send(false);
            }
        }, new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                send(true);
                return true;
            }
        });
    }

    private void addButton(String text, OnClickListener onClick, OnLongClickListener onLongClick) {
        TextView button = new TextView(getContext());
        button.setText(text);
        button.setTextColor(Color.parseColor("#5281B9"));
        // The size is in dp, so it scales with screen density.
        button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        button.setTypeface(null, Typeface.BOLD);
        button.setPadding(UI.dp(8), UI.dp(12), UI.dp(8), UI.dp(12));
        button.setOnClickListener(onClick);
        button.setOnLongClickListener(onLongClick);
        addView(button, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    private void send(boolean showSetting) {
        String text = editText.getText().toString().trim();
        // Text that is empty after trimming, or a missing listener, sends nothing and leaves the
        // field as it is.
        if (text.length() == 0 || onTextSend == null) return;
        onTextSend.onSend(text, showSetting);
        // The field is cleared only after onSend returns, so if onSend throws, the text stays.
        editText.setText("");
    }

    /**
     * The text goes along as the photo's caption and stays in the field, as the pick may be
     * cancelled.
     */
    private void photo(boolean showSetting) {
        // Text is not required; an empty field passes "" as the caption.
        if (onTextSend != null) onTextSend.onSelectPhoto(editText.getText().toString().trim(), showSetting);
    }

    public void setOnTextSend(OnTextSend onTextSend) {
        this.onTextSend = onTextSend;
    }

    /**
     * showSetting is true only when the call comes from a long press.
     */
    public interface OnTextSend {
        void onSend(String text, boolean showSetting);

        void onSelectPhoto(String text, boolean showSetting);
    }
}
