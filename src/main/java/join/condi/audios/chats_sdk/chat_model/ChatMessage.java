/*
 * Parses one chat message from JSON: id, chat_id, from_id, message and out are required and throw
 * JSONException when absent, while sender, snap, views, text size and photo fields fall back to
 * defaults.
 */
package join.condi.audios.chats_sdk.chat_model;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatMessage {
    public int id, chat_id, from_id, snap, views;
    public String message,
            photoBig = null,
            photoThumb = null;
    public boolean out, isPhoto = false;
    /**
     * A photo message stays 200 by 200 unless the JSON gives usable dimensions.
     */
    public int photo_width = 200,
            photo_height = 200, text_size;
    public ChatUser from;

    public ChatMessage(JSONObject item) throws JSONException {
        id = item.getInt("id");
        chat_id = item.getInt("chat_id");
        from_id = item.getInt("from_id");
        message = item.getString("message");
        snap = 0;
        // Only a value of 1 counts as outgoing.
        out = item.getInt("out") == 1;
        // A negative size becomes positive, e.g. -14 gives 14; an absent one gives 0.
        if(item.has("text_size"))
            text_size = Math.abs(item.getInt("text_size"));
        else
            text_size = 0;

        // A missing or non-object sender becomes the placeholder user from the no-argument
        // ChatUser constructor.
        if (item.has("from") && item.get("from") instanceof JSONObject && !item.isNull("from"))
            from = new ChatUser(item.getJSONObject("from"));
        else
            from = new ChatUser();

        if (item.has("snap"))
            snap = item.getInt("snap");

        if (item.has("views"))
            views = item.getInt("views");
        else
            views = 0;

        isPhoto = item.has("photo_url");

        if (isPhoto) {
            photoBig = item.getString("photo_url");

            // A missing or non-string thumbnail reuses the full photo URL.
            if (item.has("photo_thumb") && item.get("photo_thumb") instanceof String)
                photoThumb = item.getString("photo_thumb");
            else
                photoThumb = photoBig;
        }

        // Dimensions are read only for a photo whose width is an Integer, and a zero becomes 200,
        // e.g. 0 by 150 gives 200 by 150.
        if (isPhoto && item.has("photo_width") && item.get("photo_width") instanceof Integer && item.has("photo_height")) {
            photo_width = item.getInt("photo_width");
            if (photo_width == 0)
                photo_width = 200;

            photo_height = item.getInt("photo_height");
            if (photo_height == 0)
                photo_height = 200;
        }
    }
}
