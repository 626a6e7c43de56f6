/*
 * Tests playback end to end: tapping rows, the player page and its seek bar, the playlist and
 * reordering, the notification service, media-button broadcasts and playing a downloaded file. The
 * private helpers find a track's row on screen and read its icon state, send raw touch events at
 * fractional points of a view, and advance the clock. page reaches the player's own views by their
 * ids, which the list rows share. Tests wait on icon names such as ic_music_pause rather than on
 * fixed delays. VKPlayer's static fields (currentAudio, statusAudio, currentIndex, isRandom) are
 * asserted directly.
 */
package join.condi.audios;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;

import join.condi.audios.downloader.DownloadService;
import join.condi.audios.player.MusicNotification;
import join.condi.audios.player.VKPlayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A.14-A.17 and A.34: playing from lists, the player page, the playlist, the notification and media keys. */
public class PlayerTest extends AppCase {

    /**
     * Application used for resources, broadcasts and the shadows that record started services and
     * activities.
     */
    private final android.app.Application app = RuntimeEnvironment.getApplication();

    /** The row that shows the title on screen: the first in the topmost list holding one. */
    private View row(String title) {
        // Waits for the title first, then searches each root from roots(). A later root's hit
        // replaces an earlier one, so the result comes from the topmost window.
        await(title);
        View found = null;
        for (View root : roots()) found = row(root, title, found);
        assertNotNull(title, found);
        return found;
    }

