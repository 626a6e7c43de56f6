/*
 * Builds a photo model from API JSON and later serves it as a laid-out thumbnail. parse reads
 * either a sizes array or flat file_N/photo_N keys, fills both the per-width URL fields and the
 * images map, then derives ratio from the x entry. A layout pass calls setViewSize, which stores
 * the rounded display box and picks thumbType; getThumbURL, getWidth and getHeight then read that
 * box. toString writes JSON that parse can read back through its flat-key branch, so sizes keyed
 * o, p, q or r do not survive that round trip.
 */
package join.condi.audios.sdk.objects;

import android.net.Uri;
import android.support.v4.util.ArrayMap;
import android.util.Log;

import java.io.File;
import java.io.Serializable;

import join.condi.audios.Helper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PhotoObject implements ThumbAttachment {

    @SuppressWarnings("unused")
    public static final int WIDTH = 1, HEIGHT = 2;
    public int id;
    /**
     * item keeps the raw text of the JSON that parse was given; thumbType is the images key chosen
     * by setViewSize for the current display box.
     */
    public String thumbType, small, thumbFile, bigFile, item;
    public int owner_id;
    /**
     * Width over height of the x image, set at the end of parse.
     */
    public float ratio;
    public boolean isPhone = false;
    public int date, album_id, user_id;
    public int width, height;
    /**
     * Rounded display size from the last setViewSize call; both stay 0 until then, which
     * getThumbURL treats as a narrow view and so prefers the 75 size.
     */
    public int displayW, displayH;
    /**
     * hasSize turns true on setViewSize and nothing in this class resets it.
     */
    public boolean hasSize, breakAfter, floating;
    public String text;
    /**
     * Remote URLs bucketed by width; in the sizes branch of parse each name is the upper bound of
     * its bucket.
     */
    public String photo_75 = null, photo_130 = null, photo_604 = null, photo_807 = null, photo_1280 = null, photo_2560 = null;
    /**
     * Local file paths; where the flat JSON has both file_N and photo_N for the same width, parse
     * reads only the file one and leaves the URL null.
     */
    public String file_75 = null, file_130 = null, file_604 = null, file_807 = null, file_1280 = null, file_2560 = null;
    /**
     * Keyed by size type: the JSON's own type strings in the sizes branch, or the fixed letters s,
     * m, x, y, z, w in the flat branch.
     */
    public ArrayMap<String, Image> images = new ArrayMap<>();

    /**
     * id, owner_id, album_id, date and text are required and a missing one throws JSONException.
     * Width and height default to 100 when absent, and those values feed the Helper.resize calls
     * below; user_id falls back to owner_id.
     */
    public static PhotoObject parse(JSONObject item) throws JSONException {
        PhotoObject photo = new PhotoObject();
        photo.item = item.toString();
        photo.id = item.getInt("id");
        photo.owner_id = item.getInt("owner_id");
        photo.album_id = item.getInt("album_id");
        photo.user_id = item.getInt(item.has("user_id") ? "user_id" : "owner_id");
        photo.date = item.getInt("date");
        photo.width = item.has("width") ? item.getInt("width") : 100;
        photo.height = item.has("height") ? item.getInt("height") : 100;
        photo.text = item.getString("text");
        // A sizes array takes precedence; the flat keys below are read only when it is absent.
        if (item.has("sizes")) {
            JSONArray sizes = item.getJSONArray("sizes");
            for (int i = 0; i < sizes.length(); i++) {
                JSONObject size = sizes.getJSONObject(i);
                Log.e("PhotoSizes", String.valueOf(size));
                String type = size.getString("type");
                // The Image type is the first character of the type string, while the map key is
                // the whole string.
                photo.images.put(type, new Image(type.charAt(0), size.getString("src"), size.getInt("width"), size.getInt("height")));
                // Each entry also lands in the first width bucket that holds it, e.g. width 510
                // goes to photo_604; a later entry in the same bucket overwrites the earlier one,
                // and widths above 2560 land in no bucket.
                if (size.getInt("width") <= 75)
                    photo.photo_75 = size.getString("src");
                else if (size.getInt("width") <= 130)
                    photo.photo_130 = size.getString("src");
                else if (size.getInt("width") <= 604)
                    photo.photo_604 = size.getString("src");
                else if (size.getInt("width") <= 807)
                    photo.photo_807 = size.getString("src");
                else if (size.getInt("width") <= 1280)
                    photo.photo_1280 = size.getString("src");
                else if (size.getInt("width") <= 2560)
                    photo.photo_2560 = size.getString("src");
            }
        } else {
            // For each standard width the file_N path wins over the photo_N URL, and the image
            // height is Helper.resize of the stored photo size at that width.
            if (item.has("file_75")) {
                photo.file_75 = item.getString("file_75");
                photo.images.put("s", new Image('s', photo.file_75, 75, Helper.resize(photo.width, photo.height, 75)));
            } else if (item.has("photo_75")) {
                photo.photo_75 = item.getString("photo_75");
                photo.images.put("s", new Image('s', photo.photo_75, 75, Helper.resize(photo.width, photo.height, 75)));
            }
            if (item.has("file_130")) {
                photo.file_130 = item.getString("file_130");
                photo.images.put("m", new Image('m', photo.file_130, 130, Helper.resize(photo.width, photo.height, 130)));
            } else if (item.has("photo_130")) {
                photo.photo_130 = item.getString("photo_130");
                photo.images.put("m", new Image('m', photo.photo_130, 130, Helper.resize(photo.width, photo.height, 130)));
            }
            if (item.has("file_604")) {
                photo.file_604 = item.getString("file_604");
                photo.images.put("x", new Image('x', photo.file_604, 604, Helper.resize(photo.width, photo.height, 604)));
            } else if (item.has("photo_604")) {
                photo.photo_604 = item.getString("photo_604");
                photo.images.put("x", new Image('x', photo.photo_604, 604, Helper.resize(photo.width, photo.height, 604)));
            }
            if (item.has("file_807")) {
                photo.file_807 = item.getString("file_807");
                photo.images.put("y", new Image('y', photo.file_807, 807, Helper.resize(photo.width, photo.height, 807)));
            } else if (item.has("photo_807")) {
                photo.photo_807 = item.getString("photo_807");
                photo.images.put("y", new Image('y', photo.photo_807, 807, Helper.resize(photo.width, photo.height, 807)));
            }
            if (item.has("file_1280")) {
                photo.file_1280 = item.getString("file_1280");
                photo.images.put("z", new Image('z', photo.file_1280, 1280, Helper.resize(photo.width, photo.height, 1280)));
            } else if (item.has("photo_1280")) {
                photo.photo_1280 = item.getString("photo_1280");
                photo.images.put("z", new Image('z', photo.photo_1280, 1280, Helper.resize(photo.width, photo.height, 1280)));
            }
            if (item.has("file_2560")) {
                photo.file_2560 = item.getString("file_2560");
                photo.images.put("w", new Image('w', photo.file_2560, 2560, Helper.resize(photo.width, photo.height, 2560)));
            } else if (item.has("photo_2560")) {
                photo.photo_2560 = item.getString("photo_2560");
                photo.images.put("w", new Image('w', photo.photo_2560, 2560, Helper.resize(photo.width, photo.height, 2560)));
            }
        }

        // ratio comes from the x entry, e.g. 604 by 403 gives about 1.499; in the flat branch that
        // entry's height is the Helper.resize result.
        Image im = photo.images.get("x");
        photo.ratio = (float) im.width / im.height;
        return photo;
    }

    @Override
    public boolean floating() {
        return floating;
    }

    /**
     * Picks a source by the display width from setViewSize: the 75 size up to 130 px, the 130 size
     * up to 200 px, else 604, else 130, else a fixed default URL. A local file beats the remote
     * URL of the same size. Example: displayW 180 with no 130 source but a 604 one gives the 604
     * source.
     */
    @Override
    public Uri getThumbURL() {
        Uri uri = Uri.parse("http://vk.com/images/x_null.gif");
        if (getWidth() <= 130 && (photo_75 != null || file_75 != null)) {
            if (file_75 == null)
                uri = Uri.parse(photo_75);
            else
                uri = Uri.fromFile(new File(file_75));
        } else if (getWidth() <= 200 && (photo_130 != null || file_130 != null)) {
            if (file_130 == null)
                uri = Uri.parse(photo_130);
            else
                uri = Uri.fromFile(new File(file_130));
        } else if (photo_604 != null || file_604 != null) {
            if (file_604 == null)
                uri = Uri.parse(photo_604);
            else
                uri = Uri.fromFile(new File(file_604));
        } else {
            // Reached only when no 604 source exists, so a wide view can still get the 130 image
            // here.
            if (photo_130 != null || file_130 != null) {
                if (file_130 == null)
                    uri = Uri.parse(photo_130);
                else
                    uri = Uri.fromFile(new File(file_130));
            }
        }
        return uri;
    }

    public Uri getUri() {
        return null;
    }

    /**
     * Preference order: local 807, local 604, remote 1280, remote 807, remote 604, then the fixed
     * default URL; file_1280, file_2560 and photo_2560 are not consulted.
     */
    public Uri getViewUri() {
        return file_807 != null ? Uri.fromFile(new File(file_807)) :
                file_604 != null ? Uri.fromFile(new File(file_604)) :
                        photo_1280 != null ? Uri.parse(photo_1280) :
                                photo_807 != null ? Uri.parse(photo_807) :
                                        photo_604 != null ? Uri.parse(photo_604) :
                                                Uri.parse("http://vk.com/images/x_null.gif");
    }

    /**
     * Writes the fields parse reads plus an sql flag, each size key only when non-null; with no
     * sizes array in the output, a reparse goes through the flat branch, where file_N again wins
     * over photo_N.
     */
    @Override
    public String toString() {
        JSONObject item = new JSONObject();
        try {
            item.put("sql", 1);
            item.put("id", id);
            item.put("owner_id", owner_id);
            item.put("album_id", album_id);
            item.put("user_id", user_id);
            item.put("date", date);

            item.put("width", width);
            item.put("height", height);

            if (photo_75 != null)
                item.put("photo_75", photo_75);

            if (photo_130 != null)
                item.put("photo_130", photo_130);

            if (photo_604 != null)
                item.put("photo_604", photo_604);

            if (photo_807 != null)
                item.put("photo_807", photo_807);

            if (photo_1280 != null)
                item.put("photo_1280", photo_1280);

            if (photo_2560 != null)
                item.put("photo_2560", photo_2560);

            if (file_75 != null)
                item.put("file_75", file_75);

            if (file_130 != null)
                item.put("file_130", file_130);

            if (file_604 != null)
                item.put("file_604", file_604);

            if (file_807 != null)
                item.put("file_807", file_807);

            if (file_1280 != null)
                item.put("file_1280", file_1280);

            if (file_2560 != null)
                item.put("file_2560", file_2560);

            item.put("text", text);
        } catch (JSONException e) {
            Log.e("PhotoModelLog", String.valueOf(e));
        }
        return item.toString();
    }

    /**
     * Example: owner_id -5 and id 42 give photo-5_42.
     */
    public String getItemId() {
        return "photo" + owner_id + "_" + id;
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
    public float getRatio() {
        return ratio;
    }

    @Override
    public int getWidth() {
        return displayW;
    }

    public boolean breakAfter() {
        return breakAfter;
    }

    /**
     * Looks up images by a one-character key, so it matches the flat-branch letters and
     * single-character types from a sizes array.
     */
    @Override
    public int getWidth(char size) {
        return images.get("" + size).width;
    }

    /**
     * Rounds the layout box to whole pixels before choosing thumbType, e.g. 150.6 by 99.4 becomes
     * 151 by 99.
     */
    @Override
    public void setViewSize(float width, float height, boolean breakAfter, boolean floating) {
        displayW = Math.round(width);
        displayH = Math.round(height);
        thumbType = getThumbType(displayW, displayH, images);
        this.breakAfter = breakAfter;
        this.floating = floating;
        this.hasSize = true;
    }

    /**
     * Chooses by the longer side: up to 75 gives s, below 130 gives m, otherwise the first of o,
     * p, q, r whose stored size covers both display sides, else x. Example: a 300 by 200 box skips
     * an o of 130 by 87 and takes a p of 320 by 213 if present.
     */
    private String getThumbType(int width, int height, ArrayMap<String, Image> images) {
        int max_s = Math.max(width, height);
        return max_s <= 75 ? "s" : max_s < 130 ? "m" :
                images.containsKey("o") && images.get("o").width >= width && images.get("o").height >= height ? "o" :
                        images.containsKey("p") && images.get("p").width >= width && images.get("p").height >= height ? "p" :
                                images.containsKey("q") && images.get("q").width >= width && images.get("q").height >= height ? "q" :
                                        images.containsKey("r") && images.get("r").width >= width && images.get("r").height >= height ? "r" : "x";
    }

    /**
     * One rendition of the photo: its type letter, URL or file path, and pixel size.
     */
    public static class Image implements Serializable {
        public char type;
        public String url;
        public int width, height;

        public Image(char type, String url, int width, int height) {
            this.type = type;
            this.url = url;
            this.width = width;
            this.height = height;
        }
    }


}
