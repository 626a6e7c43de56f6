/*
 * Answers the chat calls from the in-memory JSON arrays handed to the constructor. handle records
 * the method name and waits while stalled is set. It then calls answer, which shares one lock with
 * postFrom, so both read and write the same arrays one at a time. answer merges the query and form
 * parameters and sends them through call. auth trades the VK token held in vkData for a random
 * access token, and every other method needs one of those tokens. New messages take ids counting
 * up from the largest id loaded. A timed message becomes a deletion notice the first time it is
 * read after its delete time.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stands in for the shared-chats backend that the app's chats_sdk.ChatsAPI talks to. Calls are
 * POST /chats/<method> with form parameters (uploadPhoto: query parameters, the image as the body)
 * and answer {"response":…} or {"error":{"error_code":N,"error_msg":…}}. The data is chats.json
 * (users, chats, messages); uploaded photos are served back at /chats/photo/<id>.
 */
public class ChatsBackend implements HttpHandler {
    private static final String[] MESSAGE_FIELDS = {"id", "chat_id", "from_id", "message", "text_size", "snap", "views",
            "photo_url", "photo_thumb", "photo_width", "photo_height"};
    private static final String[] PHOTO_FIELDS = {"photo_url", "photo_thumb", "photo_width", "photo_height"};
    // Anonymous messages are shown as sent by this user; the real sender is kept as "author".
    private static final int ANON = 2;

    private final JSONObject vk;
    private final JSONArray users, chats, messages;
    private final Map<String, Integer> tokens = new HashMap<>();
    private final Map<String, byte[]> photos = new HashMap<>();
    private final Map<Integer, Set<Integer>> viewers = new HashMap<>();
    private int lastId = 0;
    /** The methods called, in order, for a test to read what the app asked. */
    public final List<String> calls = new CopyOnWriteArrayList<>();
    /** While set, calls wait unanswered, as over a stalled network. */
    public volatile boolean stalled;

    private static class Failure extends RuntimeException {
        final int code;

