/*
 * Sorts a JSON array of attachment entries into three lists and writes them back out. parse puts
 * photos and videos into media, audio into music, and wall posts and replies into other.
 * toJSONArray walks media, then music, then other, and wraps each item as an object with a type
 * key and a key of that type name holding the item. A wall reply is tagged with this_comment
 * before it is parsed, and toJSONArray later uses that flag to write the post back under
 * wall_reply instead of wall.
 */
package join.condi.audios.sdk.objects;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AttachmentsObject {

    public ArrayList media = new ArrayList();
    public ArrayList other = new ArrayList();
    public ArrayList<AudioObject> music = new ArrayList<>();

    public boolean isAttach = false;

    /**
     * Each entry is matched by key in a fixed priority, and an entry with none of the five keys is
     * dropped. A non-object entry makes getJSONObject throw JSONException, which ends the whole
     * parse.
     */
    public static AttachmentsObject parse(JSONArray items) throws JSONException {
        AttachmentsObject attachments = new AttachmentsObject();
        // Marks the result as built from attachment data, while a plainly constructed instance
        // keeps false.
        attachments.isAttach = true;

        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);

            if (item.has("photo")) {
                attachments.media.add(PhotoObject.parse(item.getJSONObject("photo")));
            } else if (item.has("video")) {
                attachments.media.add(VideoObject.parse(item.getJSONObject("video")));
            } else if (item.has("audio")) {
                AudioObject audio = AudioObject.newInstance(item.getJSONObject("audio"));
                attachments.music.add(audio);
            } else if (item.has("wall")) {
                attachments.other.add(PostObject.parse(item.getJSONObject("wall")));
            } else if (item.has("wall_reply")) {
                // Adds this_comment to the reply object inside the caller's array, so the input
                // JSON is changed. toJSONArray checks this_comment on the resulting post to pick
                // the wall_reply type.
                item.getJSONObject("wall_reply").put("this_comment", 1);
                attachments.other.add(PostObject.parse(item.getJSONObject("wall_reply")));
            }
        }

        return attachments;
    }

    /**
     * Output order can differ from input order because all media come first, then music, then
     * other. Media or other items of any unexpected class are skipped. Photos, videos and posts
     * are rebuilt from their toString output, so that output has to be valid JSON.
     */
    public JSONArray toJSONArray( ) throws JSONException {
        JSONArray json = new JSONArray();

        if (media != null)
            for (int i = 0; i < media.size(); i++) {
                Object attachItem = media.get(i);
                JSONObject item = new JSONObject();

                if (attachItem instanceof VideoObject) {
                    item.put("type", "video");
                    item.put("video", new JSONObject(attachItem.toString()));
                    json.put(item);
                } else if (attachItem instanceof PhotoObject) {
                    item.put("type", "photo");
                    item.put("photo", new JSONObject(attachItem.toString()));
                    json.put(item);
                }
            }

        if (music != null)
            for (int i = 0; i < music.size(); i++) {
                JSONObject item = new JSONObject();
                item.put("type", "audio");
                item.put("audio", music.get(i).toJSONObject());
                json.put(item);
            }
        if (other != null)
            for (int i = 0; i < other.size(); i++) {
                Object attachItem = other.get(i);
                JSONObject item = new JSONObject();

                if (attachItem instanceof PostObject) {
                    PostObject postModel = (PostObject) attachItem;
                    if (postModel.this_comment) {
                        item.put("type", "wall_reply");
                        item.put("wall_reply", new JSONObject(postModel.toString()));
                    } else {
                        item.put("type", "wall");
                        item.put("wall", new JSONObject(postModel.toString()));
                    }
                    json.put(item);
                }

            }
        return json;
    }
}
