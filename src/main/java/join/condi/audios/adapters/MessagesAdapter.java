/*
 * Renders a chat as RecyclerView rows of three kinds: outgoing bubbles, incoming bubbles, and a
 * plain text row for messages whose snap is 2. getItemViewType picks the kind, onCreateViewHolder
 * builds the matching holder, and onBindViewHolder fills the bubble body with newly created child
 * views on each bind. The background and header of a bubble depend on the sender and on whether
 * the previous message has the same sender. addItems appends messages with unseen ids at the end,
 * setItems rebuilds the content in reverse order, and clear empties it.
 */
package join.condi.audios.adapters;

import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import join.condi.audios.Helper;
import join.condi.audios.R;
import join.condi.audios.UI;
import join.condi.audios.chats_sdk.chat_model.ChatMessage;
import join.condi.audios.views.AvatarView;
import join.condi.audios.views.ChatPhoto;
import join.condi.audios.views.FixedTextView;

public class MessagesAdapter extends RecyclerView.Adapter {
    public ArrayList<ChatMessage> items;
    /**
     * Holds message ids for the duplicate check in addItems. After setItems its order is the
     * reverse of items, so only which ids it contains matters.
     */
    private ArrayList<Integer> ids;
    private int id;

    public void clear() {
        items = new ArrayList<>();
        ids = new ArrayList<>();
        notifyDataSetChanged();
    }

