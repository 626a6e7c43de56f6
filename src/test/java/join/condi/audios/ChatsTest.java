/*
 * Robolectric tests that drive the chats screens against a stub server through taps, typed text
 * and hand-built touch events, stepping the clock in small slices so the app's timers, polls and
 * animations run. openChats signs in from the feed's overflow menu, runs the chat login activity
 * on its own and hands its result back to the main activity. After that the tests read page texts,
 * list rows and image controllers and count the calls logged in server.chats().calls. openChats
 * turns on real draw traversals globally, so stopDrawing must turn them off after every test. The
 * Gallery provider answers a content query with the file path carried in the Uri, and pick sends
 * that Uri to the app.
 */
package join.condi.audios;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A.32 and A.33: the shared chats, their sign-in, dialogs and messages. The window is drawn for
 * real (native graphics, draw traversals), as the pull-to-refresh spinner ends only when drawn.
 * Fresco loads no image here, so a picture is checked by the address its view asks for.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChatsTest extends AppCase {

    @After
    public void stopDrawing() {
        // openChats switches this on for the whole process, so without this reset later tests in
        // the same run would keep drawing for real.
        ShadowView.setUseRealDrawTraversals(false);
    }

    @Test
    public void signInListsDialogsRefreshesAndOpensChat() throws Exception {
        openChats();
        await("Поиск песен по отрывку");
        assertEquals("[Поиск песен по отрывку, Ульяна Крылова: Попробуй поиск по словам, обычно помогает, Электроника и техно, "
                + "Тимур Овчинников: Сообщение удалено, Рок без границ, А я тайно люблю попсу, Общие чаты]", pageTexts());
        assertTrue(image(row("Поиск песен по отрывку").findViewById(R.id.avatar)).contains("/img/chat_search.png"));

        server.chats().postFrom(1, 101, "Новый трек у Маяка", 0);
        // A finger at mid-height dragged 300 px down in 10 moves, which is a pull on the list that
        // makes it reload.
        touch(find("Поиск песен по отрывку"), 0.5f, 300, 10);
        await("Марина Ветрова: Новый трек у Маяка");
        // The chat that just got a message moves to the head of the list, with the sender and text
        // as its preview.
        assertTrue(pageTexts().startsWith("[Рок без границ, Марина Ветрова: Новый трек у Маяка, Поиск песен по отрывку"));

        // Timed messages: each deletion reloads the chat, yet its polls still come one at a time,
        // at least 5.4 s apart when empty; once closed it asks for nothing more.
        for (int s : new int[]{1, 2, 3, 4, 5, 20}) {
            // The last argument differs for each message (1 to 5, then 20), so the deletions fall
            // at different moments while the chat is open.
            server.chats().postFrom(1, 103, "Тайное " + s, s);
        }
        tap("Рок без границ");
        await("Всем привет! Что слушаете сегодня?");
        // 200 steps of 30 ms let 6 s pass before the poll count starts.
        step(30, 200);
        List<String> calls = server.chats().calls;
        int from = calls.size();
        // 380 × 30 ms is an 11.4 s window; with empty polls at least 5.4 s apart, at most three
        // can fall in it (at 0, 5.4 and 10.8 s).
        step(30, 380);
        assertTrue(Collections.frequency(calls.subList(from, calls.size()), "getMessages") <= 3);
        activity.onBackPressed();
        awaitGone("Всем привет! Что слушаете сегодня?");
        // Lets any call already in flight finish before the snapshot, so only calls started after
        // the close are counted.
        step(300);
        from = calls.size();
        // 150 × 30 ms is 4.5 s in which a closed chat must ask for no messages.
        step(30, 150);
        assertEquals(0, Collections.frequency(calls.subList(from, calls.size()), "getMessages"));
    }

    @Test
    public void chatShowsSendsPollsAndUploads() throws Exception {
        openChats();
        tap("Рок без границ");
        await("Анонимное сообщение");
        assertEquals("[Марина Ветрова, Всем привет! Что слушаете сегодня?, Глеб Соснин, Старый добрый гранж, как обычно, "
                + "Анонимное сообщение, А я тайно люблю попсу, Рок без границ, Фото, Отправить]", pageTexts());
        assertTrue(image(row("Марина Ветрова").findViewById(R.id.user_photo)).contains("/img/u101.png"));

        // Sent while a poll is on its way, over a stalled network: polls go on after both.
        server.chats().stalled = true;
        // Counts only calls after the current size, so the send below goes out while a fresh poll
        // hangs on the stalled network.
        awaitCall("getMessages", server.chats().calls.size());
        type("Привет всем");
        tap("Отправить");
        server.chats().stalled = false;
        // Mine: the outgoing bubble, with no name or avatar.
        assertTrue(row("Привет всем").findViewById(R.id.user_photo) == null);

        type("Исчезну");
        // A long press on send opens the extra options, where the anonymous choice leads to the
        // "Дополнительно" dialog.
        longPress("Отправить");
        tap("Анонимно");
        View dialog = await("Дополнительно").getRootView();
        // A touch with no moves is a tap, here at 90% of each control's height; the effects are
        // checked later as the "1 секунду" label and the 16 px text size.
        touch(dialog.findViewById(R.id.text_size), 0.9f, 0, 0);
        touch(dialog.findViewById(R.id.time_delete), 0.9f, 0, 0);
        await("1 секунду");
        // Polls come at most 11.4 s apart, so one starts while the send is on its way; both end,
        // and as the poll brings the timed message, the chat is reloaded once it is deleted.
        server.chats().stalled = true;
        tap("Отправить");
        // 400 × 30 ms is 12 s, longer than the 11.4 s largest poll gap, so a poll surely starts
        // while the send is stalled.
        step(30, 400);
        server.chats().stalled = false;
        awaitGone("Отправка");
        // getTextSize returns pixels, compared with a 0.1 tolerance.
        assertEquals(16f, ((TextView) await("Исчезну")).getTextSize(), 0.1f);

        // Polls come 2.7-5.7 s apart, twice that after an empty one.
        server.chats().postFrom(1, 103, "Я тоже тут", 0);
        // Up to 40 × 300 ms = 12 s, enough for the longest wait after an empty poll (5.7 s doubled
        // is 11.4 s).
        for (int i = 0; i < 40 && find("Я тоже тут") == null; i++) {
            step(300);
        }
        await("Я тоже тут");

        // A 40×30 PNG written to the cache directory gives the upload a real file to read.
        File png = new File(RuntimeEnvironment.getApplication().getCacheDir(), "gallery.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // With the permission granted, tapping "Фото" goes straight to the picker instead of
        // asking for access.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Registers Gallery under the authority "gallery", matching the Uri built below.
        Robolectric.setupContentProvider(Gallery.class, "gallery");
        type("Вот фото");
        // Uri.encode also escapes the slashes, so the whole path is one last segment, which
        // Gallery.query returns unchanged.
        pick(Uri.parse("content://gallery/" + Uri.encode(png.getPath())));
        awaitGone("Загрузка...");
        // The timed message now shows as a deletion notice, and the photo message appears both in
        // the list and as the chat's preview.
        assertEquals("[Марина Ветрова, Всем привет! Что слушаете сегодня?, Глеб Соснин, Старый добрый гранж, как обычно, "
                + "Анонимное сообщение, А я тайно люблю попсу, Привет всем, Сообщение удалено. Его успели увидеть 0 раз, Ульяна Крылова, "
                + "Я тоже тут, Вот фото, Рок без границ, Вот фото, Фото, Отправить]", pageTexts());

        // Opened again, the timed message is still a notice.
        activity.onBackPressed();
        awaitGone("Отправить");
        tap("Рок без границ");
        await("Сообщение удалено. Его успели увидеть 0 раз");
        // The photo is the second child of the layout holding the caption.
        View photo = ((ViewGroup) await("Вот фото").getParent()).getChildAt(1);
        assertTrue(image(photo).contains("/chats/photo/"));
        // 200×150 keeps the 4:3 shape of the 40×30 bitmap, at five times its size.
        assertEquals(200 + "x" + 150, photo.getWidth() + "x" + photo.getHeight());
    }

    @Test
    public void chatSignInOutlivesRestartUntilBackendForgetsIt() throws Exception {
        openChats();
        await("Рок без границ");
        // Restarting the activity keeps the chat sign-in, so "Войти" does not come up again.
        restart();
        menuChats();
        await("Рок без границ");
        assertTrue(find("Войти") == null);

        // A backend that no longer knows the token ends the chat session: the next visit asks again.
        server.stop();
        // A new stub server that does not know the earlier token; setProperties is then called on
        // it.
        server = StubServer.start();
        server.setProperties();
        restart();
        menuChats();
        // One second for the failing chats call to end the session before the page is checked.
        step(1000);
        assertTrue(find("Рок без границ") == null);
        activity.onBackPressed();
        awaitGone("Общие чаты");
        menuChats();
        await("Войти");
    }

    @Test
    public void chatFailuresShowTheirNotices() throws Exception {
        openChats();
        tap("Рок без границ");
        await("Анонимное сообщение");

        tap("Фото");
        // The permission request made by tapping "Фото" without the permission.
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked.requestedPermissions[0]);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals("Разрешите доступ к фото", ShadowToast.getTextOfLatestToast());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A null Uri makes pick answer RESULT_CANCELED with no data, which the app treats as no
        // photo chosen.
        pick(null);
        assertEquals("Фото не выбрано", ShadowToast.getTextOfLatestToast());
        // A gallery answer whose file cannot be found fails the upload, not the app.
        pick(Uri.parse("content://media/external/images/media/7"));
        awaitGone("Загрузка...");
        assertEquals("Ошибка загрузки", ShadowToast.getTextOfLatestToast());

        // With the server gone the send fails, and the app shows a toast rather than crashing.
        server.stop();
        type("Алло");
        tap("Отправить");
        awaitGone("Отправка");
        assertEquals("Ошибка отправки", ShadowToast.getTextOfLatestToast());
    }

    /** The host's gallery: a picture's Uri names its file, which the gallery gives as its data column. */
    public static class Gallery extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // One row with only the DATA column, the column read for a picked picture's file.
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            // getLastPathSegment decodes the segment, giving back the file path that pick encoded.
            cursor.addRow(new Object[]{uri.getLastPathSegment()});
            return cursor;
        }

        @Override public boolean onCreate() { return true; }
        /**
         * Every Uri is reported as a PNG picture.
         */
        @Override public String getType(Uri uri) { return "image/png"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /** Signed in to VK, from the feed's toolbar menu to the chats page, signing in there. */
    private void openChats() throws Exception {
        // Must be set before launch so the pull spinner draws and finishes its animation.
        ShadowView.setUseRealDrawTraversals(true);
        signIn();
        launch();
        menuChats();
        tap("Войти");
        // Tapping "Войти" starts the login for a result with BaseActivity.RESULT_CALLBACK as its
        // request code.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(BaseActivity.RESULT_CALLBACK, started.requestCode);
        // The login activity is built from the same intent, since starting it for a result does
        // not run it here.
        Activity login = Robolectric.buildActivity(LoginChats.class, started.intent).setup().get();
        // Up to 300 × 30 ms = 9 s for the login to finish itself.
        for (int i = 0; i < 300 && !login.isFinishing(); i++) {
            step(30);
        }
        // Hands the login's result code and intent back to the main activity as its activity
        // result.
        shadowOf(activity).receiveResult(started.intent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
        step(50);
    }

    private void menuChats() {
        await("Популярно сейчас");
        ArrayList<View> more = new ArrayList<>();
        // The toolbar's overflow button is found by its "More options" content description; the
        // first match is used.
        activity.getWindow().getDecorView().findViewsWithText(more, "More options", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        tap(more.get(0));
        tap("Общие чаты");
    }

    /** Attaches a photo from the gallery, the host's gallery answering with the Uri (or nothing). */
    private void pick(Uri uri) {
        tap("Фото");
        tap("Галерея");
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, started.intent.getAction());
        // A null Uri becomes RESULT_CANCELED with no data intent; any other Uri is returned as the
        // data of a RESULT_OK.
        shadowOf(activity).receiveResult(started.intent, uri == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                uri == null ? null : new Intent().setData(uri));
        step(50);
    }

    /** Lets time pass in n small steps, as a looper with timers on it would. */
    private static void step(long millis, int n) {
        // n steps of millis each, e.g. (30, 200) passes 6 s in 30 ms slices so timers fire in
        // between.
        for (int i = 0; i < n; i++) {
            step(millis);
        }
    }

    /** Waits until the app has asked the chats backend for the method since its call number from. */
    private void awaitCall(String method, int from) {
        List<String> calls = server.chats().calls;
        // Up to 600 × 30 ms = 18 s; calls before index from are ignored, so an older call of the
        // same method does not count.
        for (int i = 0; i < 600 && !calls.subList(from, calls.size()).contains(method); i++) {
            step(30);
        }
        assertTrue(calls.subList(from, calls.size()).contains(method));
    }

    /** The texts of the page on top. */
    private String pageTexts() {
        // Reads the view of whatever fragment sits in R.id.root, so the result follows the page
        // opened last.
        return Launcher.texts(activity.getSupportFragmentManager().findFragmentById(R.id.root).getView()).toString();
    }

    /** The list row that shows the text. */
    private View row(String text) {
        View view = await(text);
        // Climbs parents until the direct child of a RecyclerView, so the text must lie inside a
        // list row.
        while (!(view.getParent() instanceof android.support.v7.widget.RecyclerView)) {
            view = (View) view.getParent();
        }
        return view;
    }

    /** What the image view asks its loader for. */
    private static String image(View view) {
        // The controller's string form holds the address it loads; String.valueOf yields "null"
        // when no controller is set.
        return String.valueOf(((SimpleDraweeView) view).getController());
    }

    private void type(String text) {
        // The EditText is the first child of R.id.input; it is tapped to focus it before setting
        // the text.
        EditText field = (EditText) ((ViewGroup) activity.findViewById(R.id.input)).getChildAt(0);
        tap(field);
        field.setText(text);
    }

    /** A finger down at the share fy of the view's height, moved down by dy in that many moves. */
    private void touch(View view, float fy, float dy, int moves) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // x is the view's horizontal centre; y is fy of its height down from its top, in window
        // coordinates.
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() * fy;
        long now = SystemClock.uptimeMillis();
        View root = view.getRootView();
        // Every event shares the same down time, as a single gesture.
        root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= moves; i++) {
            step(16);
            // The i-th move is at y + dy·i/moves, so dy 300 in 10 moves goes 30 px each, 16 ms
            // apart.
            root.dispatchTouchEvent(MotionEvent.obtain(now, now + 16 * i, MotionEvent.ACTION_MOVE, x, y + dy * i / moves, 0));
        }
        step(50);
        // The finger lifts at y + dy; with moves 0 this is a plain tap where it went down.
        root.dispatchTouchEvent(MotionEvent.obtain(now, now + 16 * moves + 50, MotionEvent.ACTION_UP, x, y + dy, 0));
        // Gives flings, ripples and the pull animation time to end before the caller goes on.
        step(400);
    }
}
