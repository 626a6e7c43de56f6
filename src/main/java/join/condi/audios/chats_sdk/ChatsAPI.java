/*
 * HTTP client singleton for the chats backend. Each call builds a VKParams, and open() adds the
 * stored token and creates a POST connection. api() writes the parameters as the form body, and
 * response() reads the JSON envelope and unwraps it. list and send narrow the unwrapped value to
 * an array or an object. The access token is the only shared state: it is loaded from and saved to
 * the "chats" preferences, and an error code 5 answer clears it.
 */
package join.condi.audios.chats_sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import join.condi.audios.Application;
import join.condi.audios.chats_sdk.chat_model.ChatMessage;
import join.condi.audios.sdk.VKAPI;
import join.condi.audios.sdk.VKParams;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Client of the "Общие чаты" backend. Calls go like the VK API ones: POST <base><method> with the
 * form body and access_token, answered by {"response":…} or {"error":{"error_code":N}}.
 */
public class ChatsAPI {
    /**
     * Default endpoint root. The chats.api system property overrides it in open().
     */
    private final String baseUrl = "https://chats.example/";
    /**
     * volatile is what lets the double-checked locking in instance() publish a fully built object
     * to other threads.
     */
    private static volatile ChatsAPI Instance = null;
    private String accessToken;

    /**
     * Reads the volatile field once into a local, so the common path costs one volatile read. The
     * lock is taken only while no instance exists yet.
     */
    public static ChatsAPI instance() {
        ChatsAPI localInstance = Instance;
        if (localInstance == null) {
            synchronized (ChatsAPI.class) {
                localInstance = Instance;
                if (localInstance == null) {
                    Instance = localInstance = new ChatsAPI();
                }
            }
        }
        return localInstance;
    }

    private ChatsAPI() {
        // Restores the token saved by setLogin, so isLogin gives the same answer after a restart.
        accessToken = preferences().getString("access_token", null);
    }

    private SharedPreferences preferences() {
        return Application.context.getSharedPreferences("chats", Context.MODE_PRIVATE);
    }

    public boolean isLogin() {
        return accessToken != null;
    }

    /**
     * Null logs out. The token is kept in the "chats" preferences across restarts.
     */
    public void setLogin(String token) {
        accessToken = token;
        // apply writes in the background, and the field already holds the new token for this
        // process.
        preferences().edit().putString("access_token", token).apply();
    }

    /**
     * Tells the backend my VK name and photo, taken from users.get. Without them the backend keeps
     * what it learned at login.
     */
    public boolean setMeInfo() {
        // setMeInfo is sent even when users.get fails, only then without name and photo.
        VKParams params = new VKParams("setMeInfo");
        try {
            VKParams get = new VKParams("users.get");
            get.put("user_ids", VKAPI.userId);
            get.put("fields", "photo_100");
            // The first entry of items is taken as the signed-in user asked for by user_ids.
            JSONObject me = VKAPI.getInstance().api(get).getJSONArray("items").getJSONObject(0);
            params.put("name", me.getString("first_name") + " " + me.getString("last_name"));
            params.put("photo", me.getString("photo_100"));
        } catch (Throwable ignore) {}
        // Success means the backend answered with a response value of any type.
        return api(params) != null;
    }

    /**
     * Never null: a failed call gives an empty array.
     */
    public JSONArray list(VKParams params) {
        Object response = api(params);
        return response instanceof JSONArray ? (JSONArray) response : new JSONArray();
    }

    public JSONObject send(VKParams params) {
        Object response = api(params);
        // null here covers both a failed call and a response that is not an object.
        return response instanceof JSONObject ? (JSONObject) response : null;
    }

    /**
     * Returns the stored message, or null when the send failed.
     */
    public ChatMessage sendMessage(String text, int chatId, boolean anon, int textSize, int timeDelete) {
        try {
            // Any failure, including building the ChatMessage from the answer, gives null.
            return new ChatMessage(send(message("sendMessage", text, chatId, anon, textSize, timeDelete)));
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * The parameters of a new message, text or photo, with its options.
     */
    static VKParams message(String method, String text, int chatId, boolean anon, int textSize, int timeDelete) {
        // Shared with ChatUploadPhoto, so text and photo messages carry the same option names.
        // anon is sent as 1 or 0.
        VKParams params = new VKParams(method);
        params.put("message", text);
        params.put("chat_id", chatId);
        params.put("anon", anon ? 1 : 0);
        params.put("text_size", textSize);
        params.put("time_delete", timeDelete);
        return params;
    }

    private Object api(VKParams params) {
        try {
            // false keeps the parameters out of the URL, because they go in the body below.
            HttpURLConnection connection = open(params, false);
            OutputStream os = connection.getOutputStream();
            // The string form of VKParams serves as the form body here, and as the query string in
            // open().
            os.write(params.toString().getBytes("UTF-8"));
            os.close();
            return response(connection);
        } catch (Throwable e) {
            Log.e("ChatsAPI", String.valueOf(e));
            return null;
        }
    }

    /**
     * Opens a POST to <base><method> with the token added. With inQuery the parameters go into the
     * query string, leaving the body to the caller (a photo upload).
     */
    HttpURLConnection open(VKParams params, boolean inQuery) throws IOException {
        // The token is added to the caller's own params object, so it also appears in any later
        // use of that object. Without a login, no token is sent.
        if (accessToken != null) {
            params.put("access_token", accessToken);
        }
        // With inQuery the URL is base + method + "?" + params. Otherwise it is base + method.
        String url = System.getProperty("chats.api", baseUrl) + params.method + (inQuery ? "?" + params : "");
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // 30-second connect and read limits make a stalled server fail the call instead of
        // blocking the worker thread indefinitely.
        connection.setConnectTimeout(30000);
        connection.setReadTimeout(30000);
        connection.setUseCaches(false);
        // setDoOutput allows the request body that api() and ChatUploadPhoto write.
        connection.setDoOutput(true);
        connection.setRequestMethod("POST");
        return connection;
    }

    /**
     * Reads the envelope and returns its "response" value. An error gives null; error 5 (unknown
     * token) also logs out of the chats.
     */
    Object response(HttpURLConnection connection) throws Exception {
        try {
            // An HTTP error status makes getInputStream throw. That exception reaches the caller,
            // and api() turns it into null.
            InputStream is = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = is.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            is.close();
            // The whole body is buffered first, then decoded as UTF-8 and parsed.
            JSONObject json = new JSONObject(out.toString("UTF-8"));
            if (json.has("response")) {
                return json.get("response");
            }
            Log.e("ChatsAPI", String.valueOf(json));
            // Only error 5 clears the token. Other errors keep the login.
            if (json.optJSONObject("error") != null && json.getJSONObject("error").optInt("error_code") == 5) {
                setLogin(null);
            }
            return null;
        } finally {
            // Runs on every path, the exception ones included, so each call releases its
            // connection.
            connection.disconnect();
        }
    }
}