    public MessagesAdapter(int _id) {
        id = _id;
        ids = new ArrayList<>();
        items = new ArrayList<>();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        RecyclerView.ViewHolder holder;

        // Type 1 inflates the outgoing layout. Type 2 builds a text row in code with a fixed 50dp
        // height. Any other type inflates the incoming layout.
        if (i == 1)
            holder = new HolderOut(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.message_out, viewGroup, false));
        else if (i == 2) {
            TextView textView = new TextView(viewGroup.getContext());
            textView.setTextColor(Color.BLACK);
            textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER);
            textView.setPadding(UI.dp(18), 0, UI.dp(18), 0);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            textView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UI.dp(50)));
            holder = new SystemMsg(textView);
        } else
            holder = new HolderChatIn(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.message_in, viewGroup, false));

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        // Clears any background left on a recycled row before it is bound again.
        viewHolder.itemView.setBackgroundColor(Color.TRANSPARENT);


        ChatMessage message = getMessage(i);
        // getMessage returns null for position -1, so the first row always counts as the start of
        // a new sender run.
        ChatMessage prevMessage = getMessage(i - 1);
        Log.e("MsgItem", String.valueOf(message.from_id));
        // The text row counts message.views, and Helper.declOfNum chooses the word form from the
        // three forms given.
        if (viewHolder instanceof SystemMsg) {
            ((SystemMsg) viewHolder).textView.setText(Html.fromHtml("<b>Сообщение удалено</b>. Его успели увидеть " + Helper.declOfNum(message.views, new String[]{"раз", "раза", "раз"})));
        } else {
            // Messages from id 2 are handled before the out check. They get a fixed background, a
            // fixed bold header, the avatar in its anonymous state and zero padding, and they
            // never group with the previous message.
            if (message.from_id == 2) {
                HolderChatIn holderChatIn = (HolderChatIn) viewHolder;

                holderChatIn.body.setBackgroundResource(R.drawable.bg_msg_in_full_gift);
                // The body is emptied on each bind because a recycled holder still holds the child
                // views added for its previous message.
                holderChatIn.body.removeAllViews();

                if (!TextUtils.isEmpty(message.message)) {
                    holderChatIn.body.addView(UI.createText(message.message, message.text_size), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                }

                FixedTextView name = UI.createText("Анонимное сообщение", 0);
                name.setTypeface(null, Typeface.BOLD);
                name.setTextColor(Color.parseColor("#ac9c62"));
                name.setPadding(UI.dp(8), UI.dp(4), UI.dp(8), UI.dp(2));
                // Index 0 puts the header above any message text that was already added.
                holderChatIn.body.addView(name, 0, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                holderChatIn.userPhoto.setVisibility(View.VISIBLE);
                holderChatIn.space.setVisibility(View.GONE);
                holderChatIn.body.setPadding(0, 0, 0, 0);
                holderChatIn.userPhoto.setAnon();


                if (message.isPhoto) {
                    ChatPhoto chatPhoto = new ChatPhoto(holderChatIn.body.getContext());
                    // The height returned by setImage is converted with UI.dp and paired with a
                    // fixed 200dp width.
                    int rHeight = chatPhoto.setImage(message.photoThumb, message.photo_width, message.photo_height);
                    holderChatIn.body.addView(chatPhoto, new LinearLayout.LayoutParams(UI.dp(200), UI.dp(rHeight)));
                }
            } else if (message.out) {
                HolderOut holderOut = (HolderOut) viewHolder;


                holderOut.body.removeAllViews();

                if (!TextUtils.isEmpty(message.message)) {
                    holderOut.body.addView(UI.createText(message.message, message.text_size), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                }

                // An outgoing message that follows one from the same sender uses the background
                // without a tail, so bubbles in a row read as one group.
                if (prevMessage != null && prevMessage.from_id == message.from_id)
                    holderOut.body.setBackgroundResource(R.drawable.bg_msg_notail_out_full);
                else
                    holderOut.body.setBackgroundResource(R.drawable.bg_msg_out_full);


                if (message.isPhoto) {
                    ChatPhoto chatPhoto = new ChatPhoto(holderOut.body.getContext());
                    int rHeight = chatPhoto.setImage(message.photoThumb, message.photo_width, message.photo_height);
                    holderOut.body.addView(chatPhoto, new LinearLayout.LayoutParams(UI.dp(200), UI.dp(rHeight)));
                }
            } else {

                HolderChatIn holderChatIn = (HolderChatIn) viewHolder;
                holderChatIn.body.removeAllViews();

                if (!TextUtils.isEmpty(message.message)) {
                    holderChatIn.body.addView(UI.createText(message.message, message.text_size), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                }

                // Within a run from one sender, only the first incoming bubble shows the avatar,
                // the name header and the tailed background. Later ones hide the avatar, show the
                // space view in its place and use 15dp right padding instead of 5dp. Three
                // messages in a row from sender 7 show one avatar, on the first.
                if (prevMessage != null && prevMessage.from_id == message.from_id) {

                    holderChatIn.userPhoto.setVisibility(View.GONE);
                    holderChatIn.space.setVisibility(View.VISIBLE);

                    holderChatIn.body.setBackgroundResource(R.drawable.bg_msg_btn);
                    holderChatIn.body.setPadding(UI.dp(15), UI.dp(5), UI.dp(15), UI.dp(6));
                } else {
                    holderChatIn.body.setBackgroundResource(R.drawable.bg_msg_in_full);

                    holderChatIn.userPhoto.setVisibility(View.VISIBLE);
                    holderChatIn.space.setVisibility(View.GONE);

                    holderChatIn.body.setPadding(UI.dp(15), UI.dp(5), UI.dp(5), UI.dp(6));

                    FixedTextView name = UI.createText(message.from.name, 0);
                    name.setTypeface(null, Typeface.BOLD);
                    name.setTextColor(Color.parseColor("#4F81B6"));
                    name.setPadding(UI.dp(8), UI.dp(4), UI.dp(8), UI.dp(2));
                    holderChatIn.body.addView(name, 0, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    holderChatIn.userPhoto.setImageURI(Uri.parse(message.from.photo));
                }

                if (message.isPhoto) {
                    ChatPhoto chatPhoto = new ChatPhoto(holderChatIn.body.getContext());
                    int rHeight = chatPhoto.setImage(message.photoThumb, message.photo_width, message.photo_height);
                    holderChatIn.body.addView(chatPhoto, new LinearLayout.LayoutParams(UI.dp(200), UI.dp(rHeight)));
                }
            }

        }
    }

    /**
     * Holder for incoming bubbles. Its avatar and space views take turns being visible, depending
     * on whether the bubble starts a sender run.
     */
    class HolderChatIn extends RecyclerView.ViewHolder {
        AvatarView userPhoto;
        View space;
        LinearLayout body;


        public HolderChatIn(View itemView) {
            super(itemView);

            space = itemView.findViewById(R.id.space);
            body = itemView.findViewById(R.id.body);
            userPhoto = itemView.findViewById(R.id.user_photo);

        }
    }

    class HolderOut extends RecyclerView.ViewHolder {
        LinearLayout body;


        public HolderOut(View itemView) {
            super(itemView);

            body = itemView.findViewById(R.id.body);

        }
    }

    @Override
    public int getItemViewType(int position) {
        // snap is checked first, so snap 2 gives the text row even for an outgoing message.
        // Otherwise out selects type 1 or type 0.
        ChatMessage item = items.get(position);
        if (item.snap == 2) {
            return 2;
        }
        return item.out ? 1 : 0;
    }

    /**
     * Returns null outside 0..size-1, which lets onBindViewHolder ask for the message before
     * position 0 without a check.
     */
    public ChatMessage getMessage(int i) {
        if (i < 0 || i >= items.size()) {
            return null;
        }
        return items.get(i);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Appends only messages whose id is not yet present, including repeats inside the batch, and
     * reports each as one insertion. items and ids grow together here, so ids.size()-1 is the new
     * item's index.
     */
    public void addItems(ArrayList<ChatMessage> _items) {

        for (ChatMessage item : _items) {
            if (ids.indexOf(item.id) == -1) {
                items.add(item);
                ids.add(item.id);
                notifyItemInserted(ids.size() - 1);
            }
        }
    }

    /**
     * Replaces all content and inserts each message at index 0, so the input [a, b, c] is shown as
     * c, b, a. Unlike addItems, this does not skip duplicate ids.
     */
    public void setItems(ArrayList<ChatMessage> _items) {

        items = new ArrayList<>();
        ids = new ArrayList<>();

        for (ChatMessage item : _items) {
            ids.add(item.id);
            items.add(0, item);
        }

        notifyDataSetChanged();
    }


    class SystemMsg extends RecyclerView.ViewHolder {
        TextView textView;

        public SystemMsg(View itemView) {
            super(itemView);
            textView = (TextView) itemView;
        }
    }
}
