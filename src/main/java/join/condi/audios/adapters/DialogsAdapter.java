/*
 * Binds a list of ChatDialog entries to RecyclerView rows, each showing an avatar, the dialog
 * title and a one-line preview of the latest message built as HTML. addItems fills the items list
 * together with a parallel ids list that is used to skip dialogs already shown, and then redraws
 * everything. onBindViewHolder reads items by position.
 */
package join.condi.audios.adapters;

import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

import join.condi.audios.R;
import join.condi.audios.chats_sdk.chat_model.ChatDialog;
import join.condi.audios.chats_sdk.chat_model.ChatMessage;
import join.condi.audios.views.AvatarView;

public class DialogsAdapter extends RecyclerView.Adapter<DialogsAdapter.Holder> {
    /**
     * addItems appends to items and ids together, so the id at each index in ids belongs to the
     * dialog at the same index here.
     */
    public ArrayList<ChatDialog> items = new ArrayList<>();
    private ArrayList<Integer> ids = new ArrayList<>();

    @Override
    public Holder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return new Holder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.dialog_item, viewGroup, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int i) {
        ChatDialog chatDialog = items.get(i);
        holder.avatar.setPhoto(chatDialog.title, chatDialog.photo);
        holder.title.setText(chatDialog.title);

        ChatMessage message = chatDialog.message;

        // A photo message with no text gets a fixed caption written into the message object
        // itself, so the caption stays for later binds.
        if (message.isPhoto && TextUtils.isEmpty(message.message)) {
            message.message = "Фотография";
        }

        // Sender id 2 gets an all-grey preview with no prefix. Other senders get a coloured
        // prefix, either a fixed label for outgoing messages or the sender name, followed by the
        // text. A nonzero snap makes the coloured part bold.
        if (message.from.id == 2) {
            if (message.snap == 0) {
                holder.msg.setText(Html.fromHtml(
                        "<font color=\"#9E9E9E\">" + message.message + "</font>"
                ));
            } else {
                holder.msg.setText(Html.fromHtml(
                        "<font color=\"#9E9E9E\"><b>" + message.message + "</b></font>"
                ));
            }
        } else {
            if (message.snap == 0) {
                holder.msg.setText(Html.fromHtml(
                        "<font color=\"#395F86\">" + (message.out ? "Вы" : message.from.name) + "</font>: " + message.message
                ));
            } else {
                holder.msg.setText(Html.fromHtml(
                        "<font color=\"#395F86\"><b>" + (message.out ? "Вы" : message.from.name) + "</b></font>: " + message.message
                ));
            }
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * With update true both lists are replaced first, so the batch becomes the whole content.
     * Otherwise only dialogs with unseen ids are appended, and repeats inside one batch are
     * dropped too: ids [5, 7, 5] add two rows.
     */
    public void addItems(ArrayList<ChatDialog> _items, boolean update) {

        if (update) {
            items = new ArrayList<>();
            ids = new ArrayList<>();
        }

        for (ChatDialog item : _items) {
            if (ids.indexOf(item.id) == -1) {
                items.add(item);
                ids.add(item.id);
            }
        }

        notifyDataSetChanged();
    }

    class Holder extends RecyclerView.ViewHolder {
        AvatarView avatar;
        TextView title;
        TextView msg;

        public Holder(View itemView) {
            super(itemView);
            avatar = itemView.findViewById(R.id.avatar);
            title = itemView.findViewById(R.id.title);
            msg = itemView.findViewById(R.id.msg);
        }
    }
}
