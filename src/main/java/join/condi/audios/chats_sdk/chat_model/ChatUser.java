/*
 * Holds a chat user's id, name and photo URL, either read from JSON, where any missing key throws,
 * or set to fixed placeholder values by the no-argument constructor.
 */
package join.condi.audios.chats_sdk.chat_model;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatUser {
    public int id;
    public String name, photo;

    public ChatUser(JSONObject item) throws JSONException {
        id = item.getInt("id");
        name = item.getString("name");
        photo = item.getString("photo");
    }

    public ChatUser() {
        id = 3;
        name = "DELETED";
        photo = "http://vk.com/images/camera_100.png";
    }
}
