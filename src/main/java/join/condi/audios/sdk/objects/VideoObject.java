/*
 * Models a video attachment parsed from API JSON and laid out as a thumbnail in the same flow as
 * photos. parse picks a thumbnail URL and size, setViewSize stores the display box for the layout
 * getters, and getUri resolves the thumbnail to a local file while one exists. toString writes
 * thumb, thumb_width and thumb_height, so a reparse keeps the chosen thumbnail through the thumb
 * branch.
 */
package join.condi.audios.sdk.objects;

import android.net.Uri;
import android.util.Log;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoObject implements ThumbAttachment {

    public int date, views, comments, duration, adding_date, id;
    public String title, description, access_key = null, thumb;
    public String player;
    public int ownerId, thumbWidth, thumbHeight;
    public boolean select, live, processing;
    public String thumbFile = null;
    private int displayW, displayH;
    private boolean breakAfter;
    private boolean floating;

    /**
     * title, description, id, owner_id, date, views, comments and duration are required and throw
     * JSONException when missing.
     */
    public static VideoObject parse(JSONObject item) throws JSONException {

        VideoObject video = new VideoObject();
        video.select = false;
        video.player = item.has("player") ? item.getString("player") : null;
        video.title = item.getString("title");
        video.description = item.getString("description");
        if (item.has("access_key"))
            video.access_key = item.getString("access_key");
        video.id = item.getInt("id");
        video.ownerId = item.getInt("owner_id");
        video.date = item.getInt("date");
        video.views = item.getInt("views");
        video.comments = item.getInt("comments");
        video.duration = item.getInt("duration");
        // With no thumb key, the largest present of photo_130, photo_320 and photo_640 wins
        // because later checks overwrite earlier ones, each with a fixed size; with none, a
        // default image URL at 130 by 98 is used. With a thumb key the size stays 0 unless
        // thumb_width and thumb_height follow.
        if (item.has("thumb"))
            video.thumb = item.getString("thumb");
        else {
            video.thumb = item.has("photo_130") ? item.getString("photo_130") : "http://vk.com/images/camera_100.png";
            video.thumbWidth = 130;
            video.thumbHeight = 98;
            if (item.has("photo_320")) {
                video.thumb = item.getString("photo_320");
                video.thumbWidth = 320;
                video.thumbHeight = 240;
            }
            if (item.has("photo_640")) {
                video.thumb = item.getString("photo_640");
                video.thumbWidth = 640;
                video.thumbHeight = 480;
            }
        }
        // These keys override whatever size and file the branch above chose.
        if (item.has("thumb_file")) {
            video.thumbFile = item.getString("thumb_file");
        }
        if (item.has("thumb_width")) {
            video.thumbWidth = item.getInt("thumb_width");
        }
        if (item.has("thumb_height")) {
            video.thumbHeight = item.getInt("thumb_height");
        }
        return video;

    }

    /**
     * A stored local file is used only while it exists; otherwise thumbFile is cleared and the
     * recursive call, now with thumbFile null, returns the remote thumb, so later calls skip the
     * file check.
     */
    public Uri getUri() {
        Uri uri;
        if (thumbFile == null) {
            Log.e("getUri", String.valueOf(thumb));
            uri = Uri.parse(thumb);
        } else {
            File file = new File(thumbFile);
            if (file.exists()) {
                Log.e("getUri", String.valueOf(file));
                uri = Uri.fromFile(file);
            } else {
                thumbFile = null;
                uri = getUri();
            }
        }
        return uri;
    }

    public String getItemId() {
        return ownerId + "_" + id;
    }

    @Override
    public String toString() {
        JSONObject item = new JSONObject();
        try {
            if (thumbFile != null)
                item.put("thumb_file", thumbFile);
            item.put("thumb_width", thumbWidth);
            item.put("thumb_height", thumbHeight);
            item.put("thumb", thumb);
            item.put("date", date);
            item.put("views", views);
            item.put("comments", comments);
            item.put("duration", duration);
            item.put("title", title);
            item.put("description", description);
            if (access_key != null)
                item.put("access_key", access_key);
            item.put("id", id);
            item.put("owner_id", ownerId);
        } catch (JSONException ignored) {
        }
        return item.toString();
    }

    @Override
    public float getRatio() {
        // Fixed 16:9, about 1.778, whatever the thumbnail size.
        return 16f / 9;
    }

    @Override
    public Uri getThumbURL() {
        return getUri();
    }

    /**
     * Stores the rounded box; unlike photos, no thumbnail size is chosen from it.
     */
    @Override
    public void setViewSize(float width, float height, boolean breakAfter, boolean floating) {
        this.displayW = Math.round(width);
        this.displayH = Math.round(height);
        this.breakAfter = breakAfter;
        this.floating = floating;
    }

    @Override
    public int getWidth() {
        return displayW;
    }

    @Override
    public boolean breakAfter() {
        return breakAfter;
    }

    @Override
    public boolean floating() {
        return floating;
    }

    @Override
    public int getHeight() {
        return displayH;
    }

    @Override
    public Object getThis() {
        return this;
    }

    @Override
    public int getWidth(char size) {
        // Returns the same width for any size letter.
        return 6400;
    }


}
