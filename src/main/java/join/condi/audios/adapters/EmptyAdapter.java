/*
 * RecyclerView adapter that always shows exactly one row: a grey, centred TextView holding the
 * message passed to the constructor. The holder keeps that TextView, so binding only sets the
 * text.
 */
package join.condi.audios.adapters;

import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import join.condi.audios.UI;

/**
 * One row filling the list with a centred message, such as "Список пуст".
 */
public class EmptyAdapter extends RecyclerView.Adapter<EmptyAdapter.Holder> {
    private String message;

    public EmptyAdapter(String message) {
        this.message = message;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup viewGroup, int i) {
        TextView textView = new TextView(viewGroup.getContext());
        textView.setGravity(Gravity.CENTER);
        textView.setPadding(UI.dp(16), UI.dp(16), UI.dp(16), UI.dp(16));
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        textView.setTextColor(Color.GRAY);
        // MATCH_PARENT in both directions makes the single row fill the RecyclerView, so the text
        // sits in its middle.
        textView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return new Holder(textView);
    }

    @Override
    public void onBindViewHolder(Holder holder, int i) {
        holder.text.setText(message);
    }

    @Override
    public int getItemCount() {
        // Always one row, even when message is null or empty.
        return 1;
    }

    class Holder extends RecyclerView.ViewHolder {
        TextView text;

        public Holder(View itemView) {
            super(itemView);
            text = (TextView) itemView;
        }
    }
}
