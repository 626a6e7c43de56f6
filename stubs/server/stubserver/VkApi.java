// Stands in for the VK API methods (api.vk.com/method/<name>) that the app and its execute
// scripts call. Every answer is computed from the live data of data.json; writes change it.
package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

final class VkApi {
    static final class ApiError extends Exception {
        final int code;

        ApiError(int code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    private final JSONObject data;
    private final String base;

    VkApi(JSONObject data, String base) {
        this.data = data;
        this.base = base;
    }

    /** Answers one request with the VK envelope: {"response":...} or {"error":{...}}. */
    synchronized JSONObject request(String method, Map<String, String> p) throws Exception {
        JSONObject env = new JSONObject();
        try {
            String token = p.get("access_token");
            boolean open = method.equals("wall.get") || method.equals("wall.search");
            // Only the one token stored in data is accepted, unlike VK, which accepts any valid
            // token issued to a user. With no token at all, only wall.get and wall.search are
            // answered here.
            if (token == null || token.isEmpty() ? !open : !token.equals(data.getString("token")))
                throw new ApiError(5, "User authorization failed: invalid access_token.");
            if (method.equals("execute")) {
                Map<String, String> args = new HashMap<>(p);
                args.remove("code");
                JSONArray errors = new JSONArray();
                env.put("response", VkScript.run(p.get("code"), args, this::call, errors));
                if (errors.length() > 0) env.put("execute_errors", errors);
            } else {
                env.put("response", call(method, p));
            }
        } catch (ApiError e) {
            env = new JSONObject().put("error", new JSONObject().put("error_code", e.code).put("error_msg", e.getMessage()));
        }
        return env;
    }

    /** Runs one method as the signed-in user and returns its response value. */
    Object call(String method, Map<String, String> p) throws ApiError {
        try {
            return dispatch(method, p);
        } catch (ApiError e) {
            throw e;
        } catch (Exception e) {
            throw new ApiError(100, "One of the parameters specified was missing or invalid: " + e);
        }
    }

    private Object dispatch(String m, Map<String, String> p) throws Exception {
        int me = data.getJSONObject("user").getInt("id");
        switch (m) {
            case "execute.start":
                return data.getJSONObject("start");
            case "audio.get": {
                int owner = num(p, "owner_id", me);
                List<JSONObject> list = where("audios", t -> t.optInt("owner_id") == owner);
                list.sort((a, b) -> Long.compare(b.optLong("date"), a.optLong("date")));
                return page(tracks(list), p, 100);
            }
            case "audio.search": {
                String q = str(p, "q").toLowerCase();
                return page(tracks(where("audios", t -> song(t).contains(q))), p, 30);
            }
            case "audio.getById": {
                JSONArray out = new JSONArray();
                for (String ref : ids(p.get("audios")))
                    if (track(ref) != null) out.put(render(track(ref)));
                return out;
            }
            case "audio.getPopular": {
                int genre = num(p, "genre_id", 0);
                List<JSONObject> list = refs(data.getJSONArray("popular"));
                list.removeIf(t -> genre != 0 && t.optInt("genre_id") != genre);
                return page(tracks(list), p, 100).getJSONArray("items");
            }
            case "audio.getRecommendations": {
                List<JSONObject> list = refs(data.getJSONArray("recommended"));
                JSONObject t = p.containsKey("target_audio") ? track(p.get("target_audio")) : null;
                if (p.containsKey("target_audio")) {
                    // Similar tracks: the target artist's other songs first, then the recommended
                    // list, one entry per song and never the target song itself.
                    if (t == null) throw new ApiError(100, "target_audio not found");
                    List<JSONObject> all = where("audios", a -> a.optString("artist").equalsIgnoreCase(t.optString("artist")));
                    all.addAll(list);
                    Map<String, JSONObject> songs = new LinkedHashMap<>();
                    for (JSONObject a : all) songs.putIfAbsent(song(a), a);
                    songs.remove(song(t));
                    list = new ArrayList<>(songs.values());
                }
                return page(tracks(list), p, 100);
            }
            case "audio.getLyrics": {
                String text = data.getJSONObject("lyrics").optString(str(p, "lyrics_id"), null);
                if (text == null) throw new ApiError(100, "lyrics_id not found");
                return new JSONObject().put("lyrics_id", num(p, "lyrics_id", 0)).put("text", text);
            }
            case "audio.add": {
                JSONObject t = track(num(p, "owner_id", me) + "_" + num(p, "audio_id", 0));
                if (t == null) throw new ApiError(15, "Access denied");
                int id = nextId(where("audios", a -> a.optInt("owner_id") == me));
                data.getJSONArray("audios").put(new JSONObject(t.toString()).put("owner_id", me).put("id", id).put("date", now()));
                return id;
            }
            case "audio.delete": {
                JSONArray audios = data.getJSONArray("audios");
                for (int i = 0; i < audios.length(); i++)
                    if (ref(audios.getJSONObject(i)).equals(me + "_" + num(p, "audio_id", 0)) && num(p, "owner_id", me) == me) {
                        audios.remove(i);
                        return 1;
                    }
                throw new ApiError(15, "Access denied");
            }
            case "newsfeed.get": {
                // The sources asked for, or else the user's friends and communities.
                List<Integer> src = new ArrayList<>();
                for (String s : ids(p.get("source_ids"))) src.add(Integer.parseInt(s));
                if (!p.containsKey("source_ids")) {
                    for (JSONObject u : where("users", u -> u.optInt("is_friend") == 1)) src.add(u.getInt("id"));
                    for (JSONObject g : where("groups", g -> g.optInt("is_member") == 1)) src.add(-g.getInt("id"));
                }
                boolean audioOnly = str(p, "filters").contains("audio");
                List<JSONObject> list = posts();
                list.removeIf(s -> !src.contains(s.optInt("owner_id")) || audioOnly && !hasAudio(s));
                JSONObject res = page(list, p, 50);
                List<JSONObject> stored = objects(res.getJSONArray("items"));
                JSONArray items = new JSONArray();
                for (JSONObject s : stored) items.put(feedItem(s));
                owners(stored, res.put("items", items));
                int next = num(p, "offset", 0) + items.length();
                return res.put("next_from", next < res.getInt("count") ? String.valueOf(next) : "");
            }
            case "wall.get":
            case "wall.search": {
                int owner = num(p, "owner_id", me);
                String q = str(p, "query").toLowerCase();
                List<JSONObject> list = posts();
                list.removeIf(s -> s.optInt("owner_id") != owner || !s.optString("text").toLowerCase().contains(q));
                return wall(page(list, p, 20), p);
            }
            case "wall.getById": {
                JSONArray found = new JSONArray();
                for (String ref : ids(p.get("posts")))
                    if (post(ref) != null) found.put(post(ref));
                JSONObject res = wall(new JSONObject().put("items", found), p);
                return num(p, "extended", 0) == 1 ? res : res.getJSONArray("items");
            }
            case "wall.post": {
                int owner = num(p, "owner_id", me);
                JSONArray audios = new JSONArray();
                for (String a : ids(p.get("attachments")))
                    if (a.startsWith("audio") && track(a.substring(5)) != null) audios.put(a.substring(5));
                if (str(p, "message").isEmpty() && audios.length() == 0)
                    throw new ApiError(100, "message or attachments should be present");
                return new JSONObject().put("post_id", addPost(owner, me, p).put("audios", audios).getInt("id"));
            }
            case "wall.repost": {
                String object = str(p, "object");
                JSONObject orig = object.startsWith("wall") ? post(object.substring(4)) : null;
                if (orig == null) throw new ApiError(100, "object not found");
                int owner = p.containsKey("group_id") ? -num(p, "group_id", 0) : me;
                JSONObject s = addPost(owner, me, p).put("copy", object.substring(4));
                orig.put("reposts", orig.optInt("reposts") + 1).put("user_reposted", 1);
                return new JSONObject().put("success", 1).put("post_id", s.getInt("id"))
                        .put("reposts_count", orig.getInt("reposts")).put("likes_count", orig.optInt("likes"));
            }
            case "likes.isLiked":
            case "likes.add":
            case "likes.delete": {
                JSONObject s = post(num(p, "owner_id", me) + "_" + num(p, "item_id", 0));
                if (s == null || !"post".equals(str(p, "type"))) throw new ApiError(100, "object not found");
                boolean liked = s.optInt("user_likes") == 1, like = m.equals("likes.add");
                if (m.equals("likes.isLiked"))
                    return new JSONObject().put("liked", liked ? 1 : 0).put("copied", s.optInt("user_reposted"));
                if (like != liked) s.put("likes", s.optInt("likes") + (like ? 1 : -1)).put("user_likes", like ? 1 : 0);
                return new JSONObject().put("likes", s.getInt("likes"));
            }
            case "friends.get": {
                List<JSONObject> list = where("users", u -> u.optInt("is_friend") == 1);
                return page(p.containsKey("fields") ? list : idsOf(list), p, 5000);
            }
            case "groups.get": {
                String f = str(p, "filter");
                List<JSONObject> list = where("groups", g -> g.optInt("is_admin") == 1 && (f.contains("admin") || f.contains("editor"))
                        || g.optInt("is_member") == 1 && (f.isEmpty() || f.contains("groups")));
                return page(num(p, "extended", 0) == 1 ? list : idsOf(list), p, 1000);
            }
            case "groups.getById":
            case "users.get": {
                // users.get without ids gives the signed-in user; groups.getById needs ids.
                boolean users = m.equals("users.get");
                List<String> ids = ids(p.get(users ? "user_ids" : "group_ids"));
                if (ids.isEmpty() && users) ids.add(String.valueOf(me));
                JSONArray out = new JSONArray();
                for (String id : ids) {
                    // The whole stored record is returned and the fields parameter is ignored,
                    // unlike VK's users.get, which returns only the id and names of a user unless
                    // fields asks for more.
                    JSONObject o = owner(users ? Integer.parseInt(id) : -Integer.parseInt(id));
                    if (o == null) throw new ApiError(100, "Invalid id " + id);
                    out.put(o);
                }
                if (ids.isEmpty()) throw new ApiError(100, "group_ids is undefined");
                return out;
            }
            case "messages.getDialogs": {
                // The newest message of each peer, newest first.
                Map<Integer, JSONObject> last = new LinkedHashMap<>();
                List<JSONObject> messages = where("messages", x -> true);
                messages.sort((a, b) -> b.optInt("id") - a.optInt("id"));
                for (JSONObject msg : messages) last.putIfAbsent(msg.getInt("peer_id"), msg);
                JSONObject res = page(new ArrayList<>(last.values()), p, 20);
                JSONArray items = new JSONArray();
                for (JSONObject msg : objects(res.getJSONArray("items")))
                    items.put(new JSONObject().put("message", dialogMessage(msg)));
                return res.put("items", items);
            }
            case "messages.getChat": {
                JSONArray out = new JSONArray();
                for (String id : ids(p.get("chat_ids"))) {
                    JSONObject c = chat(Integer.parseInt(id));
                    if (c == null) throw new ApiError(100, "Invalid chat id");
                    JSONArray users = new JSONArray();
                    for (int i = 0; i < c.getJSONArray("users").length(); i++)
                        users.put(owner(c.getJSONArray("users").getInt(i)));
                    out.put(new JSONObject(c.toString()).put("type", "chat").put("users", users));
                }
                if (out.length() == 0) throw new ApiError(100, "chat_ids is undefined");
                return out;
            }
            case "messages.send": {
                // One message per peer: user_ids (a list) or peer_id (a user, -group or 2000000000+chat).
                List<String> peers = ids(p.containsKey("user_ids") ? p.get("user_ids") : p.get("peer_id"));
                if (str(p, "message").isEmpty() && str(p, "attachment").isEmpty() || peers.isEmpty())
                    throw new ApiError(100, "message or peer is empty");
                for (String peer : peers) {
                    int id = Integer.parseInt(peer);
                    if (id >= 2000000000 ? chat(id - 2000000000) == null : owner(id) == null)
                        throw new ApiError(100, "Invalid peer_id " + peer);
                }
                JSONArray out = new JSONArray();
                int id = nextId(where("messages", x -> true));
                for (String peer : peers) {
                    data.getJSONArray("messages").put(new JSONObject().put("id", id).put("peer_id", Integer.parseInt(peer))
                            .put("from_id", me).put("out", 1).put("date", now())
                            .put("text", str(p, "message")).put("attachment", str(p, "attachment")));
                    out.put(new JSONObject().put("peer_id", Integer.parseInt(peer)).put("message_id", id++));
                }
                return p.containsKey("user_ids") ? out : id - 1;
            }
            default:
                throw new ApiError(3, "Unknown method passed");
        }
    }

    // ---- data lookups ----

    private List<JSONObject> where(String key, Predicate<JSONObject> f) throws Exception {
        List<JSONObject> out = objects(data.getJSONArray(key));
        out.removeIf(f.negate());
        return out;
    }

    private static String ref(JSONObject o) {
        return o.optInt("owner_id") + "_" + o.optInt("id");
    }

    /** The track "<owner>_<id>", or null. */
    JSONObject track(String ref) throws Exception {
        List<JSONObject> l = where("audios", t -> ref(t).equals(ref));
        return l.isEmpty() ? null : l.get(0);
    }

    private JSONObject post(String ref) {
        List<JSONObject> l = objects(data.optJSONArray("posts"));
        l.removeIf(s -> !ref(s).equals(ref));
        return l.isEmpty() ? null : l.get(0);
    }

    /** A user (positive id, the signed-in user included) or a group (negative id), or null. */
    private JSONObject owner(int id) throws Exception {
        if (id == data.getJSONObject("user").getInt("id")) return data.getJSONObject("user");
        List<JSONObject> l = where(id > 0 ? "users" : "groups", o -> o.optInt("id") == Math.abs(id));
        return l.isEmpty() ? null : l.get(0);
    }

    private JSONObject chat(int id) throws Exception {
        List<JSONObject> l = where("chats", c -> c.optInt("id") == id);
        return l.isEmpty() ? null : l.get(0);
    }

    /** All posts, newest first. */
    private List<JSONObject> posts() throws Exception {
        List<JSONObject> list = where("posts", s -> true);
        list.sort((a, b) -> a.optLong("date") != b.optLong("date") ? Long.compare(b.optLong("date"), a.optLong("date"))
                : b.optInt("id") - a.optInt("id"));
        return list;
    }

    private boolean hasAudio(JSONObject s) {
        JSONObject orig = s.has("copy") ? post(s.optString("copy")) : null;
        return s.optJSONArray("audios") != null && s.optJSONArray("audios").length() > 0 || orig != null && hasAudio(orig);
    }

    /** A new post on the owner's wall: the user's own wall, or a community that lets the user post. */
    private JSONObject addPost(int owner, int me, Map<String, String> p) throws Exception {
        JSONObject g = owner < 0 ? owner(owner) : null;
        if (owner != me && (g == null || g.optInt("can_post") != 1 && g.optInt("is_admin") != 1))
            throw new ApiError(214, "Access to adding post denied");
        JSONObject s = new JSONObject().put("owner_id", owner).put("id", nextId(where("posts", x -> x.optInt("owner_id") == owner)))
                .put("from_id", me).put("date", now()).put("text", str(p, "message")).put("likes", 0).put("reposts", 0);
        data.getJSONArray("posts").put(s);
        return s;
    }

    private static int nextId(List<JSONObject> list) {
        int id = 0;
        for (JSONObject o : list) id = Math.max(id, o.optInt("id"));
        return id + 1;
    }

    // ---- rendering data records as VK objects ----

    /** A track as VK sends it: a fresh url for a playable track, "" for a removed one. */
    private JSONObject render(JSONObject t) throws Exception {
        JSONObject o = new JSONObject(t.toString());
        return o.has("url") ? o : o.put("url", base + "/audio/" + ref(t) + ".mp3");
    }

    private List<JSONObject> tracks(List<JSONObject> list) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject t : list) out.add(render(t));
        return out;
    }

