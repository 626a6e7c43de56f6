/*
 * Builds a chat dialog from a JSON object: id, type, title and photo, plus its nested "message"
 * object parsed as a ChatMessage; any missing key throws JSONException.
 */
package join.condi.audios.chats_sdk.chat_model;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatDialog {
    public int id, type;
    public String title, photo;
    public ChatMessage message;

    public ChatDialog(JSONObject item) throws JSONException {
        id = item.getInt("id");
        type = item.getInt("type");
        title = item.getString("title");
        photo = item.getString("photo");
        message = new ChatMessage(item.getJSONObject("message"));
    }
}
