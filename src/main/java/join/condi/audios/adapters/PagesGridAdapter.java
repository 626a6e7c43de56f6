/*
 * Backs a grid of OwnerObject cells in which the user toggles a selection of owner ids. The
 * constructor copies the starting selection into its own list, clickItem adds or removes an id,
 * and getView shows the check mark on each cell whose owner id is selected. Owners with id 3 or 4
 * are drawn with a fixed icon on a tinted background instead of their photo.
 */
package join.condi.audios.adapters;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import join.condi.audios.R;
import join.condi.audios.sdk.objects.OwnerObject;
import join.condi.audios.views.SquareImageView;

public class PagesGridAdapter extends BaseAdapter {
    private ArrayList<OwnerObject> items;
    private ArrayList<Integer> selects;

    public PagesGridAdapter(ArrayList<OwnerObject> _items, ArrayList<Integer> s) {
        items = _items;

        // Because the ids are copied, toggling in clickItem does not change the caller's list s.
        selects = new ArrayList<>();
        for (int i : s) {
            selects.add(i);
        }

    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        // Returns the owner's id, not the owner object.
        return items.get(i).id;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    /**
     * An absent id is added and a present one removed. remove receives the index from indexOf, so
     * the int overload removes by position, not by value. No notify call is made, so the grid only
     * shows the change after the caller refreshes it.
     */
    public void clickItem(int id) {
        if (selects.indexOf(id) == -1) {
            selects.add(id);
        } else {
            selects.remove(selects.indexOf(id));
        }
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // A recycled convertView is reused when one is given, so every visual property below has
        // to be set on each call.
        if (view == null)
            view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.owner_grid_item, viewGroup, false);

        OwnerObject owner = items.get(i);
        SquareImageView photo = view.findViewById(R.id.photo);
        TextView name = view.findViewById(R.id.name);
        ImageView checkBox = view.findViewById(R.id.checkBox);


        if (selects.indexOf(owner.id) == -1)
            checkBox.setVisibility(View.GONE);
        else
            checkBox.setVisibility(View.VISIBLE);

        // Both branches set the typeface, scale type, image and background filter, because a
        // recycled cell may have shown the other kind of owner before.
        if (owner.id != 3 && owner.id != 4) {
            photo.getBackground().setColorFilter(Color.TRANSPARENT, PorterDuff.Mode.MULTIPLY);
            photo.setScaleType(ImageView.ScaleType.FIT_CENTER);
            photo.setImageURI(owner.getUri());
            name.setTypeface(null, Typeface.NORMAL);
        } else {
            name.setTypeface(null, Typeface.BOLD);
            photo.setImageURI("");
            photo.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            photo.getBackground().setColorFilter(Color.parseColor("#5281B9"), PorterDuff.Mode.MULTIPLY);
            if (owner.id == 3)
                photo.setImageResource(R.drawable.ic_send_repost);
            else
                photo.setImageResource(R.drawable.ic_send_groups);
        }

        name.setText(owner.name);

        return view;
    }
}