    private List<JSONObject> refs(JSONArray refs) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; refs != null && i < refs.length(); i++)
            if (track(refs.getString(i)) != null) out.add(track(refs.getString(i)));
        return out;
    }

    private static String song(JSONObject t) {
        return (t.optString("artist") + " - " + t.optString("title")).toLowerCase();
    }

    /** A stored post as a VK wall post, with its photos, videos and tracks as attachments. */
    private JSONObject wallPost(JSONObject s) throws Exception {
        int owner = s.getInt("owner_id");
        long date = s.getLong("date");
        JSONObject o = new JSONObject().put("id", s.getInt("id")).put("owner_id", owner).put("from_id", s.optInt("from_id", owner))
                .put("date", date).put("post_type", "post").put("text", s.optString("text"));
        JSONArray att = new JSONArray(), photos = s.optJSONArray("photos"), videos = s.optJSONArray("videos");
        // Videos come first: a post keeps its attachments in the order they were added.
        for (int i = 0; videos != null && i < videos.length(); i++) {
            JSONObject v = new JSONObject(videos.getJSONObject(i).toString());
            att.put(new JSONObject().put("type", "video").put("video", v.put("owner_id", owner).put("description", "")
                    .put("date", date).put("comments", 0).put("photo_320", base + "/img/video" + v.getInt("id") + ".png")));
        }
        for (int i = 0; photos != null && i < photos.length(); i++) {
            String src = base + "/img/" + photos.getString(i) + ".png";
            JSONArray sizes = new JSONArray();
            for (Object[] z : new Object[][]{{"s", 75}, {"m", 130}, {"x", 604}})
                sizes.put(new JSONObject().put("type", z[0]).put("src", src).put("width", z[1]).put("height", z[1]));
            att.put(new JSONObject().put("type", "photo").put("photo", new JSONObject().put("id", s.getInt("id") * 10 + i)
                    .put("owner_id", owner).put("album_id", -7).put("date", date).put("text", "")
                    .put("width", 604).put("height", 604).put("sizes", sizes)));
        }
        for (JSONObject t : refs(s.optJSONArray("audios")))
            att.put(new JSONObject().put("type", "audio").put("audio", render(t)));
        if (att.length() > 0) o.put("attachments", att);
        if (post(s.optString("copy")) != null) o.put("copy_history", new JSONArray().put(wallPost(post(s.optString("copy")))));
        return o.put("likes", new JSONObject().put("count", s.optInt("likes")).put("user_likes", s.optInt("user_likes")).put("can_like", 1))
                .put("reposts", new JSONObject().put("count", s.optInt("reposts")).put("user_reposted", s.optInt("user_reposted")))
                .put("comments", new JSONObject().put("count", 0).put("can_post", 1));
    }

    /** A newsfeed item: "added N tracks" for kind "audio", otherwise a post. */
    private JSONObject feedItem(JSONObject s) throws Exception {
        JSONObject o;
        if ("audio".equals(s.optString("kind"))) {
            JSONArray items = new JSONArray(tracks(refs(s.getJSONArray("audios"))));
            o = new JSONObject().put("type", "audio").put("date", s.getLong("date"))
                    .put("audio", new JSONObject().put("count", items.length()).put("items", items));
        } else {
            o = wallPost(s).put("type", "post");
        }
        return o.put("source_id", s.getInt("owner_id")).put("post_id", s.getInt("id"));
    }

    /** Renders a page of stored posts; with extended=1 adds profiles and groups. */
    private JSONObject wall(JSONObject res, Map<String, String> p) throws Exception {
        List<JSONObject> stored = objects(res.getJSONArray("items"));
        JSONArray items = new JSONArray();
        for (JSONObject s : stored) items.put(wallPost(s));
        if (num(p, "extended", 0) == 1) owners(stored, res);
        return res.put("items", items);
    }

    /** Puts "profiles" and "groups" for the owners and authors of the posts (reposts included). */
    private void owners(List<JSONObject> posts, JSONObject res) throws Exception {
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < posts.size(); i++) {
            JSONObject s = posts.get(i);
            for (int id : new int[]{s.getInt("owner_id"), s.optInt("from_id", s.getInt("owner_id"))})
                if (!ids.contains(id)) ids.add(id);
            if (post(s.optString("copy")) != null) posts.add(post(s.optString("copy")));
        }
        JSONArray profiles = new JSONArray(), groups = new JSONArray();
        for (int id : ids)
            if (owner(id) != null) (id > 0 ? profiles : groups).put(owner(id));
        res.put("profiles", profiles).put("groups", groups);
    }

    private JSONObject dialogMessage(JSONObject msg) throws Exception {
        int peer = msg.getInt("peer_id");
        JSONObject o = new JSONObject().put("id", msg.getInt("id")).put("date", msg.getLong("date")).put("out", msg.getInt("out"))
                .put("read_state", 1).put("title", " ... ").put("body", msg.getString("text")).put("user_id", peer);
        JSONObject c = peer >= 2000000000 ? chat(peer - 2000000000) : null;
        return c == null ? o : o.put("chat_id", c.getInt("id")).put("user_id", msg.getInt("from_id"))
                .put("title", c.getString("title")).put("users_count", c.getJSONArray("users").length());
    }

    // ---- helpers ----

    /** {"count": total, "items": the slice chosen by offset and count}. */
    private static JSONObject page(List<?> all, Map<String, String> p, int defCount) throws Exception {
        int from = Math.min(Math.max(num(p, "offset", 0), 0), all.size());
        int to = Math.min(all.size(), from + Math.max(num(p, "count", defCount), 0));
        return new JSONObject().put("count", all.size()).put("items", new JSONArray(all.subList(from, to)));
    }

    private static List<Integer> idsOf(List<JSONObject> list) {
        List<Integer> out = new ArrayList<>();
        for (JSONObject o : list) out.add(o.optInt("id"));
        return out;
    }

    static List<JSONObject> objects(JSONArray a) {
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; a != null && i < a.length(); i++) out.add(a.optJSONObject(i));
        return out;
    }

    /** A comma-separated list, without empty entries. */
    private static List<String> ids(String list) {
        List<String> out = new ArrayList<>(Arrays.asList((list == null ? "" : list).split(",")));
        out.removeIf(s -> s.trim().isEmpty());
        out.replaceAll(String::trim);
        return out;
    }

    private static int num(Map<String, String> p, String key, int def) {
        String v = p.get(key);
        return v == null || v.trim().isEmpty() ? def : Integer.parseInt(v.trim());
    }

    private static String str(Map<String, String> p, String key) {
        return p.containsKey(key) ? p.get(key) : "";
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }
}
