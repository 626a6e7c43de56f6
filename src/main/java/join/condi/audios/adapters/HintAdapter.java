/*
 * Shows a grey header row followed by one row per entry in strings. Each row is a single-line
 * TextView built in code rather than inflated. Position 0 is the header and position n shows
 * strings[n-1], which is why the count is strings.size() plus one.
 */
package join.condi.audios.adapters;

import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;

import join.condi.audios.R;
import join.condi.audios.UI;

public class HintAdapter  extends RecyclerView.Adapter<HintAdapter.Holder> {
    public ArrayList<String> strings;

    public HintAdapter(ArrayList<String> _strings){
            strings = _strings;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup viewGroup, int i) {
        TextView textView = new TextView(viewGroup.getContext());
        textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER);
        textView.setSingleLine(true);
        textView.setPadding(UI.dp(16),0,UI.dp(16),0);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,15);
        // The rows are full width and a fixed 40dp tall.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,UI.dp(40));
        textView.setLayoutParams(layoutParams);
        return new Holder(textView);
    }

    @Override
    public void onBindViewHolder(Holder holder, int i) {
        // Row views are reused between the header and the entries, so both branches set the text
        // colour as well as the text.
        if(i == 0){
            holder.text.setText("ПОПУЛЯРНЫЕ ЗАПРОСЫ");
            holder.text.setTextColor(Color.GRAY);
        } else {
            // For i of 1 or more, i-1 is never negative, so Math.abs leaves it unchanged: position
            // 3 shows strings.get(2).
            holder.text.setText(strings.get(Math.abs(i-1)));
            holder.text.setTextColor(ContextCompat.getColor(holder.text.getContext(),R.color.colorPrimary));
        }
    }

    @Override
    public int getItemCount() {
        return strings.size()+1;
    }

    class Holder extends RecyclerView.ViewHolder {
        TextView text;
        public Holder(View itemView) {
            super(itemView);
            text = (TextView) itemView;

        }
    }
}
