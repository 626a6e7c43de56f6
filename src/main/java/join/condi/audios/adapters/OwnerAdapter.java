/*
 * Lists OwnerObject entries as rows of avatar and name. setItems replaces the content wholesale.
 * addItems appends only owners whose id is not yet in idsMap, the list of ids kept beside items
 * for that check. Both methods then refresh the whole list.
 */
package join.condi.audios.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

import join.condi.audios.R;
import join.condi.audios.sdk.objects.OwnerObject;
import join.condi.audios.views.AvatarView;

public class OwnerAdapter extends RecyclerView.Adapter<OwnerAdapter.Holder> {
    public ArrayList<OwnerObject> items = new ArrayList<>();
    private ArrayList<Integer> idsMap = new ArrayList<>();

    public OwnerAdapter() {
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return new Holder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.owner_item, viewGroup, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int i) {
        OwnerObject ownerObject = items.get(i);
        holder.textView.setText(ownerObject.name);
        // The avatar view is given the whole owner object, not just a photo address.
        holder.avatarView.set(ownerObject);
    }

    /**
     * Duplicate ids are not filtered here, but each id is recorded, so later addItems calls skip
     * owners that are already listed.
     */
    public void setItems(ArrayList<OwnerObject> _items) {
        items = new ArrayList<>();
        idsMap = new ArrayList<>();

        for (OwnerObject item : _items) {
            items.add(item);
            idsMap.add(item.id);
        }

        notifyDataSetChanged();
    }

    /**
     * items is public and could have been set to null from outside, so it is recreated before
     * anything is appended.
     */
    public void addItems(ArrayList<OwnerObject> _items) {

        if (items == null)
            items = new ArrayList<>();

        for (OwnerObject item : _items) {
            if (idsMap.indexOf(item.id) == -1) {
                items.add(item);
                idsMap.add(item.id);
            }
        }

        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    class Holder extends RecyclerView.ViewHolder {
        AvatarView avatarView;
        TextView textView;

        public Holder(View itemView) {
            super(itemView);

            avatarView = itemView.findViewById(R.id.photo);
            textView = itemView.findViewById(R.id.name);
        }
    }
}
