/*
 * Models a wall post or comment parsed from API JSON and writes it back as JSON. parse resolves
 * key aliases, reads the like, repost and comment counters, strips mention markup from the text,
 * and gathers attachments, including flat audio, photos and videos lists that go into the same
 * AttachmentsObject. Reposted originals in copy_history are parsed by the same method recursively.
 * toString emits keys that parse reads back, with the counter objects always included.
 */
package join.condi.audios.sdk.objects;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PostObject {

    /**
     * Matches a bracketed id or club token followed by a pipe and shown text; group 1 is the token
     * and group 2 the shown text.
     */
    public static final Pattern MENTIONS_PATTERN = Pattern.compile("\\[((?:id|club)[0-9]+)\\|([^\\]]+)\\]");
    public static final int VK_MENTIONS = 2;

    public String post_source;
    public String post_type;
    public int id;
    /**
     * These three ids default to 0, and toString omits them while they are 0.
     */
    public Long reply_owner_id = 0L;
    public Long reply_post_id = 0L;
    public Long signer_id = 0L;
    public Long date;
    public int ownerId;
    public int like_count, repost_count, comment_count;
    public String text;
    public Long from_id;
    public boolean user_likes, user_reposted, can_like, this_comment, this_broadcast, can_pin, is_pinned, friends_only, can_post;
    /**
     * Number of audio items; parse takes it from the audioSize key, then replaces it with the
     * music list size when an audio block exists.
     */
    public int audioSize = 0;
    public AttachmentsObject attachments;
    public ArrayList<PostObject> copy_history = new ArrayList<>();

    /**
     * Matcher positions refer to the unchanged source, so offset subtracts what earlier
     * replacements removed: in "hi [id1|Ann] and [club2|Bob]" the first match shrinks 9 chars to
     * 3, so the second match at 17..28 is replaced at 11..22. Empty input returns an empty string.
     */
    public static String replaceMentions(CharSequence source) {
        StringBuilder spanned = new StringBuilder(source);
        int offset = 0;
        if (!TextUtils.isEmpty(source)) {
            Matcher matcher = MENTIONS_PATTERN.matcher(source);
            while (matcher.find()) {
                spanned = spanned.replace(matcher.start() - offset, matcher.end() - offset, matcher.group(2));
                offset += matcher.group().length() - matcher.group(2).length();
            }
        }
        return String.valueOf(spanned);
    }

    /**
     * True only when attachments exist and hold at least one music item.
     */
    public boolean isMusic() {
        return attachments != null && attachments.music != null && attachments.music.size() != 0;
    }

    public void getAudios(){

    }

    /**
     * Example: ownerId -10 and id 7 give post-10_7 here and -10_7 from getItemId.
     */
    public String getId() {
        return "post" + ownerId + "_" + id;
    }

    public String getItemId() {
        return ownerId + "_" + id;
    }

    /**
     * Returns null instead of throwing when parse fails for any reason.
     */
    public static PostObject newInstance(JSONObject item) {
        PostObject object = null;
        try {
            object = parse(item);
        } catch (Throwable throwable) {
        }
        return object;
    }

    /**
     * id and an owner key are required; post_type and post_source default to comment and date to
     * 0. source_id, when present, supplies both ownerId and from_id; otherwise ownerId falls back
     * from owner_id to to_id and from_id needs its own key.
     */
    public static PostObject parse(JSONObject item) throws JSONException {
        PostObject post = new PostObject();
        post.this_broadcast = false;
        post.post_type = item.has("post_type") ? item.getString("post_type") : "comment";
        post.id = item.getInt(item.has("post_id") ? "post_id" : "id");
        post.date = item.has("date") ? item.getLong("date") : 0;
        post.ownerId = item.getInt(item.has("source_id") ? "source_id" : item.has("owner_id") ? "owner_id" : "to_id");
        post.from_id = item.getLong(item.has("source_id") ? "source_id" : "from_id");
        post.this_comment = item.has("this_comment");
        if (item.has("signer_id"))
            post.signer_id = item.getLong("signer_id");
        if (item.has("reply_post_id"))
            post.reply_post_id = item.getLong("reply_post_id");
        if (item.has("reply_owner_id"))
            post.reply_owner_id = item.getLong("reply_owner_id");

        // Counters are read only when all three objects are present; if any one is missing, all
        // take defaults, with can_like true. When present, a missing flag inside counts as false.
        if (!item.has("likes") || !item.has("reposts") || !item.has("comments")) {
            post.like_count = 0;
            post.user_likes = false;
            post.can_like = true;
            post.repost_count = 0;
            post.user_reposted = false;
            post.comment_count = 0;
            post.can_post = false;
        } else {
            JSONObject other = item.getJSONObject("likes");
            post.like_count = other.getInt("count");
            post.user_likes = other.has("user_likes") ? other.getInt("user_likes") == 1 : false;
            post.can_like = other.has("can_like") ? other.getInt("can_like") == 1 : false;
            other = item.getJSONObject("reposts");
            post.repost_count = other.getInt("count");
            post.user_reposted = other.has("user_reposted") ? other.getInt("user_reposted") == 1 : false;
            other = item.getJSONObject("comments");
            post.comment_count = other.getInt("count");
            post.can_post = other.has("can_post") ? other.getInt("can_post") == 1 : false;
        }
        if (item.has("audioSize"))
            post.audioSize = item.getInt("audioSize");
        post.can_pin = item.has("can_pin") && item.getInt("can_pin") == 1;
        post.is_pinned = item.has("is_pinned") && item.getInt("is_pinned") == 1;
        post.friends_only = item.has("friends_only") && item.getInt("friends_only") == 1;

        post.text = item.has("text") ? replaceMentions(item.getString("text")): "";
        post.post_source = item.has("post_source") ? item.getString("post_source") : "comment";
        if (item.has("attachments")) {
            JSONArray attachments = item.getJSONArray("attachments");
            post.attachments = AttachmentsObject.parse(attachments);
        } else
            post.attachments = null;

        // Reposts parse recursively, and a JSONException in any of them aborts the whole post,
        // unlike the per-item skips below.
        if (item.has("copy_history")) {
            JSONArray copyHistory = item.getJSONArray("copy_history");
            for (int i = 0; i < copyHistory.length(); i++)
                post.copy_history.add(PostObject.parse(copyHistory.getJSONObject(i)));
        }

        // Audio items join the music list, creating AttachmentsObject if needed; an item that
        // throws JSONException is skipped, and audioSize then counts the whole list, including
        // music taken from the attachments array.
        if (item.has("audio")) {
            JSONArray audios = item.getJSONObject("audio").getJSONArray("items");
            if (post.attachments == null)
                post.attachments = new AttachmentsObject();
            for (int i = 0; i < audios.length(); i++) try {
                post.attachments.music.add(AudioObject.newInstance(audios.getJSONObject(i)));
            } catch (JSONException ignored) {
            }
            post.audioSize = post.attachments.music.size();
        }

        // Photos and videos share the media list; an item whose parse throws JSONException, such
        // as one missing a required key, is dropped.
        if (item.has("photos")) {
            JSONArray photos = item.getJSONObject("photos").getJSONArray("items");
            if (post.attachments == null)
                post.attachments = new AttachmentsObject();
            for (int i = 0; i < photos.length(); i++) try {
                post.attachments.media.add(PhotoObject.parse(photos.getJSONObject(i)));
            } catch (JSONException ignored) {
            }
        }

        if (item.has("videos")) {
            JSONArray videos = item.getJSONObject("videos").getJSONArray("items");
            if (post.attachments == null)
                post.attachments = new AttachmentsObject();
            for (int i = 0; i < videos.length(); i++) try {
                post.attachments.media.add(VideoObject.parse(videos.getJSONObject(i)));
            } catch (JSONException ignored) {
            }
        }
        return post;
    }

    /**
     * Writes id, owner_id and from_id under the names parse falls back to when post_id and
     * source_id are absent, so the output reparses to the same ids; each copy_history entry goes
     * through its own toString and back into a JSONObject.
     */
    @Override
    public String toString() {

        JSONObject item = new JSONObject();
        try {
            item.put("post_type", post_type);
            item.put("id", id);
            item.put("date", date);
            item.put("owner_id", ownerId);
            item.put("from_id", from_id);
            // Written only when set, as parse reads the key's presence.
            if (this_comment)
                item.put("this_comment", 1);
            if (signer_id != 0)
                item.put("signer_id", signer_id);
            if (reply_post_id != 0)
                item.put("reply_post_id", reply_post_id);
            if (reply_owner_id != 0)
                item.put("reply_owner_id", reply_owner_id);
            if (can_pin)
                item.put("can_pin", 1);
            if (is_pinned)
                item.put("is_pinned", 1);
            if (friends_only)
                item.put("friends_only", 1);
            if (audioSize != 0)
                item.put("audioSize", audioSize);
            item.put("text", text);
            item.put("post_source", post_source);

            if (attachments != null)
                item.put("attachments", attachments.toJSONArray());
            if (copy_history.size() != 0) {
                JSONArray json_copy_history = new JSONArray();
                for (int i = 0; i < copy_history.size(); i++) {
                    json_copy_history.put(new JSONObject(copy_history.get(i).toString()));
                }
                item.put("copy_history", json_copy_history);
            }

            // Counter objects are always written, so a reparse reads them instead of the defaults
            // and keeps can_like as stored.
            JSONObject other = new JSONObject();
            other.put("count", like_count);
            other.put("user_likes", user_likes ? 1 : 0);
            other.put("can_like", can_like ? 1 : 0);
            item.put("likes", other);
            other = new JSONObject();
            other.put("count", repost_count);
            other.put("user_reposted", user_reposted ? 1 : 0);
            item.put("reposts", other);
            other = new JSONObject();
            other.put("count", comment_count);
            other.put("can_post", can_post ? 1 : 0);
            item.put("comments", other);
        } catch (JSONException ignored) {
        }
        return item.toString();
    }
}
