/*
 * Client for the VK HTTP API together with a static map of owner objects keyed by id. api() adds
 * the token, version and language to a VKParams and POSTs it through connection(), retrying while
 * no body comes back. It unwraps the "response" value and hands any profiles, groups and chats
 * arrays to OwnerObject.parsePages. searchOwner, setLike, sendWall and getAdminGroups run api() on
 * a new thread and deliver results on the UI thread through Helper.runOnUIThread, while getAudio
 * and getMainNew block their caller. Login state lives in the static userId and accessToken, read
 * from the "sdk" preferences by the constructor and changed through setLogin.
 */
package join.condi.audios.sdk;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.zip.GZIPInputStream;

import join.condi.audios.AdsClass;
import join.condi.audios.AppCenter;
import join.condi.audios.Application;
import join.condi.audios.BaseActivity;
import join.condi.audios.Helper;
import join.condi.audios.MoreObject;
import join.condi.audios.NewBlock;
import join.condi.audios.NewObject;
import join.condi.audios.PostCountItem;
import join.condi.audios.SQLiteDatabaseFixed;
import join.condi.audios.ShadowObject;
import join.condi.audios.TitleObject;
import join.condi.audios.sdk.objects.AudioObject;
import join.condi.audios.sdk.objects.OwnerObject;
import join.condi.audios.sdk.objects.PostObject;

import org.json.JSONArray;
import org.json.JSONObject;

public class VKAPI {
    /**
     * Comma-separated permission list sent as the "scope" extra of the auth intent built by
     * createVKIntent.
     */
    public final static String loginScopes = "wall,audio,friends,groups,offline,messages";
    // Replace with the VK application id.
    public static int appId = 0;
    public static int userId = 0;
    private static String accessToken = null;
    /**
     * Assigned once in the static block from the OS release, SDK level, CPU ABI, manufacturer,
     * model and the user.language property, formatted with Locale.US.
     */
    public static final String USER_AGENT;

    static {
        USER_AGENT = String.format(Locale.US, "VKAndroidApp/4.1.1-834 (Android %s; SDK %d; %s; %s %s; %s)", Build.VERSION.RELEASE, Build.VERSION.SDK_INT, Build.CPU_ABI, Build.MANUFACTURER, Build.MODEL, System.getProperty("user.language"));
    }

    /**
     * Builds an intent with action com.vkontakte.android.action.SDK_AUTH whose extras carry API
     * version 5.52, client_id from appId, revoke=false and the scopes. The caller is responsible
     * for launching it.
     */
    public Intent createVKIntent(){
        Bundle parameters = new Bundle();
        parameters.putString("version", "5.52");
        parameters.putInt("client_id", appId);
        parameters.putBoolean("revoke", false);
        parameters.putString("scope", loginScopes);
        Intent intent = new Intent("com.vkontakte.android.action.SDK_AUTH", null);
        intent.putExtras(parameters);
        return intent;
    }

    private final String lang;
    private final String baseUrl = "https://api.vk.com/method/";
    /**
     * Volatile, so the double-checked locking in getInstance never hands out a reference to an
     * instance that is only partly constructed.
     */
    private static volatile VKAPI Instance = null;
    /**
     * The field is read once without locking, then checked again inside the class lock. Only the
     * first caller runs the constructor, which loads preferences and the stored owners.
     */
    public static VKAPI getInstance() {
        VKAPI localInstance = Instance;
        if (localInstance == null) {
            synchronized (VKAPI.class) {
                localInstance = Instance;
                if (localInstance == null) {
                    Instance = localInstance = new VKAPI();
                }
            }
        }
        return localInstance;
    }

    public boolean isOwner(int owner_id) {
        return owners.containsKey(owner_id);
    }

    public interface OnLoadList {
        void onLoad(ArrayList items, int offset, int count);
    }

