/*
 * Caches app data in a local SQLite database and merges audio from three sources into paged track
 * lists. It stores keyed JSON objects, cached lists, owner records and downloaded-file records.
 * Most writes are posted to storageThread, while getJSON, getList and getAudios read on the
 * caller's thread. getAudios takes a page from the files table and tops it up from the VK cache
 * folder through getFromVK and from MediaStore through getFromPhone. The shared showFiles list
 * drops repeated file names, and countFiles, filled by loadFiles, shifts the other sources'
 * offsets. getInstance gives the single shared instance.
 */
package join.condi.audios.sdk;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

import join.condi.audios.AppCenter;
import join.condi.audios.AppSettings;
import join.condi.audios.Application;
import join.condi.audios.DispatchQueue;
import join.condi.audios.Helper;
import join.condi.audios.PostCountItem;
import join.condi.audios.SQLiteDatabaseFixed;
import join.condi.audios.SortDate;
import join.condi.audios.audioinfo.AudioInfo;
import join.condi.audios.sdk.objects.AudioObject;
import join.condi.audios.sdk.objects.OwnerObject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VKStorage extends SQLiteOpenHelper {

    private static final String LOG = "VKStorage";
    /**
     * Raised by loadFiles once per stored file and never reset there. getFromVK and getFromPhone
     * subtract it from their offset so paging continues after the files rows.
     */
    public static int countFiles = 0;
    /**
     * Volatile so the unlocked first read in getInstance sees a fully built instance published by
     * another thread.
     */
    private static volatile VKStorage Instance = null;
    /**
     * Background queue that the posting methods hand their work to; the constructor raises its
     * thread priority.
     */
    public DispatchQueue storageThread = new DispatchQueue("VKStorage");
    /**
     * The "storage" preferences, holding one read counter per cached list under the key "list_"
     * plus the list id.
     */
    private SharedPreferences preferences;

    public VKStorage(Context context) {
        // Database file "VKStorage" at schema version 1, so onCreate builds the tables once and
        // onUpgrade is never reached while the version stays 1.
        super(context, "VKStorage", null, 1);
        preferences = context.getSharedPreferences("storage", Context.MODE_PRIVATE);
        storageThread.setPriority(Thread.MAX_PRIORITY);
    }

    /**
     * Queues removal of the stored files row whose itemId matches; the in-memory registry kept by
     * Application is not touched here.
     */
    public void deleteFile(final String itemId) {
        storageThread.postRunnable(new Runnable() {
            @Override
            public void run() {
                SQLiteDatabaseFixed db = null;
                try {
                    db = SQLiteDatabaseFixed.instance();
                    db.delete("files", "itemId = ?", new String[]{String.valueOf(itemId)});
                } catch (Throwable e) {
                    // Failures are only logged; the database handle is still closed below whenever
                    // it was obtained.
                    Log.e(LOG, String.valueOf(e));
                }
                if (db != null) {
                    db.close();
                }
            }
        });
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The autoincrement positions keys record insertion order; getList sorts on it and
        // getAudios pages on it newest first. owners is keyed by the owner's own id, so addOwners
        // can overwrite a row with replace.
        db.execSQL("create table owners (owner_id integer primary key autoincrement, json blob);");
        db.execSQL("create table files (positions integer primary key autoincrement, json blob, itemId text, _uri text);");
        db.execSQL("create table lists (positions integer primary key autoincrement, itemId text, data blob, listId text);");
        db.execSQL("create table json_data (positions integer primary key autoincrement, key text, json blob);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Runs on the caller's thread rather than storageThread. It drops the cached main page JSON
     * and the wall list of item.ownerId, so both are fetched again on the next load.
     */
    public void updatePostCount(PostCountItem item) {
        SQLiteDatabaseFixed db = null;
        try {
            db = SQLiteDatabaseFixed.instance();
            db.delete("json_data", "key = ?", new String[]{"main_page"});
            db.delete("lists", "listId = ?", new String[]{"owner_wall" + item.ownerId});
        } catch (Throwable ignored) {

        }
        if (db != null) {
            db.close();
        }
    }

    /**
     * Tries to open the writable database. If the first attempt throws, it sleeps for a random
     * time from Helper.rand(1000, 5000), passed to Thread.sleep as milliseconds, then tries once
     * more and lets a second failure propagate to the caller.
     */
    public SQLiteDatabase open() {
        try {
            return getWritableDatabase();
        } catch (Throwable ignored) {
        }

        try {
            Thread.sleep(Helper.rand(1000, 5000));
        } catch (InterruptedException ignored) {
        }

        return getWritableDatabase();
    }

    /**
     * Returns the stored object for key, or null when no row exists or parsing fails. If several
     * rows share the key, the loop keeps the last one read, though setJSON deletes old rows before
     * inserting.
     */
    public JSONObject getJSON(String key) {
        SQLiteDatabaseFixed db = null;
        Cursor cursor = null;
        JSONObject result = null;
        try {
            db = SQLiteDatabaseFixed.instance();
            cursor = db.query("json_data", new String[]{"json"}, "key = ?", new String[]{String.valueOf(key)}, null);
            if (cursor != null && cursor.moveToFirst()) {
                int jsonIndex = cursor.getColumnIndex("json");
                do {
                    result = new JSONObject(cursor.getString(jsonIndex));
                } while (cursor.moveToNext());
            }
        } catch (Throwable e) {
            Log.e(LOG, String.valueOf(e));
        }
        // Closed after the catch, so a stored "null" or broken text that throws above leaves no
        // cursor open.
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        if (db != null) {
            db.close();
        }
        return result;
    }

    /**
     * Replaces the value for key: old rows are deleted before the insert, so a key holds at most
     * one row written here. A null json is stored as the text "null", which getJSON then fails to
     * parse and reports as null.
     */
    public void setJSON(final String key, final JSONObject json) {
        storageThread.postRunnable(new Runnable() {
            @Override
            public void run() {
                SQLiteDatabaseFixed db = null;
                try {
                    db = SQLiteDatabaseFixed.instance();
                    db.delete("json_data", "key = ?", new String[]{String.valueOf(key)});
                    ContentValues values = new ContentValues();
                    values.put("json", String.valueOf(json));
                    values.put("key", key);
                    db.insert("json_data", values);
                } catch (Throwable e) {
                    Log.e(LOG, String.valueOf(e));
                }
                if (db != null) {
                    db.close();
                }
            }
        });
    }

    /**
     * Queued on storageThread. The cached list of the current user, "owner" plus VKAPI.userId, is
     * cleared first so the next load fetches it anew. Then audio.add is sent with the given owner
     * and audio id, and the UI is told to refresh.
     */
    public void add(final int ownerId, final int id) {
        storageThread.postRunnable(new Runnable() {
            @Override
            public void run() {
                Helper.showUIMsg("Добавляю...");
                SQLiteDatabaseFixed db = null;
                try {
                    db = SQLiteDatabaseFixed.instance();
                    db.delete("lists", "listId = ?", new String[]{"owner" + VKAPI.userId});

                } catch (Throwable e) {
                    Log.e(LOG, String.valueOf(e));
                }
                if (db != null) {
                    db.close();
                }

                VKParams params = new VKParams("audio.add");
                params.put("audio_id", id);
                params.put("owner_id", ownerId);
                VKAPI.getInstance().api(params);
                Helper.runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        // Posted to the UI thread because Toast and list listeners need it;
                        // UPDATE_LIST makes screens reload, and they now miss the cleared cache.
                        AppCenter.getInstance().sendEvent(AppCenter.UPDATE_LIST);
                        Toast.makeText(Application.context, "Добавлено", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    /**
     * Mirror of add for the current user's own track: audio.delete is sent first, then the user's
     * cached list is dropped, then the UI is told to refresh.
     */
    public void delete(final int id) {
        storageThread.postRunnable(new Runnable() {
            @Override
            public void run() {
                Helper.showUIMsg("Удаляю...");
                SQLiteDatabaseFixed db = null;
                VKParams params = new VKParams("audio.delete");
                params.put("owner_id", VKAPI.userId);
                params.put("audio_id", id);
                VKAPI.getInstance().api(params);
                try {
                    db = SQLiteDatabaseFixed.instance();
                    db.delete("lists", "listId = ?", new String[]{"owner" + VKAPI.userId});
                } catch (Throwable e) {
                    Log.e(LOG, String.valueOf(e));
                }
                if (db != null) {
                    db.close();
                }
                Helper.runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        AppCenter.getInstance().sendEvent(AppCenter.UPDATE_LIST);
                        Toast.makeText(Application.context, "Удалено", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    /**
     * Resets the list's read counter at once on the caller's thread, so getList's staleness count
     * starts over even before the queued write runs.
     */
    public void setList(final String listId, final JSONArray array) {
        preferences.edit().putInt("list_" + listId, 0).apply();
        storageThread.postRunnable(new Runnable() {
            @Override
            public void run() {
                SQLiteDatabaseFixed db = null;
                try {
                    db = SQLiteDatabaseFixed.instance();
                    // Old rows go before the new ones are written, so the list is replaced and not
                    // appended to. The itemId column is left empty for list rows.
                    db.delete("lists", "listId = ?", new String[]{listId});
                    db.startTransaction();
                    for (int i = 0; i < array.length(); i++) {
                        ContentValues values = new ContentValues();
                        // Each element is stored as its text form; a JSON object becomes its JSON
                        // text and a number becomes its digits, which getList later turns back
                        // into the matching type.
                        values.put("data", String.valueOf(array.get(i)));
                        values.put("listId", listId);
                        db.insert("lists", values);
                    }
                    db.endTransaction();
                } catch (Throwable e) {
                    Log.e(LOG, String.valueOf(e));
                }
                if (db != null) {
                    db.close();
                }
            }
        });
    }

    /**
     * Returns the read counter that getList raises on each read and setList resets, or 0 when it
     * was never set.
     */
    public int getCount(String listId) {
        return preferences.getInt("list_" + listId, 0);
    }

    /**
     * Lets a caller set the read counter directly, moving the point at which getList next returns
     * an empty list.
     */
    public void setCount(String listId, int count) {
        preferences.edit().putInt("list_" + listId, count).apply();
    }

    public JSONArray getList(final String listId) {
        // After a random number of reads the cached list is treated as stale and an empty one is returned
        int count = preferences.getInt("list_" + listId, 0) + 1;
        if (count > Helper.rand(11, 24)) {
            preferences.edit().putInt("list_" + listId, 0).apply();
            return new JSONArray();
        }
        preferences.edit().putInt("list_" + listId, count).apply();

        SQLiteDatabaseFixed db = null;
        JSONArray result = new JSONArray();
        Cursor cursor = null;
        try {
            db = SQLiteDatabaseFixed.instance();
            // Ordered by positions ascending, so elements come back in the order setList inserted
            // them.
            cursor = db.query("lists", new String[]{"data"}, "listId = ?", new String[]{String.valueOf(listId)}, "positions");
            if (cursor != null && cursor.moveToFirst()) {
                int dataIndex = cursor.getColumnIndex("data");
                do {
                    try {
                        result.put(new JSONObject(cursor.getString(dataIndex)));
                    } catch (JSONException e) {
                        // A row holding a bare number makes the JSONObject constructor throw with
                        // a message naming the Integer type; only those rows are kept, as ints.
                        // Any other unparsable row is dropped.
                        if (String.valueOf(e).contains("Integer")) {
                            result.put(Helper.parseInt(cursor.getString(dataIndex)));
                        }
                    }
                } while (cursor.moveToNext());
            }
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        } catch (Throwable e) {
            Log.e(LOG, String.valueOf(e));
        }
        if (db != null) {
            db.close();
        }
        Log.e(LOG, "result:" + result);
        return result;
    }

    /**
     * File names already returned during the current paging pass. It is shared by getAudios,
     * getFromVK and getFromPhone, so each file appears once across all sources. It is cleared when
     * offset is 0 (showAllList on or off) or when a page comes back empty.
     */
    private ArrayList<String> showFiles = new ArrayList<>();

    /**
     * offset -1 returns every files row with no VK cache or phone merge; loadFiles uses this. -2,
     * forced by showAllList, returns every row plus the whole VK cache and phone library. Any
     * other offset returns one page of 25 rows, newest first.
     */
    public ArrayList<AudioObject> getAudios(int offset) {
        // Read before showAllList replaces the offset, so a whole-list load starts a new pass too.
        if (offset == 0)
            showFiles = new ArrayList<>();
        if (AppSettings.showAllList) {
            offset = -2;
        }

        ArrayList<AudioObject> result = new ArrayList<>();
        SQLiteDatabaseFixed db = null;
        Cursor cursor = null;
        try {
            db = SQLiteDatabaseFixed.instance();
            // The paging clause is passed in the order-by slot, so the query ends with LIMIT and
            // OFFSET; with offset 50 it returns rows 50 to 74 counted from the newest. For -1 and
            // -2 no clause is given and all rows come back.
            cursor = db.query("files", new String[]{"json", "_uri"}, null, null, offset == -1 || offset == -2 ? null : "positions DESC LIMIT 25 OFFSET " + offset);
            if (cursor != null && cursor.moveToFirst()) {
                int jsonIndex = cursor.getColumnIndex("json");
                int uriIndex = cursor.getColumnIndex("_uri");
                do {
                    AudioObject audioObject = AudioObject.parse(cursor.getString(jsonIndex));
                    // Only rows that parse to a file-backed track whose path Helper.isFile accepts
                    // are returned; other rows stay in the table but are skipped.
                    if (audioObject != null && audioObject.isFile && Helper.isFile(audioObject.file)) {
                        audioObject.uri = cursor.getString(uriIndex);
                        // Duplicates are matched by file name alone, so two paths ending in the
                        // same name count as one track.
                        if (showFiles.indexOf(Helper.getFileName(audioObject.file)) == -1) {
                            showFiles.add(Helper.getFileName(audioObject.file));
                            result.add(audioObject);
                        }
                    }
                } while (cursor.moveToNext());
            }
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        } catch (Throwable e) {
            Log.e(LOG, String.valueOf(e));
        }
        if (db != null) {
            db.close();
        }
        // Offset -1 stops here with stored files only, so loadFiles counts and registers just
        // those rows unless showAllList has turned the offset into -2.
        if (offset != -1) {
            if (AppSettings.showAllList) {
                // In whole-list mode both sources are read from the start; their own offset
                // handling ignores the value passed when showAllList is on.
                result.addAll(getFromVK(0));
                result.addAll(getFromPhone(0));
                if (result.size() == 0)
                    showFiles = new ArrayList<>();
            } else {
                // Sources are tried in order and each is only asked while the page holds fewer
                // than 25 tracks. Each adds up to its own page size, so a page can exceed 25; for
                // example 10 file rows plus 25 cache files gives 35.
                if (25 > result.size()) {
                    result.addAll(getFromVK(offset));
                }
                if (25 > result.size()) {
                    result.addAll(getFromPhone(offset));
                }
                // An empty page ends the pass, so the seen-name list is cleared and the next
                // request starts with no names excluded.
                if (result.size() == 0)
                    showFiles = new ArrayList<>();
            }
        }
        return result;
    }

    /**
     * Builds tracks from the files in the VK cache folder returned by Helper.getVKCacheDir. An
     * empty list comes back when storage read permission is missing, and a failure partway returns
     * the tracks made so far.
     */
    public ArrayList<AudioObject> getFromVK(int offset) {
        if (AppSettings.showAllList)
            offset = 0;
        else {
            offset -= countFiles;
            if (offset < 0)
                offset = 0;
        }
        ArrayList<AudioObject> result = new ArrayList<>();
        if (ContextCompat.checkSelfPermission(Application.context, android.Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            try {
                File dir = Helper.getVKCacheDir();
                File[] files = dir.listFiles();
                // File.listFiles gives no set order, so which files fall on a given page depends
                // on the order the platform returns.
                if (files.length != 0) {
                    // In paged mode 25 indexes from the offset are read; offset 25 reads 25 to 49.
                    for (int i = offset; i < (AppSettings.showAllList ? files.length : Math.min(offset + 25, files.length)); i++) {
                        File file = files[i];
                        String path = file.getAbsolutePath();
                        String[] parts = path.split("/");
                        // Names are expected as "<owner>_<id>...". For example, "123_456" gives
                        // owner 123 and id 456. A name with no underscore throws at parts[1]
                        // and ends the scan.
                        parts = parts[parts.length - 1].split("_");
                        AudioObject audioObject = new AudioObject();
                        audioObject.owner_id = Helper.parseInt(parts[0]);
                        audioObject.id = Helper.parseInt(parts[1]);
                        audioObject.itemId = audioObject.owner_id + "_" + audioObject.id;
                        // Tracks known to Application from another file (downloaded by this app)
                        // are skipped. This cache file itself is known to Application after the
                        // first page load; it is read again, so that it stays in later loads.
                        AudioObject audio = Application.getFile(audioObject.itemId);
                        // A cache file is accepted when no track with this id is registered, or
                        // when the registered track points at this very file.
                        if (audio == null || file.getAbsolutePath().equals(audio.file)) {
                            audioObject.file = file.getAbsolutePath();
                            if (showFiles.indexOf(Helper.getFileName(audioObject.file)) == -1) {
                                showFiles.add(Helper.getFileName(audioObject.file));
                                audioObject.from_VK = false;
                                // Cache files get a placeholder title, artist and zero duration
                                // first, so a file AudioInfo cannot read still appears as
                                // "<unknown> - <unknown>".
                                audioObject.date = file.lastModified();
                                audioObject.duration = 0;
                                audioObject.title = "<unknown>";
                                audioObject.artist = "<unknown>";

                                AudioInfo audioInfo = AudioInfo.getAudioInfo(file, "");
                                if (audioInfo != null) {
                                    // The cast applies before the division, so the value from
                                    // getDuration is cut to int and then divided by 1000.
                                    audioObject.duration = (int) audioInfo.getDuration() / 1000;
                                    audioObject.title = audioInfo.getTitle();
                                    audioObject.artist = audioInfo.getArtist();
                                }
                                if (TextUtils.isEmpty(audioObject.title))
                                    audioObject.title = "<unknown>";
                                if (TextUtils.isEmpty(audioObject.artist))
                                    audioObject.artist = "<unknown>";
                                StringBuilder sb = new StringBuilder();
                                sb.append(audioObject.artist);
                                sb.append(" ");
                                sb.append("-");
                                sb.append(" ");
                                sb.append(audioObject.title);
                                // fileName is set to "owner_id" plus "_" plus "id", without the
                                // folder or any extension of the cached file.
                                audioObject.fileName = audioObject.owner_id + "_" + audioObject.id;
                                // Example: artist "<unknown>" and title "Song" give "<unknown> -
                                // Song"; longer text is shortened by Helper.truncate to a limit of
                                // 30.
                                audioObject.oneTitle = Helper.truncate(String.valueOf(sb), 30);
                                audioObject.init();
                                // Registering the track with Application lets later calls match it
                                // by itemId, both here and elsewhere in the app.
                                Application.addFile(audioObject, false);
                                result.add(audioObject);
                            }
                        }

                    }
                }
            } catch (Throwable ignored) {

            }
        }
        return result;
    }

    /**
     * Reads the device media library, external volume first and internal volume second, keeping
     * music entries only. Without storage read permission it returns an empty list.
     */
    public ArrayList<AudioObject> getFromPhone(int offset) {
        if (AppSettings.showAllList)
            offset = 0;
        else {
            offset -= countFiles;
            if (offset < 0)
                offset = 0;
        }
        ArrayList<AudioObject> result = new ArrayList<>();
        if (ContextCompat.checkSelfPermission(Application.context, android.Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {

            String[] proj = {MediaStore.Audio.Media._ID, MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.TITLE,
                    MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.DURATION, MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.DATE_ADDED};
            for (int k = 0; k < 2; k++) {
                Cursor musicCursor = null;
                try {
                    // In paged mode each volume gives at most 50 rows from the offset, newest
                    // added first, so one call can return up to 100 tracks before filtering.
                    musicCursor = Application.context.getContentResolver().query(k == 0 ? MediaStore.Audio.Media.EXTERNAL_CONTENT_URI : MediaStore.Audio.Media.INTERNAL_CONTENT_URI, proj, MediaStore.Audio.Media.IS_MUSIC + " != 0", null, AppSettings.showAllList ? MediaStore.Audio.Media.DATE_ADDED + " DESC" : MediaStore.Audio.Media.DATE_ADDED + " DESC LIMIT 50 OFFSET " + offset);

                    SQLiteDatabase db = VKStorage.getInstance().getWritableDatabase();
                    if (musicCursor != null) {
                        while (musicCursor.moveToNext()) {
                            AudioObject audioObject = new AudioObject();
                            // Column indexes follow the projection order: 0 is the media id, 1 the
                            // artist, 2 the title, 3 the file path, 4 the duration and 6 the date
                            // added.
                            audioObject.file = musicCursor.getString(3);
                            if (showFiles.indexOf(Helper.getFileName(audioObject.file)) == -1) {
                                // The name is marked as seen before the duration check, so a clip
                                // of 20 seconds or less is not returned and also blocks any later
                                // file with the same name in this pass.
                                showFiles.add(Helper.getFileName(audioObject.file));
                                audioObject.id = musicCursor.getInt(0);
                                audioObject.owner_id = VKAPI.userId;
                                audioObject.from_VK = false;
                                audioObject.artist = musicCursor.getString(1);
                                audioObject.title = musicCursor.getString(2);
                                // MediaStore reports duration in milliseconds; dividing by 1000
                                // gives whole seconds, so 95500 becomes 95.
                                audioObject.duration = (int) (musicCursor.getLong(4) / 1000);
                                audioObject.date = new File(audioObject.file).lastModified();
                                // The uri is made by parsing the file path as a Uri and appending
                                // the media id as a last segment.
                                audioObject.uri = String.valueOf(Uri.withAppendedPath(Uri.parse(audioObject.file), String.valueOf(audioObject.id)));
                                if (audioObject.duration > 20) {
                                    if (TextUtils.isEmpty(audioObject.title))
                                        audioObject.title = "<unknown>";
                                    if (TextUtils.isEmpty(audioObject.artist))
                                        audioObject.artist = "<unknown>";
                                    String path = audioObject.file;
                                    String[] parts = path.split("/");
                                    audioObject.fileName = parts[parts.length - 1];
                                    StringBuilder sb = new StringBuilder();
                                    sb.append(audioObject.artist);
                                    sb.append(" ");
                                    sb.append("-");
                                    sb.append(" ");
                                    sb.append(audioObject.title);
                                    audioObject.oneTitle = Helper.truncate(String.valueOf(sb), 30);
                                    audioObject.init();

                                    Log.e("MusicFileApp", String.valueOf(Helper.getFileName(audioObject.file)));
                                    // A file Application already knows is returned as its
                                    // registered object, keeping its stored data; only new files
                                    // are registered here.
                                    AudioObject audio = Application.getFile(new File(audioObject.file));
                                    if (audio == null) {
                                        ContentValues values = new ContentValues();
                                        values.put("json", String.valueOf(audioObject));
                                        values.put("itemId", audioObject.itemId);
                                        Application.addFile(audioObject, false);
                                        result.add(audioObject);
                                    } else {
                                        result.add(audio);
                                    }
                                }
                            }
                        }
                    }
                    if (db != null)
                        db.close();
                } catch (Throwable ignored) {

                } finally {
                    if (musicCursor != null) {
                        musicCursor.close();
                    }
                }
            }
            // Results from both volumes are merged and sorted by SortDate, since each volume's
            // query was sorted on its own.
            Collections.sort(result, new SortDate());
        }
        return result;
    }

    /**
     * Queued startup load of the stored files rows. Each returned track is registered with
     * Application and counted into countFiles, which getFromVK and getFromPhone subtract from
     * their offsets when paging.
     */
    public void loadFiles() {
        storageThread.postRunnable(new Runnable() {
            @Override
            public void run() {
                // Called with -1, so when showAllList is off no cache or phone tracks are merged;
                // when it is on, getAudios switches to -2 and those tracks are counted as well.
                ArrayList<AudioObject> result = VKStorage.this.getAudios(-1);
                Log.e(LOG, String.valueOf(result));
                if (result.size() != 0) {
                    for (AudioObject obj : result) {
                        countFiles++;
                        Application.addFile(obj, false);
                    }
                }
            }
        });
    }

    /**
     * Queued save of a track's file record. The file's last-modified time becomes the track date;
     * File.lastModified gives 0 for a file that does not exist.
     */
    public void addFile(final AudioObject audioObject) {
        storageThread.postRunnable(new Runnable() {
            @Override
            public void run() {
                try {

                    File file = new File(audioObject.file);

                    audioObject.date = file.lastModified();
                    // The track is registered with Application before the database write, so it
                    // can be found by itemId even if the write fails.
                    Application.addFile(audioObject, true);
                    SQLiteDatabaseFixed db = null;

                    try {
                        db = SQLiteDatabaseFixed.instance();
                        // Delete then insert keeps a single files row per itemId, with the newest
                        // JSON.
                        db.delete("files", "itemId = ?", new String[]{audioObject.itemId});
                        ContentValues values = new ContentValues();
                        values.put("json", String.valueOf(audioObject));
                        values.put("itemId", audioObject.itemId);
                        db.insert("files", values);
                    } catch (Throwable e) {
                        Log.e(LOG, String.valueOf(e));
                    }
                    if (db != null) {
                        db.close();
                    }
                } catch (Throwable ignored) {

                }
            }
        });
    }

    /**
     * Queued save of owner records in one batch, wrapped in the helper's transaction calls.
     */
    public void addOwners(final ArrayList<OwnerObject> users) {
        storageThread.postRunnable(new Runnable() {
            @Override
            public void run() {
                SQLiteDatabaseFixed db = null;

                try {
                    db = SQLiteDatabaseFixed.instance();
                    db.startTransaction();
                    // One ContentValues object is reused; both keys are overwritten on each pass,
                    // so no value leaks from one owner into the next.
                    ContentValues values = new ContentValues();
                    for (OwnerObject user : users) {
                        values.put("json", String.valueOf(user));
                        values.put("owner_id", user.id);
                        // replace writes by the owner_id primary key, so saving the same owner
                        // twice updates its row instead of adding a second one.
                        db.replace("owners", values);
                    }
                    db.endTransaction();
                } catch (Throwable e) {
                    Log.e(LOG, String.valueOf(e));
                }

                if (db != null) {
                    db.close();
                }

            }
        });
    }

    /**
     * Queued reload of every saved owner into VKAPI. Rows are read in table order, and a row that
     * fails to parse ends the scan, so the owners after it are not loaded.
     */
    public void loadOwners() {
        storageThread.postRunnable(new Runnable() {
            @Override
            public void run() {
                SQLiteDatabaseFixed db = null;
                Cursor cursor = null;
                try {
                    db = SQLiteDatabaseFixed.instance();
                    cursor = db.query("owners", new String[]{"json"}, null, null, null);
                    if (cursor != null && cursor.moveToFirst()) {
                        int jsonIndex = cursor.getColumnIndex("json");
                        do {
                            OwnerObject user = OwnerObject.parse(new JSONObject(cursor.getString(jsonIndex)));
                            VKAPI.getInstance().addOwner(user);
                        } while (cursor.moveToNext());
                    }
                } catch (Throwable e) {
                    Log.e(LOG, String.valueOf(e));
                }
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
                if (db != null) {
                    db.close();
                }
            }
        });
    }

    /**
     * Double-checked lazy creation: the first unlocked read covers the usual case, and the second
     * read inside the lock stops two threads from each building an instance. The lock taken is the
     * VKAPI class object.
     */
    public static VKStorage getInstance() {
        VKStorage localInstance = Instance;
        if (localInstance == null) {
            synchronized (VKAPI.class) {
                localInstance = Instance;
                if (localInstance == null) {
                    Instance = localInstance = new VKStorage(Application.context);
                }
            }
        }
        return localInstance;
    }

    /**
     * Callback taking any result object through a single method.
     */
    public interface OnStorageListener {
        void onStorage(Object obj);
    }

}
