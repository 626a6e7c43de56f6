/*
 * Tests downloads, the offline tab, the choice of download folder and the settings switches, all
 * through the real screen. The test plays the host's part by hand. It grants storage access and
 * answers the permission prompt. It turns each intent that started a service into an
 * onStartCommand on one DownloadService. It builds each requested DirActivity picker and routes
 * the pickers' results back down the chain. The server's audioRate slows the audio, so queued and
 * running states stay visible. Saved files are compared byte for byte with what the server serves.
 * until polls the clock and fails with the screen's texts and the posted notifications.
 */
package join.condi.audios;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import join.condi.audios.downloader.DownloadService;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Issue 8: downloads (A.20), the offline tab (A.13), the download folder (A.28), the settings switches (A.29); issue 3's storage faults. */
public class StorageTest extends AppCase {
    /**
     * Both storage permissions are granted together; allow() checks that write is the first one
     * the app asks for.
     */
    private static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
    /**
     * One instance for the whole test, built from the first start intent, just as a running
     * service gets every later command.
     */
    private DownloadService service;
    /**
     * The start id of each command, counting up from 1 across the test.
     */
    private int starts;

    // ---- the host's part ----

    private void grant() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
    }

    /** Storage allowed, the folder where the VK app keeps the tracks it cached. */
    private File vkCache() {
        grant();
        // Granting comes first, so the directories can be made on external storage; mkdirs builds
        // the nested path and does nothing if it already exists.
        File cache = new File(Environment.getExternalStorageDirectory(), ".vkontakte/cache/audio");
        cache.mkdirs();
        return cache;
    }

    /** Answers the app's pending permission request: it asked for storage, and the person allows it. */
    private void allow() {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        grant();
        // 0 is PERMISSION_GRANTED for both. grant() runs before the callback, so the app sees the
        // permission held when it checks again inside it.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{0, 0});
        step(100);
    }

    /** Starts what the app asked the system to start: one service, each intent a start command. */
    private void runService() {
        // Robolectric records started services but runs none of them, so every pending intent is
        // taken off the queue and delivered here, in order.
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            if (service == null) service = Robolectric.buildService(DownloadService.class, i).create().get();
            service.onStartCommand(i, 0, ++starts);
        }
        // Lets the work the service posted to the main thread run.
        step(100);
    }

    /** Activities started for a result, each with its request code; the app's BaseActivity asked first. */
    private final List<Object[]> chain = new ArrayList<>();

    /** Starts the folder picker that the last activity asked for. */
    private DirActivity picker() {
        Activity from = chain.isEmpty() ? activity : ((ActivityController<?>) chain.get(chain.size() - 1)[0]).get();
        ShadowActivity.IntentForResult r = shadowOf(from).getNextStartedActivityForResult();
        // Skips other activities started for a result until a DirActivity is found; one must be
        // pending, or r turns null.
        while (!r.intent.getComponent().getClassName().equals(DirActivity.class.getName())) {
            r = shadowOf(from).getNextStartedActivityForResult();
        }
        // setup runs create, start and resume, so the picker has its list on screen.
        ActivityController<DirActivity> c = Robolectric.buildActivity(DirActivity.class, r.intent).setup();
        chain.add(new Object[]{c, r.requestCode});
        step(300);
        return c.get();
    }

    /** Hands each finished picker's result to the activity that asked for it, and closes the pickers. */
    private void returnResults() {
        // Goes from the newest picker to the oldest. A picker that was handed its child's choice
        // may finish in answer, and its own result then goes on to its parent. For main, A and B:
        // B's result reaches A, A finishes, and A's result then reaches main.
        for (int i = chain.size() - 1; i >= 0; i--) {
            ActivityController<?> c = (ActivityController<?>) chain.get(i)[0];
            Activity from = i == 0 ? activity : ((ActivityController<?>) chain.get(i - 1)[0]).get();
            // A picker still open delivers nothing, but is torn down like the rest.
            if (c.get().isFinishing()) {
                int code = (Integer) chain.get(i)[1];
                // Delivers the result straight into the app's own onActivityResult: a DirActivity
                // for a nested picker, or the BaseActivity at the bottom of the chain.
                if (from instanceof DirActivity) ((DirActivity) from).onActivityResult(code, shadowOf(c.get()).getResultCode(), shadowOf(c.get()).getResultIntent());
                else ((BaseActivity) from).onActivityResult(code, shadowOf(c.get()).getResultCode(), shadowOf(c.get()).getResultIntent());
            }
            c.pause().stop().destroy();
            step(100);
        }
        chain.clear();
    }

    // ---- reading and touching the screen ----

    /** The titles of the shown track rows, top to bottom (shown() looks from the top view down). */
    private List<String> titles() {
        List<String> titles = new ArrayList<>();
        // The check always returns false, so shown() visits every shown view. A title counts only
        // if its row, the title's grandparent, has a download button, which leaves out headers and
        // other titles.
        shown(v -> {
            if (v.getId() == R.id.title && ((View) v.getParent().getParent()).findViewById(R.id.download) != null) {
                titles.add(((TextView) v).getText().toString());
            }
            return false;
        });
        // shown() visits the topmost view first, so the list is reversed into top-to-bottom order.
        Collections.reverse(titles);
        return titles;
    }

    private void awaitTitles(String... titles) {
        // Needs the exact titles, in order and with none extra.
        until("rows " + Arrays.asList(titles), () -> titles().equals(Arrays.asList(titles)));
    }

    private View row(String title) {
        return (View) await(title).getParent().getParent();
    }

    private void download(String title) {
        tap(row(title).findViewById(R.id.download));
        // Tapping only asks for the download; runService makes the service start it.
        runService();
    }

    private boolean ring(String title) {
        // The ring shows while the track is queued or downloading.
        return row(title).findViewById(R.id.progress).isShown();
    }

    private int icon(String title) {
        // getCreatedFromResId gives the drawable's resource, which tells the saved icon from the
        // download icon.
        return shadowOf(((ImageView) row(title).findViewById(R.id.download)).getDrawable()).getCreatedFromResId();
    }

    /** Waits until the "Офлайн" tab's badge shows the text. */
    private void awaitBadge(String text) {
        View tab = (View) await("Офлайн").getParent();
        // The badge is the notification view of the bottom-navigation library's item; its text is
        // empty when nothing is pending.
        TextView badge = tab.findViewById(com.aurelhubert.ahbottomnavigation.R.id.bottom_navigation_notification);
        until("badge " + text, () -> badge.getText().toString().equals(text));
    }

    private List<String> notes() {
        List<String> notes = new ArrayList<>();
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(manager).getAllNotifications()) {
            // Each notification becomes "title / text", the form awaitNote looks for with
            // contains.
            notes.add(n.extras.get(Notification.EXTRA_TITLE) + " / " + n.extras.get(Notification.EXTRA_TEXT));
        }
        return notes;
    }

    private void until(String what, BooleanSupplier ok) {
        // At most 2000 steps of 30 ms, about 60 s of clock time.
        for (int i = 0; i < 2000 && !ok.getAsBoolean(); i++) step(30);
        if (!ok.getAsBoolean()) fail(what + "; the screen holds " + texts() + ", the notifications " + notes());
    }

    private void awaitNote(String text) {
        until("no notification \"" + text + "\"", () -> notes().toString().contains(text));
    }

    /** The topmost shown view that matches. */
    private View shown(Predicate<View> p) {
        List<View> roots = roots();
        for (int i = roots.size() - 1; i >= 0; i--) {
            View v = shown(roots.get(i), p);
            if (v != null) return v;
        }
        return null;
    }

    private static View shown(View view, Predicate<View> p) {
        if (!view.isShown()) return null;
        // A matching view wins over its children; children are tried last first, the topmost
        // first.
        if (p.test(view)) return view;
        for (int i = view instanceof ViewGroup ? ((ViewGroup) view).getChildCount() - 1 : -1; i >= 0; i--) {
            View v = shown(((ViewGroup) view).getChildAt(i), p);
            if (v != null) return v;
        }
        return null;
    }

    /** Taps the shown text that is exactly this (a title bar may hold it as a part). */
    private void tapExact(String text) {
        await(text);
        // await matches by prefix, so the tap goes to the view whose text equals this exactly.
        tap(shown(v -> v instanceof TextView && ((TextView) v).getText().toString().equals(text)));
    }

    private void openSettings() {
        tap("Офлайн");
        await("Загруженное");
        // The overflow button is found by its content description, "More options".
        tap(shown(v -> "More options".contentEquals(String.valueOf(v.getContentDescription()))));
        tap("Настройки");
        await("Папка");
    }

    private void openPlayer() {
        tap(shown(v -> v.getId() == R.id.action_player));
        await("Плеер");
    }

    private void toggle(String title) {
        // The switch sits in the same row as the title, under the title's parent.
        tap(((View) await(title).getParent()).findViewById(R.id.switch_view));
        step(300);
    }

    private boolean checked(String title) {
        return ((CompoundButton) ((View) await(title).getParent()).findViewById(R.id.switch_view)).isChecked();
    }

    /** A finger dragging the page from its left edge to the right. */
    private void swipe() {
        View root = activity.getWindow().getDecorView();
        long t = SystemClock.uptimeMillis();
        float y = root.getHeight() / 2f;
        // Touches down 10 px from the left edge, then moves right in 30 px steps, 16 ms apart, up
        // to 80 % of the width. On a 480 px screen that is moves at 40 to 370 and a lift at 384.
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
        for (int x = 40; x <= root.getWidth() * 0.8; x += 30) {
            root.dispatchTouchEvent(MotionEvent.obtain(t, t += 16, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 16, MotionEvent.ACTION_UP, root.getWidth() * 0.8f, y, 0));
        step(600);
    }

    // ---- files ----

    private byte[] served(String ref) throws Exception {
        // The same bytes the app downloads for this track, fetched straight from the server.
        return read(new URL(server.base() + "/audio/" + ref + ".mp3").openStream());
    }

    private static byte[] read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        // Reads until read returns -1 at the end of the stream.
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        in.close();
        return out.toByteArray();
    }

    /** The downloaded file of the track in the folder (its name ends with the track's id), or null. */
    private static File saved(File folder, String ref) {
        // listFiles gives null when the folder is missing or can't be read; only the first match
        // is returned.
        File[] files = folder.listFiles((d, name) -> name.endsWith("_" + ref + ".mp3"));
        return files == null || files.length == 0 ? null : files[0];
    }

    private JSONObject track(String ref) throws Exception {
        JSONArray audios = server.data().getJSONArray("audios");
        for (int i = 0; i < audios.length(); i++) {
            JSONObject t = audios.getJSONObject(i);
            // The ref is owner_id, "_", id; owner -4100014 with id 201 gives "-4100014_201".
            if ((t.getInt("owner_id") + "_" + t.getInt("id")).equals(ref)) return t;
        }
        return null;
    }

    // ---- the jobs ----

    /** A.20: download from rows; the permission asked, ring, badge, queue, progress and "Загружено", the whole file;
     *  issue 17: a track asked for as a job ends is queued after it. */
    @Test
    public void downloadsFromRowsOneAfterAnother() throws Exception {
        signIn();
        // A slow rate keeps the first download running while the second waits behind it.
        server.audioRate = 300_000;
        launch();
        await("Популярно сейчас");
        download("Северный ветер");
        // The first download asks for storage, and allow() grants it.
        allow();
        assertTrue(ring("Северный ветер"));
        // The badge counts the downloads not yet done: 1, then 2 once the second is queued.
        awaitBadge("1");
        download("Январь");
        assertTrue(ring("Январь"));
        awaitBadge("2");
        awaitNote("Лиза Крылова - Северный ветер / Начинаю загрузку");
        // The progress notification shows the percent, the file size in kb and the time left.
        awaitNote("% | 836 kb | Осталось ");
        awaitNote("Лиза Крылова - Северный ветер / Загружено");
        assertTrue(ring("Январь"));
        // With the first track saved, only the second is pending, and its ring stays on.
        awaitBadge("1");
        awaitNote("Белые Сосны - Январь / Загружено");
        until("saved icons", () -> icon("Январь") == R.drawable.ic_action_saved && icon("Северный ветер") == R.drawable.ic_action_saved);
        assertFalse(ring("Январь"));
        awaitBadge("");
        // Full speed again, so fetching the originals to compare takes no time.
        server.audioRate = 0;
        File folder = new File(AppSettings.getInstance().getFolder());
        assertArrayEquals(served("-4100014_201"), Files.readAllBytes(saved(folder, "-4100014_201").toPath()));
        assertArrayEquals(served("-4100014_203"), Files.readAllBytes(saved(folder, "-4100014_203").toPath()));
        // The host delivers a start command as a job ends (its file whole, the main thread not run since):
        // that track waits for the job, and is fetched after it.
        int whole = served("1001_102").length;
        server.audioRate = 300_000;
        tap("Моя музыка");
        download("Последний рейс");
        // This start command is left pending, not run, until the running job has written its whole
        // file.
        tap(row("Бумажный город").findViewById(R.id.download));
        // The download runs on its own thread, so real sleeps let it progress: up to 500 × 20 ms
        // for the file to reach full size, then 500 ms more for the job to end.
        for (int i = 0; i < 500 && (saved(folder, "1001_102") == null || saved(folder, "1001_102").length() < whole); i++) Thread.sleep(20);
        Thread.sleep(500);
        // Only now is the waiting command delivered, as the job ends.
        runService();
        until("both saved", () -> icon("Бумажный город") == R.drawable.ic_action_saved && icon("Последний рейс") == R.drawable.ic_action_saved);
    }

    /** A.20 from the player, for a track taken down meanwhile; issue 3: the download thread's UPDATE_LIST
     *  reaches the offline tab, empty so far, on the main thread, and the tab lists the download. */
    @Test
    public void takenDownTrackEndsInErrorNotification() throws Exception {
        List<Boolean> onMain = new ArrayList<>();
        // Records, for each UPDATE_LIST, whether it arrived on the main thread.
        AppCenter.getInstance().addObserver((id, args) -> onMain.add(Looper.myLooper() == Looper.getMainLooper()), AppCenter.UPDATE_LIST);
        signIn();
        grant();
        launch();
        tap("Северный ветер");
        // The player's toolbar item shows once playback has started.
        until("player item", () -> shown(v -> v.getId() == R.id.action_player) != null);
        step(1000);
        tap("Офлайн");
        await("Список пуст");
        openPlayer();
        // An empty url on the server means the download can't get the file.
        track("-4100014_201").put("url", "");
        // The download button inside the player.
        tap(shown(v -> v.getId() == R.id.download));
        runService();
        assertTrue(shown(v -> v.getId() == R.id.progress) != null);
        activity.onBackPressed();
        awaitGone("Плеер");
        assertTrue(ring("Северный ветер"));
        // At least one UPDATE_LIST arrived, and every one of them on the main thread.
        assertTrue(onMain.contains(true) && !onMain.contains(false));
        awaitBadge("1");
        awaitNote("Попробуйте позже / Не можем скачать файл");
        until("ring gone", () -> !ring("Северный ветер"));
        awaitBadge("");
        // A failed download leaves no file behind.
        assertEquals(null, saved(new File(AppSettings.getInstance().getFolder()), "-4100014_201"));
    }

    /** A.13: downloads newest first, each once, with the VK app's cached tracks named by their tags; a row turns saved when its download ends. */
    @Test
    public void offlineTabListsDownloadsAndVkCache() throws Exception {
        signIn();
        File cache = vkCache();
        // Each served track is written under its bare ref, with no extension, so the app has to
        // name it from the file's own tags.
        for (String ref : new String[]{"1002_401", "-4100014_201"}) {
            FileOutputStream out = new FileOutputStream(new File(cache, ref));
            out.write(served(ref));
            out.close();
        }
        launch();
        download("Северный ветер");
        until("saved", () -> icon("Северный ветер") == R.drawable.ic_action_saved);
        // A slow second download is still running when the offline tab opens, so its ring can be
        // checked.
        server.audioRate = 200_000;
        download("Январь");
        tap("Офлайн");
        await("Загруженное");
        // Январь is newest. Северный ветер is both downloaded and cached, yet listed once.
        // Сквозняк comes only from the cache.
        awaitTitles("Январь", "Северный ветер", "Сквозняк");
        assertTrue(ring("Январь"));
        assertEquals("Лиза Крылова", ((TextView) row("Сквозняк").findViewById(R.id.artist)).getText().toString());
        until("Январь saved", () -> icon("Январь") == R.drawable.ic_action_saved);
        // Leaving the tab and coming back rebuilds the list, which must come back the same.
        tap("Новое");
        tap("Офлайн");
        awaitTitles("Январь", "Северный ветер", "Сквозняк");
    }

    /** Issue 20: more than a page of the VK app's cached tracks all show, each once, paged and as whole lists;
     *  issue 19: also while a download heads the list. */
    @Test
    public void offlineTabShowsAWholeVkCache() throws Exception {
        signIn();
        File cache = vkCache();
        List<String> all = new ArrayList<>();
        // 27 tracks, both on the server and in the cache: more than one page.
        for (int k = 1; k <= 27; k++) {
            server.data().getJSONArray("audios").put(new JSONObject().put("owner_id", 1011).put("id", 900 + k)
                    .put("artist", "Архив").put("title", "Трек " + k).put("duration", 5).put("date", 1600000000));
            Files.write(new File(cache, "1011_" + (900 + k)).toPath(), served("1011_" + (900 + k)));
            all.add("Трек " + k);
        }
        // Both lists are sorted, since only which tracks show is checked, not their order.
        Collections.sort(all);
        launch();
        // Pass 0 pages the list while a slow download heads it. Pass 1 turns the whole-list switch
        // on, and pass 2 runs with it still on.
        for (int pass = 0; pass < 3; pass++) {
            if (pass == 1) {
                openSettings();
                toggle(ALL);
                activity.onBackPressed();
                awaitGone(ALL);
            }
            tap("Новое");
            if (pass == 0) {
                server.audioRate = 20_000;
                download("Северный ветер");
            }
            tap("Офлайн");
            // The list is the title's great-grandparent; tracksToTheEnd collects every title from
            // it down to the end.
            List<String> shown = tracksToTheEnd((RecyclerView) await("Трек ").getParent().getParent().getParent());
            Collections.sort(shown);
            assertEquals(all, shown);
        }
    }

    /** Issue 3: lists, owners and files the storage keeps are read back after a restart with the server gone;
     *  a track downloaded twice keeps one file row. */
    @Test
    public void storageKeepsListsOwnersAndFilesOverRestart() throws Exception {
        signIn();
        grant();
        launch();
        download("Северный ветер");
        until("saved", () -> icon("Северный ветер") == R.drawable.ic_action_saved);
        // The same track is downloaded a second time; the files table must still hold one row for
        // it.
        download("Северный ветер");
        until("saved again", () -> icon("Северный ветер") == R.drawable.ic_action_saved && !ring("Северный ветер"));
        tap("Моя музыка");
        await("Последний рейс");
        // With the server stopped, everything shown after the restart must come from local
        // storage.
        server.stop();
        restart();
        tap("Новое");
        await("Северный ветер");
        tap("Моя музыка");
        await("Последний рейс");
        openSettings();
        // The owner's name in settings is read back from storage too.
        await("Алексей Громов");
        activity.onBackPressed();
        awaitGone("Алексей Громов");
        awaitTitles("Северный ветер");
        assertEquals(R.drawable.ic_action_saved, icon("Северный ветер"));
        // Counts the file rows for the track straight in the storage's database.
        android.database.Cursor c = join.condi.audios.sdk.VKStorage.getInstance().getReadableDatabase()
                .rawQuery("select count(*) from files where itemId = ?", new String[]{"-4100014_201"});
        c.moveToFirst();
        assertEquals(1, c.getInt(0));
        c.close();
    }

    /** A.28 and G4: "Папка" asks for storage, the picker goes into, up and into folders, the choice reaches
     *  settings, and the next download lands there (issue 20: its title holds a slash). */
    @Test
    public void choosesDownloadFolder() throws Exception {
        signIn();
        // A slash is the path separator, so a title like this can't become part of a file name as
        // it is.
        track("-4100014_201").put("title", "Ветер/Штиль");
        File phone = Environment.getExternalStorageDirectory();
        // Gives the picker folders to go into: Песни, and Рок inside it.
        new File(phone, "Песни/Рок").mkdirs();
        launch();
        openSettings();
        // Until storage is allowed, settings shows that there is no access.
        await("Нет доступа");
        tap("Папка");
        allow();
        // Each step in the picker starts a new DirActivity for a result, so picker() follows every
        // one of them.
        picker();
        await("Выбор папки");
        tap("Телефон");
        picker();
        await("Песни");
        // ".../" goes up one level; it must match exactly, since the title bar may hold it as part
        // of a path.
        tapExact(".../");
        picker();
        tapExact(phone.getName());
        picker();
        tap("Песни");
        picker();
        await("Рок");
        // Pressed while Песни is open, with Рок listed in it, so Песни is the folder chosen.
        tap("Выбрать");
        // The choice is handed down the chain of pickers to the main activity.
        returnResults();
        File chosen = new File(phone, "Песни");
        // Settings now shows the chosen folder's path.
        await(chosen.getPath());
        activity.onBackPressed();
        awaitGone("Папка");
        tap("Новое");
        download("Ветер/Штиль");
        until("file in the chosen folder", () -> saved(chosen, "-4100014_201") != null && icon("Ветер/Штиль") == R.drawable.ic_action_saved);
    }

    /** G4: a folder from the system picker is kept with its write permission and shown in settings. */
    @Test
    public void keepsSystemPickerFolder() throws Exception {
        signIn();
        grant();
        launch();
        openSettings();
        tap("Папка");
        DirActivity root = picker();
        ((RecyclerView) shown(v -> v instanceof RecyclerView)).scrollBy(0, 5000);
        tap("Системный выборщик");
        ShadowActivity.IntentForResult r = shadowOf(root).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, r.intent.getAction());
        Uri tree = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3AMusic");
        // Answers as the system's document-tree picker would, with the tree URI of the chosen
        // folder.
        root.onActivityResult(r.requestCode, Activity.RESULT_OK, new Intent().setData(tree));
        returnResults();
        await(tree.toString());
        // The app has kept a persisted permission on the tree, so the folder stays usable.
        assertEquals(tree, activity.getContentResolver().getPersistedUriPermissions().get(0).getUri());
    }

    /** A.29: size and bitrate on rows and in the player, whole lists at once, swipe-to-close; all kept after a restart. */
    @Test
    public void settingsSwitchesWorkAndAreKept() throws Exception {
        signIn();
        JSONArray audios = server.data().getJSONArray("audios");
        // Adds 30 tracks to my music, so that it runs past one page.
        for (int i = 1; i <= 30; i++) {
            audios.put(new JSONObject().put("owner_id", 1001).put("id", 600 + i).put("artist", "Гаражный Гул")
                    .put("title", "Дубль " + i).put("duration", 120).put("date", 1699000000 - i));
        }
        launch();
        openSettings();
        // The defaults: size and whole-list off, swipe-to-close on.
        assertFalse(checked(SIZE));
        assertFalse(checked(ALL));
        assertTrue(checked(SWIPE));
        // With swipe on, the edge swipe closes settings.
        swipe();
        awaitGone(SWIPE);
        openSettings();
        toggle(SIZE);
        toggle(ALL);
        // With all three switches flipped, the same swipe no longer closes the page.
        toggle(SWIPE);
        swipe();
        await(SWIPE);
        // The switches keep their new state across a restart.
        restart();
        openSettings();
        assertTrue(checked(SIZE));
        assertTrue(checked(ALL));
        assertFalse(checked(SWIPE));
        swipe();
        await(SWIPE);
        activity.onBackPressed();
        awaitGone(SWIPE);
        tap("Моя музыка");
        await("Последний рейс");
        RecyclerView list = (RecyclerView) await("Последний рейс").getParent().getParent().getParent();
        // With whole lists on, the adapter holds all 38 items at once, not just the first page.
        assertEquals(38, list.getAdapter().getItemCount());
        // With size shown, the rows carry the bitrate.
        await("32 kbps");
        tap("Последний рейс");
        until("player item", () -> shown(v -> v.getId() == R.id.action_player) != null);
        openPlayer();
        // The player shows the bitrate and the size in kb.
        until("player size", () -> ((TextView) shown(v -> v.getId() == R.id.bitrate)).getText().toString().equals("32 kbps")
                && ((TextView) shown(v -> v.getId() == R.id.size)).getText().toString().endsWith(" kb"));
    }

    /**
     * The switch rows' titles, found by prefix through await.
     */
    private static final String SIZE = "Показывать битрейт и размер", ALL = "Всегда загружать ВЕСЬ список", SWIPE = "Закрытие страницы свайпом";
}