    /**
     * Runs off the UI thread and always answers through onLoad on the UI thread with offset 0 and
     * the list size as count.
     */
    public void searchOwner(final String q, final OnLoadList onLoadList) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // A non-empty query filters the cached owners by case-insensitive substring of the
                // name. The map iterates in ascending id order and stops at 30 matches, so the
                // lowest-id matches win.
                if (!TextUtils.isEmpty(q)) {
                    final ArrayList<OwnerObject> items = new ArrayList<>();
                    for (OwnerObject item : owners.values()) {
                        if (items.size() >= 30) {
                            break;
                        }
                        if (item.name.toLowerCase().contains(q.toLowerCase())) {
                            items.add(item);
                        }
                    }
                    Helper.runOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            onLoadList.onLoad(items, 0, items.size());
                        }
                    });
                } else {
                    // An empty query lists the recent dialogs instead. The request is prepared
                    // here but is only sent when no stored "dialogs" list exists.
                    VKParams params = new VKParams("execute");
                    params.put("code", getDialogs());
                    params.put("offset", 0);
                    final ArrayList<OwnerObject> items = new ArrayList<>();

                    // Two fixed entries with ids 3 and 4 always open the list, ahead of any dialog
                    // owners.
                    OwnerObject me_wall = new OwnerObject();
                    me_wall.id = 3;
                    me_wall.name = "На стену";
                    items.add(0, me_wall);

                    OwnerObject admin_group = new OwnerObject();
                    admin_group.id = 4;
                    admin_group.name = "В группу";
                    items.add(1, admin_group);
                    try {
                        JSONArray response = VKStorage.getInstance().getList("dialogs");
                        // An empty stored list counts as not cached. The ids are then fetched with
                        // the getDialogs script and stored for the next call.
                        if(response.length() == 0){
                            response = VKAPI.getInstance().api(params).getJSONArray("items");
                            VKStorage.getInstance().setList("dialogs", response);
                        }
                        for (int i = 0; i < response.length(); i++) {
                            // Ids without a cached owner still yield an OwnerObject through
                            // getOwner, built from the id alone.
                            items.add(VKAPI.getInstance().getOwner(response.getInt(i)));
                        }
                    } catch (Throwable ignored) {}
                    Helper.runOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            onLoadList.onLoad(items, 0, items.size());
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Returns VKScript for an execute call. It takes 50 dialogs starting at Args.offset and turns
     * each into a peer id: chat 7 becomes 2000000007, a positive user id stays as is, and a
     * negative id is kept negative in items while its absolute value is queued as a group. It
     * returns items along with chats, groups and profiles, which api() hands to
     * OwnerObject.parsePages.
     */
    public static String getDialogs(){
        return "var dialogs = API.messages.getDialogs({\"count\":50,\"offset\":parseInt(Args.offset)}).items@.message;\n" +
                "var i = 0; \n" +
                "var usersIds = [];\n" +
                "var groupsIds = [];\n" +
                "var chatsIds = [];\n" +
                "var items = [];\n" +
                "var dialog ,id;\n" +
                "while (i != dialogs.length) { \n" +
                "    dialog = dialogs[i];\n" +
                "    if (parseInt(dialog.chat_id) != 0) {\n" +
                "        id = dialog.chat_id;\n" +
                "        chatsIds.push(id);\n" +
                "        items.push(id + 2000000000);\n" +
                "    } else {\n" +
                "        id = parseInt(dialog.user_id);\n" +
                "        if (id != 0) {\n" +
                "            items.push(id);\n" +
                "            if (id > 0) {\n" +
                "                usersIds.push(id);\n" +
                "            } else {\n" +
                "                id = -id;\n" +
                "                groupsIds.push(id);\n" +
                "            }\n" +
                "        }\n" +
                "    }\n" +
                "    i = i + 1;\n" +
                "};\n" +
                "return {\"items\":items,\"chats\":API.messages.getChat({\"chat_ids\":chatsIds,\"fields\":\"photo_100,photo_50,verified,has_photo,sex\"}),\"groups\":API.groups.getById({\"group_ids\":groupsIds,\"fields\":\"photo_100,photo_50,verified,has_photo,sex\"}),\"profiles\":API.users.get({\"user_ids\":usersIds,\"fields\":\"photo_100,photo_50,verified,has_photo,sex\"})};";
    }

    public void setLike(final PostCountItem item){
        if(getInstance().isLogin()){
            new Thread(new Runnable() {
                @Override
                public void run() {
                    VKParams params = new VKParams("execute");
                    // The script toggles the like server-side. It checks likes.isLiked, calls
                    // likes.add when the post is not liked, otherwise likes.delete, and returns 1
                    // or 0 accordingly.
                    params.put("code", "var params = {\"type\":\"post\",\"owner_id\":Args.owner_id,\"item_id\":Args.item_id};var isLike = API.likes.isLiked(params); var is = parseInt(isLike.liked); if (is == 0) { API.likes.add(params); return 1;} else { API.likes.delete(params); return 0;}");
                    params.put("owner_id", item.ownerId);
                    params.put("item_id", item.postId);
                    // The result is not read, and nothing is reported to the caller. When not
                    // logged in, the method does nothing.
                    VKAPI.getInstance().api(params);
                }
            }).start();
        }
    }

    /**
     * Asks for a message through Helper.getMsg first. A progress dialog stays up while the request
     * runs on a background thread.
     */
    public void sendWall(final Context context, final String itemId, final int ownerId, final BaseActivity.OnShareCallBack onShareCallBack) {
        Helper.getMsg(context, new Helper.OnMsgListener() {
            @Override
            public void onMsg(final String msg) {
                final ProgressDialog progressDialog = ProgressDialog.show(context, "", "Загрузка..", true);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        VKParams params;
                        // Ids starting with "wall" are reposted as an object; anything else is
                        // attached to a new post on ownerId's wall.
                        boolean isPost = itemId.startsWith("wall");
                        if (isPost) {
                            params = new VKParams("wall.repost");
                            params.put("message", String.valueOf(msg));
                            params.put("object", itemId);
                            // A negative ownerId means a group, so its absolute value goes in as
                            // group_id; for -42 the repost targets group 42.
                            if (ownerId < 0)
                                params.put("group_id", Math.abs(ownerId));
                        } else {
                            params = new VKParams("wall.post");
                            params.put("message", String.valueOf(msg));
                            params.put("attachments", itemId);
                            params.put("owner_id", ownerId);
                        }
                        JSONObject response = VKAPI.getInstance().api(params);
                        String text;
                        boolean error;
                        // Success is judged only by a post_id key in the unwrapped response. A
                        // null response, or any other shape, counts as a failure.
                        if (response != null && response.has("post_id")) {
                            text = "Отправлено";
                            error = false;
                        } else {
                            text = "Ошибка отправки";
                            error = true;
                        }
                        Helper.runOnUIThread(new Runnable() {
                            @Override
                            public void run() {
                                try{
                                    // Errors stay on screen longer (LENGTH_LONG) than the success
                                    // toast. Failures from an activity that is already gone are
                                    // ignored so that the callback still runs.
                                    Toast.makeText(context, text, error ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
                                    progressDialog.dismiss();
                                } catch (Throwable ignore){}
                                // The callback fires whether or not the post succeeded.
                                if(onShareCallBack != null){
                                    onShareCallBack.onShare(itemId, ownerId);
                                }
                            }
                        });
                    }
                }).start();
            }
        }, true);
    }

    public void getAdminGroups(final OnLoadList onLoadList){
        new Thread(new Runnable() {
            @Override
            public void run() {
                final ArrayList<OwnerObject> groups = new ArrayList<>();
                VKParams params = new VKParams("execute");
                // The script lists groups the user administers, edits or belongs to. It appends
                // one fixed group id when the user is not its admin.
                params.put("code", "var admins = API.groups.get({\"filter\":\"admin,editor,groups\",\"extended\":1,\"fields\":\"photo_50,photo_100,has_photo,sex,verified,can_post\"}).items;var pred = API.groups.getById({\"group_ids\":123681524,\"fields\":\"photo_50,photo_100,has_photo,sex,verified,can_post\"});if (parseInt(pred[0].is_admin) == 0) {admins = admins + pred;}return {\"items\":admins};");
                int count = 0;
                try {
                    JSONArray response = VKAPI.getInstance().api(params).getJSONArray("items");
                    OwnerObject.parsePages(response);
                    JSONObject item;
                    for(int i = 0; i < response.length(); i++){
                        item = response.getJSONObject(i);
                        // A group is kept when it has that fixed id or reports can_post equal to
                        // 1. count therefore always equals groups.size().
                        if(item.getInt("id") == 123681524 || (item.has("can_post") && item.getInt("can_post") == 1)){
                            groups.add(OwnerObject.parse(item));
                            count++;
                        }
                    }
                } catch (Throwable ignore) {}
                // fCount is a final copy, so the UI-thread runnable can read it. On any failure
                // the callback gets an empty list with count 0.
                final int fCount = count;
                Helper.runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        onLoadList.onLoad(groups, 0, fCount);
                    }
                });
            }
        }).start();
    }

    public OwnerObject getOwner(int owner_id) {
        // An owner missing from the cache gets a fresh OwnerObject built from the id. That object
        // is not stored in the map.
        return owners.containsKey(owner_id) ? owners.get(owner_id) : new OwnerObject(owner_id);
    }

    // Written by API and storage threads while searchOwner reads it; kept in id order.
    private static ConcurrentSkipListMap<Integer, OwnerObject> owners = new ConcurrentSkipListMap<>();

    /**
     * Owners are keyed by id, so a later object with the same id replaces the earlier one.
     */
    public void addOwner(OwnerObject owner) {
        owners.put(owner.id, owner);
    }

    /**
     * Overwrites the static userId and accessToken with the persisted values, so a saved login
     * survives a restart.
     */
    public VKAPI() {
        SharedPreferences preferences = Application.context.getSharedPreferences("sdk", Context.MODE_PRIVATE);
        userId = preferences.getInt("user_id", 0);
        accessToken = preferences.getString("access_token", null);
        String language = Locale.getDefault().getLanguage();
        // Languages outside this list of eight fall back to "en"; for example, "fr" sends lang=en.
        switch (language) {
            case "uk":
            case "ru":
            case "be":
            case "en":
            case "es":
            case "fi":
            case "de":
            case "it":
                lang = language;
                break;
            default:
                lang = "en";
                break;
        }
        // Runs last, after the login state and language are set.
        VKStorage.getInstance().loadOwners();
    }

    /**
     * Only userId is checked; a missing token does not count as logged out.
     */
    public boolean isLogin() {
        return userId != 0;
    }

    public void setLogin(String at, int id) {
        // An id of 0 logs out. It clears memory and preferences, deletes the owners, lists and
        // json_data tables, and then posts AppCenter.reInit on the UI thread.
        if (id == 0) {
            userId = 0;
            accessToken = null;
            Application.context.getSharedPreferences("sdk", Context.MODE_PRIVATE).edit().putString("access_token", null).putInt("user_id", 0).apply();
            SQLiteDatabaseFixed db = null;
            try {
                db = SQLiteDatabaseFixed.instance();
                db.delete("owners");
                db.delete("lists");
                db.delete("json_data");
            } catch (Throwable ignore) {}
            // The database is closed even when a delete threw, as long as instance() returned one.
            if (db != null) {
                db.close();
            }
            Helper.runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    AppCenter.getInstance().sendEvent(AppCenter.reInit);
                }
            });
        } else {
            userId = id;
            accessToken = at;
            Application.context.getSharedPreferences("sdk", Context.MODE_PRIVATE).edit().putString("access_token", accessToken).putInt("user_id", id).apply();
        }
    }

    public JSONObject api(VKParams params) {
        String response = null;
        // Without a login, only wall.get and wall.search are sent. Every other method returns null
        // without touching the network.
        if(isLogin() || params.method.equals("wall.get") || params.method.equals("wall.search")) {
            if(!TextUtils.isEmpty(accessToken) ){
                params.put("access_token", accessToken);
            }
            // A v or lang that the caller already set is kept; the defaults only fill gaps.
            if(!params.isKey("v")){
                params.put("v", "5.52");
            }
            if(!params.isKey("lang")){
                params.put("lang", lang);
            }
            // The system property vk.api, when set, replaces the default base URL, and the method
            // name is appended to it.
            final String url = System.getProperty("vk.api", baseUrl) + params.method;
            final String body = params.toString();
            // Up to five attempts, but only a null body from connection() leads to another try.
            // Any parsed reply returns from inside the loop.
            for (int i = 1; i <= 5; i++) {
                try {
                    response = connection(url, body);
                    Log.e("VKAPI", "response: " + response);
                    if (response == null)
                        continue;
                    JSONObject json = new JSONObject(response);
                    if (json.has("response")) {
                        Object resp = json.get("response");
                        // The reply is normalised to a JSONObject. An object is used as is, an
                        // integer 5 becomes {"id":5}, and an array becomes {"items":[...]}. Any
                        // other type leaves the whole outer object, "response" key included.
                        if(resp instanceof JSONObject){
                            json = (JSONObject) resp;
                        } else if(resp instanceof Integer){
                            json = new JSONObject();
                            json.put("id", resp);
                        } else if (resp instanceof JSONArray){
                            json = new JSONObject();
                            json.put("items", resp);
                        }
                        // Profiles, groups and chats are passed to OwnerObject.parsePages and
                        // removed, so callers see only the remaining keys, such as items.
                        if (!json.isNull("profiles") && json.get("profiles") instanceof JSONArray) {
                            JSONArray result = json.getJSONArray("profiles");
                            OwnerObject.parsePages(result);
                            json.remove("profiles");
                        }
                        if (!json.isNull("groups") && json.get("groups") instanceof JSONArray) {
                            JSONArray result = json.getJSONArray("groups");
                            OwnerObject.parsePages(result);
                            json.remove("groups");
                        }
                        if (!json.isNull("chats") && json.get("chats") instanceof JSONArray) {
                            JSONArray result = json.getJSONArray("chats");
                            OwnerObject.parsePages(result);
                            json.remove("chats");
                        }
                        return json;
                    } else if (json.has("error")) {
                        JSONObject error = json.getJSONObject("error");
                        int error_code = error.getInt("error_code");
                        switch (error_code) {
                            case 7:
                                break;
                            // КАПЧА
                            case 14:
                            // СПАМ
                            case 9:
                            case 6:
                            case 1:
                            case 10:
                                Helper.runOnUIThread(new Runnable() {
                                    @Override
                                    public void run() {
                                    }
                                });
                                break;
                            case 17:
                                //validation_required
                                error.getString("redirect_uri");
                                Helper.runOnUIThread(new Runnable() {
                                    @Override
                                    public void run() {
                                    }
                                });
                                break;
                            // Error 24 resends the same params with confirm=1 through a recursive
                            // call, whose result is returned directly.
                            case 24:
                                params.put("confirm", 1);
                                return api(params);
                            // NOT LOGIN
                            case 5:
                                // Error 5 clears the stored login through setLogin(null, 0); the
                                // call still returns null.
                                getInstance().setLogin(null, 0);
                                break;
                        }
                        // Every error reply returns null, including codes with no case above.
                        return null;
                    }
                    return null;
                } catch (Throwable e) {
                    // An interrupted request, matched by the exception text, returns null at once.
                    // Any other exception, such as bad JSON, stops the retries.
                    if (String.valueOf(e).contains("InterruptedIOException"))
                        return null;
                    Log.e("VKAPI", String.valueOf(e));
                    break;
                }
            }
            Log.e("VKAPI", "null");
            return null;
        }
        Log.e("VKAPI", "go login");
        return null;
    }

    /**
     * Returns the body as a string, or null on any failure, which api() treats as a reason to try
     * again.
     */
    private String connection(String url, String body) {
        HttpURLConnection connection = null;
        // the body carries the access token, so only the url is logged
        Log.e("VKAPI", "send: " + url);
        String response = null;
        try {
            long startTime = System.nanoTime();
            // Both the connect and read timeouts are 30 s. Caching is off, and the request is a
            // POST with the params as its body.
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            connection.setUseCaches(false);
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setRequestMethod("POST");
            OutputStream os = connection.getOutputStream();
            os.write(body.getBytes("UTF-8"));
            // A code of -1 means no valid HTTP reply. HttpURLConnection also throws from
            // getInputStream for error statuses, so both end as a null return.
            int code = connection.getResponseCode();
            if (code == -1) {
                throw new IOException("Network error");
            }
            InputStream is = new BufferedInputStream(connection.getInputStream(), 8192);
            // A gzip Content-Encoding wraps the buffered stream in GZIPInputStream before text
            // decoding.
            String enc = connection.getHeaderField("Content-Encoding");
            if (enc != null && enc.equalsIgnoreCase("gzip")) {
                is = new GZIPInputStream(is);
            }
            InputStreamReader r = new InputStreamReader(is);
            StringWriter sw = new StringWriter();
            char[] buffer = new char[1024];
            try {
                // Reads 1024 characters at a time until end of stream; the stream is closed even
                // if a read fails.
                for (int n; (n = r.read(buffer)) != -1; ) {
                    sw.write(buffer, 0, n);
                }
            } finally {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            long endTime = System.nanoTime();
            // Logs the elapsed time in nanoseconds, measured from opening the connection to the
            // end of reading.
            Log.e("APIDuration", "default: " + String.valueOf(endTime - startTime));
            response = sw.toString();
        } catch (Throwable t) {
            Log.e("VKAPI", String.valueOf(t));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return response;
    }

    /**
     * Returns null when ownerId is 0 or when the lookup fails in any way.
     */
    public AudioObject getAudio(int ownerId, int audioId){
        AudioObject item = null;
        if(ownerId != 0){
            VKParams get = new VKParams("audio.getById");
            // The id pair is joined with an underscore; owner 5 and audio 17 give "5_17".
            get.put("audios", ownerId+"_"+audioId);
            try{
                // api() wraps the returned array as items, so the first element is the requested
                // audio.
                item = AudioObject.newInstance(getInstance().api(get).getJSONArray("items").getJSONObject(0));
            } catch (Throwable ignore){}
        }
        return item;
    }

    /**
     * When update is true, the cache is bypassed. A cached main_page is used only when it contains
     * "new". Otherwise the page is fetched and, when the request succeeds, stored.
     */
    public ArrayList getMainNew(boolean update){
        ArrayList<Object> items = new ArrayList<>();
        JSONObject response;
        // An empty object lacks "new", so update always forces a network request.
        if(update) response = new JSONObject();
        else response = VKStorage.getInstance().getJSON("main_page");
        if(response == null || !response.has("new")){
            VKParams get = new VKParams("execute");
            get.put("code", VKExecutes.getNew());
            response = getInstance().api(get);
            // A failed request (null) keeps the page stored before.
            if (response != null)
                VKStorage.getInstance().setJSON("main_page", response);
        }
        try{
            // The posts section is optional. Up to 20 posts are parsed, and Helper.audiosPosts
            // turns them into list items under the title.
            if (response.has("posts")) {
                JSONArray array = response.getJSONArray("posts");
                items.add(new TitleObject("Новинки"));
                ArrayList<PostObject> posts = new ArrayList<>();
                for(int i = 0; i < Math.min(20, array.length()); i++){
                    posts.add(PostObject.parse(array.getJSONObject(i)));
                }
                items.addAll(Helper.audiosPosts(posts));
                // After the audio items, the first post is added once more as an item of its own.
                // An empty posts array throws here and ends in the catch.
                items.add(PostObject.parse(array.getJSONObject(0)));
                items.add(new ShadowObject());
            }
            // The popular, new, recommendations and feed keys are read with getJSONArray, so a
            // response missing any of them throws into the catch.
            JSONArray array = response.getJSONArray("popular");
            items.add(new TitleObject("Популярно сейчас"));
            // At most 3 popular items are read.
            for(int i = 0; i < Math.min(3, array.length()); i++){
                items.add(AudioObject.newInstance(array.getJSONObject(i)));
            }
            items.add(new MoreObject(1));

            array = response.getJSONArray("new");
            JSONObject o;
            NewObject obj;
            ArrayList<NewObject> newObjects = new ArrayList<>();
            // Up to 10 entries are read, and those that NewObject.parse maps to null are dropped.
            for(int i = 0; i < Math.min(10, array.length()); i++){
                o = array.getJSONObject(i);
                obj = NewObject.parse(PostObject.parse(o));
                if(obj != null){
                    newObjects.add(obj);
                }
            }
            // The monthly block appears only when more than 5 entries survive; for example, 6 of
            // 10 shows it, while 5 leaves it out.
            if(newObjects.size() > 5) {
                items.add(new ShadowObject());
                items.add(new TitleObject("Новинки месяца"));
                items.add(new NewBlock(newObjects));
            }
            items.add(new ShadowObject());
            items.add(new TitleObject("Возможно, вам понравится"));

            array = response.getJSONArray("recommendations");
            for(int i = 0; i < Math.min(3, array.length()); i++){
                items.add(AudioObject.newInstance(array.getJSONObject(i)));
            }
            // Each section's more marker gets its own argument: 1 for popular, 2 for
            // recommendations, 3 for the feed.
            items.add(new MoreObject(2));

            items.add(new ShadowObject());
            array = response.getJSONArray("feed");
            // The news section, with an ad first when BaseActivity.showAds is set, is added only
            // for a non-empty feed of up to 20 posts.
            if(array.length() > 0){
                items.add(new TitleObject("Новости"));
                if(BaseActivity.showAds) {
                    items.add(new AdsClass());
                }
                ArrayList<PostObject> posts = new ArrayList<>();
                for(int i = 0; i < Math.min(20, array.length()); i++){
                    posts.add(PostObject.parse(array.getJSONObject(i)));
                }
                items.addAll(Helper.audiosPosts(posts));
                items.add(new MoreObject(3));
            }
        } catch (Throwable ignore){
            // Without update, a parse failure tries once more with a fresh request. With update,
            // what was read so far is returned (nothing when the request failed).
            if (!update)
                items = getMainNew(true);
        }
        return items;
    }
}