        Failure(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    public ChatsBackend(JSONObject vkData, JSONObject chatsData) throws JSONException {
        vk = vkData;
        users = chatsData.getJSONArray("users");
        chats = chatsData.getJSONArray("chats");
        messages = chatsData.getJSONArray("messages");
        for (int i = 0; i < messages.length(); i++) {
            lastId = Math.max(lastId, messages.getJSONObject(i).getInt("id"));
        }
    }

    /**
     * Another member (or with fromId 2, someone anonymous) writes text into a chat; a timeDelete
     * above 0 deletes it after that many seconds.
     */
    public synchronized void postFrom(int chatId, int fromId, String text, int timeDelete) {
        try {
            add(chat(chatId), fromId, text, Collections.singletonMap("time_delete", String.valueOf(timeDelete)));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestURI().getPath().substring("/chats/".length());
        calls.add(method);
        while (stalled) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
        }
        answer(exchange, method);
    }

    private synchronized void answer(HttpExchange exchange, String method) throws IOException {
        InputStream is = exchange.getRequestBody();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = is.read(buffer)) != -1; ) {
            bytes.write(buffer, 0, n);
        }
        byte[] body = bytes.toByteArray();
        if (method.startsWith("photo/")) {
            byte[] photo = photos.get(method.substring("photo/".length()));
            if (photo == null) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
            } else {
                String type = URLConnection.guessContentTypeFromStream(new ByteArrayInputStream(photo));
                reply(exchange, type == null ? "application/octet-stream" : type, photo);
            }
            return;
        }
        Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
        if (!method.equals("uploadPhoto")) {
            params.putAll(parse(new String(body, "UTF-8")));
        }
        String answer;
        try {
            String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
            answer = new JSONObject().put("response", call(method, params, body, base)).toString();
        } catch (Failure f) {
            answer = error(f.code, f.getMessage());
        } catch (Exception e) {
            answer = error(1, "Unknown error occurred: " + e);
        }
        reply(exchange, "application/json; charset=utf-8", answer.getBytes("UTF-8"));
    }

    private Object call(String method, Map<String, String> p, byte[] body, String base) throws Exception {
        if (method.equals("auth")) {
            JSONObject user = vk.getJSONObject("user");
            int id = user.getInt("id");
            if (!vk.getString("token").equals(p.get("vk_token")) || num(p, "user_id") != id) {
                throw new Failure(5, "User authorization failed: invalid VK session");
            }
            if (find(users, id) == null) {
                users.put(new JSONObject().put("id", id).put("name", user.getString("first_name") + " " + user.getString("last_name"))
                        .put("photo", user.getString("photo_100")));
            }
            String token = UUID.randomUUID().toString().replace("-", "");
            tokens.put(token, id);
            return new JSONObject().put("access_token", token);
        }
        Integer me = tokens.get(p.get("access_token"));
        if (me == null) {
            throw new Failure(5, "User authorization failed: invalid access_token");
        }
        switch (method) {
            case "setMeInfo":
                JSONObject user = find(users, me);
                if (p.get("name") != null) user.put("name", p.get("name"));
                if (p.get("photo") != null) user.put("photo", p.get("photo"));
                return 1;
            case "getDialogs":
                return dialogs(me, num(p, "offset"));
            case "getMessages":
                return messages(me, chat(num(p, "id")), num(p, "offset"), num(p, "last_id"));
            case "sendMessage":
                String text = p.get("message");
                if (text == null || text.trim().isEmpty()) {
                    throw new Failure(100, "One of the parameters specified was missing or invalid: message is empty");
                }
                return view(add(chat(num(p, "chat_id")), me, text, p), me);
            case "uploadPhoto":
                BufferedImage image = ImageIO.read(new ByteArrayInputStream(body));
                if (image == null) {
                    throw new Failure(100, "One of the parameters specified was missing or invalid: not an image");
                }
                String caption = p.get("message");
                JSONObject m = add(chat(num(p, "chat_id")), me, caption == null || caption.equals("null") ? "" : caption, p);
                photos.put(String.valueOf(m.getInt("id")), body);
                String url = base + "/chats/photo/" + m.getInt("id");
                m.put("photo_url", url).put("photo_thumb", url).put("photo_width", image.getWidth()).put("photo_height", image.getHeight());
                return view(m, me);
        }
        throw new Failure(3, "Unknown method passed");
    }

    /**
     * Chats with at least one message, the latest activity first, 20 from offset.
     */
    private JSONArray dialogs(int me, int offset) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < chats.length(); i++) {
            JSONObject chat = chats.getJSONObject(i);
            List<JSONObject> in = inChat(chat.getInt("id"));
            if (!in.isEmpty()) {
                list.add(new JSONObject(chat, new String[]{"id", "type", "title", "photo"}).put("message", view(in.get(in.size() - 1), me)));
            }
        }
        list.sort((a, b) -> b.optJSONObject("message").optInt("id") - a.optJSONObject("message").optInt("id"));
        JSONArray items = new JSONArray();
        for (int i = offset; i < Math.min(offset + 20, list.size()); i++) {
            items.put(list.get(i));
        }
        return items;
    }

    /**
     * lastId 0: 50 messages from offset, newest first. Otherwise only the newer ones, oldest
     * first. Counts a view for every returned message not mine; next_update is the time in seconds
     * until the first returned timed message gets deleted.
     */
    private JSONObject messages(int me, JSONObject chat, int offset, final int lastId) throws JSONException {
        List<JSONObject> list = inChat(chat.getInt("id"));
        if (lastId == 0) {
            Collections.reverse(list);
            list = list.subList(Math.min(offset, list.size()), Math.min(offset + 50, list.size()));
        } else {
            list.removeIf(m -> m.optInt("id") <= lastId);
        }
        JSONArray items = new JSONArray();
        long next = Long.MAX_VALUE;
        for (JSONObject m : list) {
            expire(m);
            int author = m.optInt("author", m.getInt("from_id"));
            if (author != me && m.optInt("snap") != 2 && viewers.computeIfAbsent(m.getInt("id"), k -> new HashSet<>()).add(me)) {
                m.put("views", m.optInt("views") + 1);
            }
            if (m.optInt("snap") == 1) {
                next = Math.min(next, m.getLong("delete_at"));
            }
            items.put(view(m, me));
        }
        JSONObject result = new JSONObject().put("items", items);
        if (next != Long.MAX_VALUE) {
            result.put("next_update", Math.max(1, (next - System.currentTimeMillis() + 999) / 1000));
        }
        return result;
    }

    private JSONObject add(JSONObject chat, int from, String text, Map<String, String> p) throws JSONException {
        boolean anon = num(p, "anon") == 1;
        int timeDelete = num(p, "time_delete");
        JSONObject m = new JSONObject().put("id", ++lastId).put("chat_id", chat.getInt("id")).put("from_id", anon ? ANON : from)
                .put("message", text).put("text_size", num(p, "text_size")).put("snap", timeDelete > 0 ? 1 : 0).put("views", 0);
        if (anon) m.put("author", from);
        if (timeDelete > 0) m.put("delete_at", System.currentTimeMillis() + timeDelete * 1000L);
        messages.put(m);
        return m;
    }

    /**
     * The message as the given user sees it: out for his own (an anonymous one is never out), the
     * sender's profile as "from".
     */
    private JSONObject view(JSONObject m, int me) throws JSONException {
        expire(m);
        JSONObject v = new JSONObject(m, MESSAGE_FIELDS).put("out", m.getInt("from_id") == me ? 1 : 0);
        JSONObject from = find(users, m.getInt("from_id"));
        if (from != null) v.put("from", from);
        return v;
    }

    /**
     * A timed message (snap 1) whose time has come becomes a deleted notice (snap 2).
     */
    private void expire(JSONObject m) throws JSONException {
        if (m.optInt("snap") == 1 && System.currentTimeMillis() >= m.getLong("delete_at")) {
            m.put("snap", 2).put("message", "Сообщение удалено");
            for (String key : PHOTO_FIELDS) {
                m.remove(key);
            }
            photos.remove(String.valueOf(m.getInt("id")));
        }
    }

    private List<JSONObject> inChat(int chatId) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < messages.length(); i++) {
            if (messages.getJSONObject(i).getInt("chat_id") == chatId) {
                list.add(messages.getJSONObject(i));
            }
        }
        return list;
    }

    private JSONObject chat(int id) throws JSONException {
        JSONObject chat = find(chats, id);
        if (chat == null) {
            throw new Failure(100, "One of the parameters specified was missing or invalid: no chat " + id);
        }
        return chat;
    }

    private static JSONObject find(JSONArray array, int id) throws JSONException {
        for (int i = 0; i < array.length(); i++) {
            if (array.getJSONObject(i).getInt("id") == id) {
                return array.getJSONObject(i);
            }
        }
        return null;
    }

    private static int num(Map<String, String> p, String key) {
        try {
            return p.containsKey(key) ? Integer.parseInt(p.get(key)) : 0;
        } catch (NumberFormatException e) {
            throw new Failure(100, "One of the parameters specified was missing or invalid: " + key);
        }
    }

    private static Map<String, String> parse(String form) throws IOException {
        Map<String, String> map = new HashMap<>();
        if (form != null && !form.isEmpty()) {
            for (String pair : form.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    map.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return map;
    }

    private static String error(int code, String message) {
        return "{\"error\":{\"error_code\":" + code + ",\"error_msg\":" + JSONObject.quote(message) + "}}";
    }

    private static void reply(HttpExchange exchange, String type, byte[] data) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, data.length);
        exchange.getResponseBody().write(data);
        exchange.close();
    }
}
