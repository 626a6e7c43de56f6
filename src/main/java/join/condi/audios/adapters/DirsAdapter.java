/*
 * Shows DirObject entries as rows of title and dir text, and filters them by a query. The list
 * given to the constructor stays the full set. search builds a separate filtered list and sets
 * isSearch, and getItems returns whichever list is active, so the count, getItem and binding all
 * follow the current filter.
 */
package join.condi.audios.adapters;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import join.condi.audios.Application;
import join.condi.audios.R;
import join.condi.audios.sdk.objects.DirObject;

public class DirsAdapter extends RecyclerView.Adapter<DirsAdapter.Holder> {
    private ArrayList<DirObject> items;
    private ArrayList<DirObject> search;
    private DirObject dir;
    private boolean isSearch = false;

    public DirsAdapter(ArrayList<DirObject> _items) {
        items = _items;
    }

    @Override
    public DirsAdapter.Holder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return new DirsAdapter.Holder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.dir_item, viewGroup, false));
    }

    private ArrayList<DirObject> getItems() {
        return isSearch ? search : items;
    }

    /**
     * Positions outside the active list return null instead of throwing. onBindViewHolder then
     * leaves the row's text as it was.
     */
    public DirObject getItem(int i) {

        if (i >= 0 && i < getItems().size()) {
            return getItems().get(i);
        }

        return null;
    }


    @Override
    public void onBindViewHolder(DirsAdapter.Holder holder, int i) {
        // dir is overwritten on every bind, so it only holds the most recently bound entry.
        dir = getItem(i);


        if (dir != null) {
            holder.dir_info.setText(dir.dir);
            holder.dir_title.setText(dir.title);
        }

    }

    /**
     * A null or empty query leaves search mode and shows the full list again. Otherwise matching
     * is a lower-cased substring test on both dir and title, so the query "Mu" matches the title
     * "Music".
     */
    public void search(String q) {
        if (TextUtils.isEmpty(q)) {
            isSearch = false;
            search = new ArrayList<>();
            notifyDataSetChanged();
            return;
        }

        search = new ArrayList<>();
        String s = q.toLowerCase();


        // The flag is set before the list is filled, but the UI is only notified after the loop
        // ends.
        isSearch = true;

        for (DirObject entry : items) {
            if (entry.dir.toLowerCase().contains(s) || entry.title.toLowerCase().contains(s))
                search.add(entry);
        }

        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return getItems().size();
    }

    class Holder extends RecyclerView.ViewHolder {
        TextView dir_title;
        TextView dir_info;

        public Holder(View itemView) {
            super(itemView);

            dir_title = itemView.findViewById(R.id.dir_title);
            dir_info = itemView.findViewById(R.id.dir_info);
            dir_info.setTextColor(Color.BLACK);
            dir_title.setTextColor(Color.BLACK);

            // Each newly created row tints its icon drawable with the primary colour using
            // multiply blending, and reads that colour through Application.context.
            Drawable d = (((ImageView) itemView.findViewById(R.id.icon)).getDrawable());
            d.setColorFilter(ContextCompat.getColor(Application.context, R.color.colorPrimary), PorterDuff.Mode.MULTIPLY);
        }

    }
}
