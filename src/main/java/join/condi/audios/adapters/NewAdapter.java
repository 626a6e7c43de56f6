/*
 * RecyclerView adapter for the new-release cards. onCreateViewHolder builds each card in code as a
 * vertical LinearLayout with a square cover image and a title below it, and keeps both child views
 * in the holder. onBindViewHolder fills them from the NewObject at that position.
 */
package join.condi.audios.adapters;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;

import join.condi.audios.NewObject;
import join.condi.audios.UI;

/**
 * Cards of the horizontal new-releases strip: a 96dp cover over two lines of title, 104dp wide,
 * so a card fits the 136dp strip. Taps are handled by the strip's own click listener.
 */
public class NewAdapter extends RecyclerView.Adapter<NewAdapter.Holder> {
    /**
     * Shared with the caller as given. After changing it, the caller has to notify the adapter for
     * the strip to update.
     */
    public ArrayList<NewObject> items;

    public NewAdapter(ArrayList<NewObject> items) {
        this.items = items;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup viewGroup, int i) {
        LinearLayout card = new LinearLayout(viewGroup.getContext());
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(UI.dp(4), UI.dp(6), UI.dp(4), 0);
        // The 104dp width is the 96dp cover plus 4dp of padding on each side.
        card.setLayoutParams(new RecyclerView.LayoutParams(UI.dp(104), ViewGroup.LayoutParams.MATCH_PARENT));

        SimpleDraweeView cover = new SimpleDraweeView(viewGroup.getContext());
        // This placeholder colour shows until the cover image loads.
        cover.getHierarchy().setPlaceholderImage(new ColorDrawable(Color.parseColor("#eff4fa")));
        card.addView(cover, new LinearLayout.LayoutParams(UI.dp(96), UI.dp(96)));

        TextView title = new TextView(viewGroup.getContext());
        title.setTextColor(Color.BLACK);
        title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        // Long titles stop at two lines and end with an ellipsis.
        title.setMaxLines(2);
        title.setEllipsize(TextUtils.TruncateAt.END);
        title.setPadding(0, UI.dp(4), 0, 0);
        card.addView(title, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new Holder(card, cover, title);
    }

    @Override
    public void onBindViewHolder(Holder holder, int i) {
        NewObject item = items.get(i);
        // A card made by NewObject.parse always has a cover, since parse drops posts without one.
        holder.cover.setImageURI(Uri.parse(item.cover));
        holder.title.setText(item.title);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    class Holder extends RecyclerView.ViewHolder {
        SimpleDraweeView cover;
        TextView title;

        public Holder(View itemView, SimpleDraweeView cover, TextView title) {
            super(itemView);
            this.cover = cover;
            this.title = title;
        }
    }
}
