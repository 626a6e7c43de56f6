/*
 * Represents one audio track that comes from API JSON and may also point to a local file or a
 * content URI. newInstance reads the required and optional keys and blanks the stream url for
 * blocked artists or titles. It then calls init, which derives the item id, a sanitized download
 * file name, the file presence flag and the size. toJSONObject writes the fields back and leaves
 * out optional ones still at their defaults, and getUri chooses between the local file and the
 * remote url.
 */
package join.condi.audios.sdk.objects;

import android.Manifest;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import java.io.File;

import join.condi.audios.Application;
import join.condi.audios.BlockArtists;
import join.condi.audios.Helper;

import org.json.JSONException;
import org.json.JSONObject;

public class AudioObject {
    public int id, owner_id;
    public String title, artist, url;
    public int duration;
    /**
     * -1 marks these ids as absent, and toJSONObject omits them while they stay -1.
     */
    public int lyrics_id = -1;
    public int album_id = -1;
    public int genre_id = -1;
    public String file = null;

    public boolean from_VK = false;
    public String uri = null;
    public String fileName = null;
    public String itemId = null;
    public String oneTitle = null;
    public boolean isFile = false;

    /**
     * Checks presence again on every call, unlike the isFile field that init sets once. A content:
     * URI counts as present without any check.
     */
    public boolean isFile() {
        if (!TextUtils.isEmpty(file)) {
            if (file.startsWith("content:"))
                return true;
            else
                return new File(file).exists();
        } else return false;
    }

    public long size = 0;
    public long date = 0;
    public long apiDate = 0;

    public String getItemId() {
        return owner_id + "_" + id;
    }

    public static AudioObject parse(JSONObject item) {
        AudioObject object = null;
        try {
            object = newInstance(item);
        } catch (Throwable e) {
        }
        return object;
    }

    public static AudioObject parse(String item) {
        AudioObject object = null;
        try {
            object = newInstance(new JSONObject(item));
        } catch (Throwable e) {
        }
        return object;
    }

    public void init() {
        if (!TextUtils.isEmpty(file)) {
            if (file.startsWith("content:"))
                isFile = true;
            else
                isFile = new File(file).exists();
        } else isFile = false;

        itemId = owner_id + "_" + id;

        // The name is built only once, so a fileName that is already set is kept even if the title
        // changes later.
        if (fileName == null) {
            oneTitle = Helper.truncate(String.valueOf(artist + " " + "-" + " " + title), 30);

            // strip characters that are not allowed in file names
            String _finalName = String.valueOf(oneTitle
                    .replaceAll("\\.", "")
                    .replaceAll("\\*", "")
                    .replaceAll(":", "")
                    .replaceAll("<", "")
                    .replaceAll(">", "")
                    .replaceAll("\\?", "")
                    .replaceAll("\\|", "")
                    .replaceAll("\\+", "")
                    .replaceAll(",", "")
                    .replaceAll(";", "")
                    .replaceAll("=", "")
                    .replaceAll("\\[", "")
                    .replaceAll("]", "")
                    .replaceAll("\"", "")
                    .replaceAll("/", ""));

            // If every character was stripped, the ids take its place: owner 12 and id 34 give
            // "12_34_12_34_12_34.mp3".
            if (TextUtils.isEmpty(_finalName))
                _finalName = owner_id + "_" + id;

            // With oneTitle "A - B", owner 1 and id 2, this gives "A - B_A - B_1_2.mp3"; "A/B - C"
            // gives "AB - C_AB - C_1_2.mp3".
            fileName = _finalName + "_" + _finalName + "_" + itemId + ".mp3";
        }
        if (!isFile) {
        }

        // A size from the API takes precedence, and the file length is read only when no size was
        // given.
        if (isFile && size == 0) {
            size = new File(file).length();
        }
        // Replaces the literal "<unknown>" placeholder with a Russian display label. title and
        // artist have to be non-null at this point.
        if (title.equals("<unknown>"))
            title = "Неизвестно";
        if (artist.equals("<unknown>"))
            artist = "Не известнен";
    }

    public String getId() {
        return "audio" + owner_id + "_" + id;
    }

    /**
     * id, owner_id, title, artist, duration, date and url are required, because getInt, getLong
     * and getString throw JSONException when a key is missing. The other keys are optional.
     */
    public static AudioObject newInstance(JSONObject item) throws JSONException {
        AudioObject audio = new AudioObject();
        audio.id = item.getInt("id");
        audio.owner_id = item.getInt("owner_id");
        audio.title = item.getString("title");
        audio.artist = item.getString("artist");
        audio.duration = item.getInt("duration");
        audio.date = item.getLong("date");

        audio.url = item.getString("url");
        // Blocking clears only a non-empty url, so the track stays listed without a stream. With
        // no file set, getUri then returns null.
        if (!TextUtils.isEmpty(audio.url)) {
            if (BlockArtists.isBlock(audio.artist) || BlockArtists.isBlock(audio.title))
                audio.url = "";
        }
        audio.from_VK = true;

        if (item.has("lyrics_id")) audio.lyrics_id = item.getInt("lyrics_id");

        if (item.has("album_id")) audio.album_id = item.getInt("album_id");

        if (item.has("genre_id")) audio.genre_id = item.getInt("genre_id");

        if (item.has("file")) audio.file = item.getString("file");

        if (item.has("size"))
            audio.size = item.getLong("size");

        // Runs after file and size are assigned, because init uses both to set isFile and size.
        audio.init();
        return audio;
    }

    /**
     * uses the same keys newInstance reads, but newInstance does not read back uri or api_date.
     */
    public JSONObject toJSONObject() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", id);
        json.put("owner_id", owner_id);
        json.put("title", title);
        json.put("artist", artist);
        json.put("duration", duration);
        json.put("date", date);
        json.put("url", url);
        if (size != 0) json.put("size", size);
        if (apiDate != 0) json.put("api_date", apiDate);

        if (lyrics_id != -1) json.put("lyrics_id", lyrics_id);
        if (album_id != -1) json.put("album_id", album_id);
        if (genre_id != -1) json.put("genre_id", genre_id);
        if (file != null) json.put("file", file);
        if (uri != null) json.put("uri", uri);

        return json;
    }

    public String toString() {
        try {
            return toJSONObject().toString();
        } catch (JSONException e) {
        }
        return "{}";
    }

    public Uri getUri() {
        Uri uri;
        if (file != null && file.startsWith("content://")) {
            uri = Uri.parse(file);
        } else if (file != null && ContextCompat.checkSelfPermission(Application.context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager
                .PERMISSION_GRANTED) {
            uri = Uri.fromFile(new File(file));
        } else {
            if (TextUtils.isEmpty(url))
                uri = null;
            else
                uri = Uri.parse(url);
        }
        return uri;
    }
}