    /**
     * Inside a RecyclerView, it returns the first direct row whose R.id.title matches and is at
     * least partly visible on screen. Otherwise it recurses into the children of shown groups,
     * passing found through so that a match in a later child wins. found comes back unchanged when
     * nothing matches.
     */
    private static View row(View v, String title, View found) {
        if (v instanceof RecyclerView) {
            for (int i = 0; i < ((RecyclerView) v).getChildCount(); i++) {
                View row = ((RecyclerView) v).getChildAt(i);
                View text = row.findViewById(R.id.title);
                if (text instanceof TextView && title.equals(((TextView) text).getText().toString())
                        && row.getGlobalVisibleRect(new Rect())) return row;
            }
        }
        for (int i = 0; v.isShown() && v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
            found = row(((ViewGroup) v).getChildAt(i), title, found);
        return found;
    }

    /** What the row's icon shows. */
    private String icon(String title) {
        return drawable(row(title).findViewById(R.id.icon));
    }

    /** What an image view shows: a drawable resource's name, or the drawable's class. */
    private String drawable(View image) {
        // getCreatedFromResId is positive only for a drawable inflated from a resource. Any other
        // drawable is named by its class, which is how "LoadingDrawable" appears in the tests.
        int res = shadowOf(((ImageView) image).getDrawable()).getCreatedFromResId();
        return res > 0 ? app.getResources().getResourceEntryName(res) : ((ImageView) image).getDrawable().getClass().getSimpleName();
    }

    /** Waits until the row's icon shows the state. */
    private void awaitIcon(String title, String state) {
        // Polls at most 200 times with 30 ms steps. The final assert carries the title, so a
        // timeout names the row.
        for (int i = 0; i < 200 && !icon(title).equals(state); i++) step(30);
        assertEquals(title, state, icon(title));
    }

    /** A finger's event at a point of the view given as fractions of its size. */
    private void finger(View v, int action, float fx, float fy) {
        // Coordinates are window-based. A 360×72 view at (0, 100) with fx = fy = .5 gets (180,
        // 136). Sending through the root view lets normal touch dispatch pick the target.
        int[] at = new int[2];
        v.getLocationInWindow(at);
        long now = SystemClock.uptimeMillis();
        v.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now, action,
                at[0] + v.getWidth() * fx, at[1] + v.getHeight() * fy, 0));
    }

    /** Lets the clock jump far ahead at once, then the threads that this starts finish. */
    private static void jump(long seconds) {
        // idleFor moves Robolectric's main-looper clock ahead and runs the tasks that come due.
        // step then gives the threads those tasks start time to finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        step(300);
    }

    private View overflow(View v) {
        // Matches on the class's simple name, because the overflow button is not found by id here.
        // The first shown match in depth-first order is returned.
        if (v.getClass().getSimpleName().equals("OverflowMenuButton") && v.isShown()) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = overflow(((ViewGroup) v).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    private void openPlayer() {
        tap(activity.findViewById(R.id.action_player));
        await("Плеер");
    }

    /** A view of the player page, whose ids the list rows share. */
    private View page(int id) {
        // Searching from the seek bar's parent keeps lookups inside the player page, away from
        // list rows that use the same ids.
        return ((View) activity.findViewById(R.id.seekBar).getParent()).findViewById(id);
    }

    private View playerItem() {
        View item = activity.findViewById(R.id.action_player);
        // Null both when the menu item is absent and when it is hidden, so tests can assert the
        // player is not offered.
        return item != null && item.isShown() ? item : null;
    }

    private void startFeed() throws Exception {
        signIn();
        launch();
        await("Популярно сейчас");
    }

    @Test
    public void tapPlaysPausesAndResumesTrack() throws Exception {
        startFeed();
        assertNull(playerItem());
        // What the row shows first after the finger lifts, and a second tap while it loads.
        for (int tap = 0; tap < 2; tap++) {
            // Raw down/up instead of tap, so the row's states right after the finger lifts can be
            // observed.
            finger(row("Северный ветер"), MotionEvent.ACTION_DOWN, .5f, .5f);
            finger(row("Северный ветер"), MotionEvent.ACTION_UP, .5f, .5f);
            // Runs main-thread tasks one at a time, at most 50. It stops as soon as a toast
            // appears or the icon leaves the state it showed before this tap: ic_music for the
            // first tap, LoadingDrawable for the second. This catches the loading state before
            // loading finishes.
            for (int i = 0; i < 50 && ShadowToast.getTextOfLatestToast() == null
                    && icon("Северный ветер").equals(tap == 0 ? "ic_music" : "LoadingDrawable"); i++)
                shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertEquals("LoadingDrawable", icon("Северный ветер"));
        assertEquals("Идет загрузка..", ShadowToast.getTextOfLatestToast());
        awaitIcon("Северный ветер", "ic_music_pause");
        assertNotNull(playerItem());
        tap(row("Северный ветер"));
        awaitIcon("Северный ветер", "ic_music_play");
        int at = VKPlayer.getInstance().getCurrentDuration();
        // While paused, 30 seconds of clock must leave the position unchanged. After resuming, the
        // same jump must move it by at least 30.
        jump(30);
        assertEquals(at, VKPlayer.getInstance().getCurrentDuration());
        tap(row("Северный ветер"));
        awaitIcon("Северный ветер", "ic_music_pause");
        jump(30);
        assertTrue(VKPlayer.getInstance().getCurrentDuration() >= at + 30);
    }

    @Test
    public void unavailableTracksShowAlertAndPlayOn() throws Exception {
        startFeed();
        tap("Моя музыка");
        View list = (View) row("Январь").getParent();
        for (int i = 0; i <= 10; i++) {
            // Ten steps move the finger from .9 to .1 of the list's height (.9 - 10 × .08),
            // dragging the list up so that "Белая ночь" comes into view.
            finger(list, i == 0 ? MotionEvent.ACTION_DOWN : i == 10 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE, .5f, .9f - i * .08f);
            step(20);
        }
        step(1000);
        tap(row("Белая ночь"));
        await("Музыка недоступна");
        // -1 is the player's status while the unavailable alert shows.
        assertEquals(-1, VKPlayer.statusAudio);
        tap("Понятно");
        awaitGone("Музыка недоступна");
        // The owner has deleted the track since the list was loaded: audio.getById finds nothing.
        JSONArray audios = server.data().getJSONArray("audios");
        // Removes the server record with id 106 after the list was loaded, so the next tap hits a
        // track that can no longer be fetched.
        for (int i = 0; i < audios.length(); i++)
            if (audios.getJSONObject(i).getInt("id") == 106) audios.remove(i);
        tap(row("Крыша"));
        await("Музыка недоступна");
        // After the alert, playback moves on to "Метель", and the failed row stays at plain
        // ic_music.
        awaitIcon("Метель", "ic_music_pause");
        assertEquals("ic_music", icon("Крыша"));
    }

    @Test
    public void trackEndPlaysNextOrRepeats() throws Exception {
        startFeed();
        tap(row("Северный ветер"));
        awaitIcon("Северный ветер", "ic_music_pause");
        // 215 s is past the end of the 214 s track, so the end handler starts the next track,
        // "Январь".
        jump(215);
        awaitIcon("Январь", "ic_music_pause");
        assertEquals("ic_music", icon("Северный ветер"));
        openPlayer();
        tap("Повтор");
        // With repeat on, running past the end of "Январь" starts it again from near zero instead
        // of moving on.
        jump(244);
        awaitIcon("Январь", "ic_music_pause");
        assertEquals("Январь", VKPlayer.currentAudio.title);
        assertTrue(VKPlayer.getInstance().getCurrentDuration() < 5);
    }

    @Test
    public void playerPageShowsAndControlsPlayback() throws Exception {
        startFeed();
        tap(row("Северный ветер"));
        awaitIcon("Северный ветер", "ic_music_pause");
        openPlayer();
        await("Лиза Крылова");
        for (int i = 0; i < 100 && seconds(R.id.duration) < 2; i++) step(50);
        // The elapsed label minus the remaining label gives the length. For example, "0:02" and
        // "-3:32" give 2 - (-212) = 214.
        assertEquals(214, seconds(R.id.duration) - seconds(R.id.duration_end));
        // Taps on the bar, whose max is the track's 214 s: near its end while playing, at its
        // middle while paused, which stays paused.
        SeekBar bar = (SeekBar) activity.findViewById(R.id.seekBar);
        assertEquals(214, bar.getMax());
        // .95 of the 214 s bar is 203.3, truncated to 203. Status 1 means playing. After the play
        // button is tapped, 2 means paused.
        seek(bar, .95f);
        assertEquals(203, VKPlayer.getInstance().getCurrentDuration());
        assertEquals(203, seconds(R.id.duration));
        assertEquals(214, seconds(R.id.duration) - seconds(R.id.duration_end));
        assertEquals(1, VKPlayer.statusAudio);
        tap(page(R.id.play));
        assertEquals(2, VKPlayer.statusAudio);
        // Seeking while paused moves the position to .5 × 214 = 107 without resuming, and a 20 s
        // jump leaves it there.
        seek(bar, .5f);
        assertEquals(2, VKPlayer.statusAudio);
        assertEquals(107, seconds(R.id.duration));
        jump(20);
        assertEquals(107, VKPlayer.getInstance().getCurrentDuration());
        tap(page(R.id.play));
        assertEquals(1, VKPlayer.statusAudio);
        tap("Далее");
        await("Белые Сосны");
        assertEquals("Январь", VKPlayer.currentAudio.title);
        tap("Назад");
        await("Лиза Крылова");
        assertEquals("Северный ветер", VKPlayer.currentAudio.title);
        // "Назад" from the first track wraps to the last index of the queue.
        tap("Назад");
        assertEquals(VKPlayer.getInstance().getAudios().size() - 1, VKPlayer.currentIndex);
        View shuffle = page(R.id.shuffle);
        // Shuffle shows its state by alpha: .5 when off, 1 when on.
        assertEquals(.5f, shuffle.getAlpha(), 0);
        tap(shuffle);
        assertTrue(VKPlayer.isRandom);
        assertEquals(1f, shuffle.getAlpha(), 0);
    }

    private void seek(SeekBar bar, float at) {
        // The fraction applies to the track between the paddings and is then turned back into a
        // fraction of the whole view. For example, with width 300 and paddings 16, at = .5 gives x
        // = 16 + 268 × .5 = 150.
        float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * at;
        finger(bar, MotionEvent.ACTION_DOWN, x / bar.getWidth(), .5f);
        finger(bar, MotionEvent.ACTION_UP, x / bar.getWidth(), .5f);
        step(100);
    }

    /** The time a label of the player shows, in seconds; "-" makes it negative. */
    private int seconds(int id) {
        // A negative minute part makes the seconds negative as well. "-3:32" gives -3 × 60 - 32 =
        // -212, and "3:32" gives 212.
        String[] t = ((TextView) page(id)).getText().toString().split(":");
        int m = Integer.parseInt(t[0]);
        return m * 60 + (t[0].startsWith("-") ? -1 : 1) * Integer.parseInt(t[1]);
    }

    @Test
    public void playerPageReachesTrackActions() throws Exception {
        // Ads on: the playlist shows an ad row among the tracks.
        BaseActivity.showAds = true;
        startFeed();
        tap(row("Северный ветер"));
        awaitIcon("Северный ветер", "ic_music_pause");
        openPlayer();
        // The add button appends a copy under owner 1001 to the server's audios, so the last entry
        // is checked.
        tap(page(R.id.add));
        step(500);
        JSONArray audios = server.data().getJSONArray("audios");
        JSONObject added = audios.getJSONObject(audios.length() - 1);
        assertEquals(1001, added.getInt("owner_id"));
        assertEquals("Северный ветер", added.getString("title"));
        // Clears earlier recorded services, so the next started service is the one the download
        // tap starts.
        shadowOf(app).clearStartedServices();
        tap(page(R.id.download));
        Intent download = shadowOf(app).getNextStartedService();
        assertEquals(DownloadService.class.getName(), download.getComponent().getClassName());
        // The track travels to DownloadService as a JSON string extra. The check looks only for
        // its id, 201.
        assertTrue(download.getStringExtra("audio").contains("\"id\":201"));
        assertEquals(View.VISIBLE, page(R.id.progress).getVisibility());
        tap(overflow(activity.getWindow().getDecorView()));
        tap("Текст песни");
        await("туда, где море спорит с тишиной.");
        activity.onBackPressed();
        awaitGone("туда, где море");
        tap("Похожие");
        await("Похожая музыка");
        await("Бумажный город");
        activity.onBackPressed();
        awaitGone("Похожая музыка");
        // The queue size is taken before the playlist opens. The list then shows one more row, the
        // ad, while the player's queue keeps its size.
        int queued = VKPlayer.getInstance().getAudios().size();
        tap("Список");
        await("Текущий плейлист");
        activity.onBackPressed();
        awaitGone("Текущий плейлист");
        tap("Список");
        // The ad joins the rows once, and never the player's queue.
        RecyclerView list = (RecyclerView) row("Северный ветер").getParent();
        assertEquals(queued + 1, list.getAdapter().getItemCount());
        assertEquals(queued, VKPlayer.getInstance().getAudios().size());
    }

    @Test
    public void playlistPlaysAndFollowsNewOrder() throws Exception {
        startFeed();
        tap(row("Северный ветер"));
        awaitIcon("Северный ветер", "ic_music_pause");
        openPlayer();
        tap("Список");
        await("Текущий плейлист");
        tap(row("Январь"));
        awaitIcon("Январь", "ic_music_pause");
        assertEquals("ic_music", icon("Северный ветер"));
        // Reorder mode: a long press lifts "Депо" (5th) and the finger drops it above "Самовар" (3rd).
        tap(activity.findViewById(R.id.action_swap));
        View from = row("Депо");
        RecyclerView list = (RecyclerView) from.getParent();
        // y is the centre of "Депо". by is the distance from its top to a quarter row above the
        // top of "Самовар", so the drop lands just above it.
        float y = from.getTop() + from.getHeight() / 2f, by = row("Самовар").getTop() - from.getTop() - from.getHeight() / 4f;
        finger(list, MotionEvent.ACTION_DOWN, .5f, y / list.getHeight());
        // Holding still for 800 ms turns the press into the long press that lifts the row. The ten
        // moves then carry it down to y + by.
        step(800);
        for (int i = 1; i <= 10; i++) {
            finger(list, i < 10 ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP, .5f, (y + by * i / 10) / list.getHeight());
            step(50);
        }
        step(500);
        // Adapter positions are zero-based: "Депо" now sits at 2, just before "Самовар" at 3.
        assertEquals(2, list.getChildAdapterPosition(row("Депо")));
        assertEquals(3, list.getChildAdapterPosition(row("Самовар")));
        activity.onBackPressed();
        step(300);
        // The queue follows the new order, so "Далее" from "Январь" now reaches "Депо".
        tap("Далее");
        await("Ночной Трамвай");
        assertEquals("Депо", ((TextView) page(R.id.title)).getText().toString());
    }

    @Test
    public void notificationAndMediaKeysControlPlayer() throws Exception {
        startFeed();
        tap(row("Северный ветер"));
        awaitIcon("Северный ветер", "ic_music_pause");
        // The host runs the service that the player started.
        Intent started = shadowOf(app).getNextStartedService();
        // The test builds and starts the service from the intent the player sent, with startId 1.
        ServiceController<MusicNotification> service = Robolectric.buildService(MusicNotification.class, started).create().startCommand(0, 1);
        Notification n = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("Северный ветер", shadowOf(n).getContentTitle());
        assertEquals("Лиза Крылова", shadowOf(n).getContentText());
        // The actions are read by position: 0 goes back, 1 toggles between "Пауза" and "Играть", 2
        // skips ahead, and 3 closes, as the later sends show.
        assertEquals("Пауза", n.actions[1].title);
        n.actions[1].actionIntent.send();
        awaitIcon("Северный ветер", "ic_music_play");
        // The notification is fetched again because the service posts a new one after each state
        // change.
        n = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("Играть", n.actions[1].title);
        n.actions[1].actionIntent.send();
        awaitIcon("Северный ветер", "ic_music_pause");
        n.actions[2].actionIntent.send();
        awaitIcon("Январь", "ic_music_pause");
        assertEquals("Январь", shadowOf(shadowOf(service.get()).getLastForegroundNotification()).getContentTitle());
        n.actions[0].actionIntent.send();
        awaitIcon("Северный ветер", "ic_music_pause");
        // The headset: its key toggles, next and previous skip; unplugging pauses.
        key(KeyEvent.KEYCODE_HEADSETHOOK);
        awaitIcon("Северный ветер", "ic_music_play");
        key(KeyEvent.KEYCODE_HEADSETHOOK);
        awaitIcon("Северный ветер", "ic_music_pause");
        key(KeyEvent.KEYCODE_MEDIA_NEXT);
        awaitIcon("Январь", "ic_music_pause");
        key(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        awaitIcon("Северный ветер", "ic_music_pause");
        // This is the broadcast the system sends when audio output is about to switch to the
        // speaker, such as on unplugging. The player pauses.
        app.sendBroadcast(new Intent("android.media.AUDIO_BECOMING_NOISY"));
        awaitIcon("Северный ветер", "ic_music_play");
        // The notification itself opens the player; "close" ends playback, the page and the notification.
        launch(shadowOf(n.contentIntent).getSavedIntent());
        await("Плеер");
        // Closing must stop the service, cancel every notification and remove the player menu
        // item.
        shadowOf(service.get()).getLastForegroundNotification().actions[3].actionIntent.send();
        awaitGone("Плеер");
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertEquals(0, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());
        assertNull(playerItem());
    }

    private void key(int code) {
        // A down and an up event are sent as two broadcasts, as a real media button produces.
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, code)));
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, code)));
    }

    @Test
    public void downloadedTrackPlaysFromItsFile() throws Exception {
        // Storage permissions are granted first, so the download is not stopped by a permission
        // request.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        startFeed();
        tap("Моя музыка");
        tap(row("Бумажный город").findViewById(R.id.download));
        // Starts every DownloadService the tap recorded. Other started services are skipped, and
        // the loop ends when none remain.
        for (Intent in; (in = shadowOf(app).getNextStartedService()) != null; )
            if (in.getComponent().getClassName().equals(DownloadService.class.getName()))
                Robolectric.buildService(DownloadService.class, in).create().startCommand(0, 1);
        File folder = new File(app.getCacheDir(), "Music");
        // Waits up to 100 steps of 100 ms, until the Music folder holds a file and
        // DownloadService.activeFile is null, meaning no file is still being written.
        for (int i = 0; i < 100 && (folder.list() == null || folder.list().length == 0 || DownloadService.activeFile != null); i++) step(100);
        File mp3 = folder.listFiles()[0];
        // The file name ends with the owner and track ids, 1001 and 103.
        assertTrue(mp3.getName().endsWith("1001_103.mp3"));
        // The host's media service knows the file's length; the player comes from it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.fromFile(mp3)), new ShadowMediaPlayer.MediaInfo(178000, 50));
        final ShadowMediaPlayer[] player = new ShadowMediaPlayer[1];
        // The create listener keeps the shadow of the player the app creates, so its state and
        // data source can be checked.
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player[0] = shadow);
        tap("Офлайн");
        tap(row("Бумажный город"));
        awaitIcon("Бумажный город", "ic_music_pause");
        assertEquals(ShadowMediaPlayer.State.STARTED, player[0].getState());
        assertEquals(DataSource.toDataSource(app, Uri.fromFile(mp3)), player[0].getDataSource());
        openPlayer();
        // The player page's download button shows ic_action_check for a track that is already
        // saved.
        assertEquals("ic_action_check", drawable(page(R.id.download)));
        jump(60);
        assertTrue(VKPlayer.getInstance().getCurrentDuration() >= 60);
        tap(page(R.id.play));
        assertEquals(ShadowMediaPlayer.State.PAUSED, player[0].getState());
    }
}
