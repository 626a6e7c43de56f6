/*
 * Holds one album record made of an id, an owner id and a title. It is read from a JSON object or
 * its string form. toString writes the same three keys back, so its output can be passed to
 * newInstance(String) to rebuild the album.
 */
package join.condi.audios.sdk.objects;

import org.json.JSONObject;

public class AlbumObject {

    public int id, ownerId;
    public String title;

    /**
     * Returns null rather than throwing when any of the three keys is missing or has the wrong
     * type.
     */
    public static AlbumObject newInstance(JSONObject item) {
        AlbumObject object = null;
        try {
            object = new AlbumObject();
            object.id = item.getInt("id");
            object.ownerId = item.getInt("owner_id");
            object.title = item.getString("title");
        } catch (Throwable e) {
            object = null;
        }
        return object;
    }

    /**
     * With owner 5 and id 7 this gives "album5_7", and getItemId gives "5_7".
     */
    public String getId() {
        return "album" + ownerId + "_" + id;
    }

    public String getItemId() {
        return ownerId + "_" + id;
    }

    public static AlbumObject newInstance(String item) {
        AlbumObject object = null;
        try {
            object = newInstance(new JSONObject(item));
        } catch (Throwable e) {
        }
        return object;
    }

    public String toString() {
        JSONObject item = new JSONObject();
        try {
            item.put("id", id);
            item.put("owner_id", ownerId);
            item.put("title", title);

        } catch (Throwable e) {
        }

        return item.toString();
    }
}
