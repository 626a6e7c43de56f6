/*
 * Each test method runs between startServer and stopServer: the statics are reset, a StubServer
 * starts, and the test then calls signIn, launch or restart. The helpers find views by the text
 * they show across every window root that WindowManagerGlobal lists. Touches go through the root
 * view's dispatchTouchEvent at the view's window coordinates, as a real finger's would. Time moves
 * only through step, which sleeps for real and then advances the main looper by the same amount,
 * so both worker threads and work posted to the main thread move on.
 */
package join.condi.audios;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import join.condi.audios.sdk.VKAPI;
import stubserver.StubServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the app's tests: each test gets a fresh server replacement and the app's static state
 * as a new process would have it, starts BaseActivity as the launcher does, and drives the screen
 * as a person would.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public abstract class AppCase {

    /** Classes whose static fields keep state between tests that share Robolectric's sandbox. */
    private static final String[] STATEFUL = {"sdk.VKAPI", "sdk.VKStorage", "AppSettings", "player.VKPlayer",
            "chats_sdk.ChatsAPI", "downloader.DownloadService", "BaseActivity", "UI", "SQLiteDatabaseFixed"};
    /**
     * Holds each static field's value from the first reset, keyed by Field. Only numbers,
     * booleans, strings, collections and maps keep their value; every other type is recorded as
     * null.
     */
    private static Map<Field, Object> initial;

    protected StubServer server;
    protected ActivityController<BaseActivity> controller;
    protected BaseActivity activity;

    @Before
    public void startServer() throws Exception {
        // Running with the log system property sends the app's Log output to standard out.
        if (System.getProperty("log") != null) org.robolectric.shadows.ShadowLog.stream = System.out;
        // The reset runs before the server starts, so it cannot wipe anything that starting the
        // server sets.
        resetStatics();
        server = StubServer.start();
        server.setProperties();
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
        // So that the next test's Application, made before its @Before, starts as a new process.
        resetStatics();
    }

    private static void resetStatics() throws Exception {
        // first is true only while nothing has been recorded yet, that is, on the first reset this
        // class runs.
        boolean first = initial == null;
        if (first) {
            initial = new HashMap<>();
        }
        for (String name : STATEFUL) {
            for (Field f : Class.forName("join.condi.audios." + name).getDeclaredFields()) {
                // Instance fields are not state. Final statics are skipped because Field.set on a
                // static final field throws, even after setAccessible.
                if (!Modifier.isStatic(f.getModifiers()) || Modifier.isFinal(f.getModifiers())) {
                    continue;
                }
                f.setAccessible(true);
                if (first) {
                    // Robolectric has already made the first test's Application, and with it the
                    // singletons and the open database: a new process has those only once used.
                    Object v = f.get(null);
                    // Recording singletons and open handles as null means that later resets drop
                    // them, and the app builds them again when it next uses them.
                    initial.put(f, v instanceof Number || v instanceof Boolean || v instanceof String
                            || v instanceof Collection || v instanceof Map ? v : null);
                    continue;
                }
                Object value = initial.get(f);
                // The recorded collection is the very object the field held at first, so clearing
                // it also empties the recording. Collections and maps always come back empty, not
                // with their first contents.
                if (value instanceof Collection) {
                    ((Collection<?>) value).clear();
                } else if (value instanceof Map) {
                    ((Map<?, ?>) value).clear();
                }
                // Numbers, booleans and strings go back to their first values; all other fields go
                // back to null.
                f.set(null, value);
            }
        }
        // Dropping every listener keeps the previous test's services and views from getting this
        // test's events.
        observers().clear();
    }

    /** The app's event bus listeners, each event's set under its id. */
    @SuppressWarnings("unchecked")
    protected static android.util.SparseArray<java.util.Set<?>> observers() throws Exception {
        Field observers = AppCenter.class.getDeclaredField("observers");
        observers.setAccessible(true);
        // The live set of the AppCenter instance, not a copy, so clearing it changes the app.
        return (android.util.SparseArray<java.util.Set<?>>) observers.get(AppCenter.getInstance());
    }

    /** Stores the data's session as a sign-in does, so that the start is signed in. */
    protected void signIn() throws Exception {
        // Both the token and the user id come from the server's data, so the session matches what
        // the server expects.
        VKAPI.getInstance().setLogin(server.data().getString("token"), server.data().getJSONObject("user").getInt("id"));
    }

    /** Closes the app and starts its process again: statics as new, Application created anew. */
    protected BaseActivity restart() throws Exception {
        if (controller != null) {
            // The activity goes down in lifecycle order, and the step lets work posted during
            // teardown run before the reset.
            controller.pause().stop().destroy();
            step(50);
        }
        resetStatics();
        // onCreate is called again on the same application object, now with the reset statics.
        RuntimeEnvironment.getApplication().onCreate();
        return launch();
    }

    /** Starts BaseActivity with the launcher's MAIN intent. */
    protected BaseActivity launch() {
        return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    protected BaseActivity launch(Intent intent) {
        controller = Robolectric.buildActivity(BaseActivity.class, intent).setup();
        activity = controller.get();
        // The step lets work posted during setup run before the test continues.
        step(50);
        return activity;
    }

    /** Lets time pass: worker threads run for real, and the main looper's clock moves as much. */
    protected static void step(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Waits until a shown view holds the text (whole or in part), and returns that view. */
    protected View await(String text) {
        // 300 rounds of 30 ms, about 9 s, before the test fails.
        for (int i = 0; i < 300; i++) {
            View view = find(text);
            if (view != null) {
                return view;
            }
            step(30);
        }
        fail("\"" + text + "\" never showed; the screen holds " + texts());
        // Never reached, since fail throws; it is only there to satisfy the compiler.
        return null;
    }

    /** Waits until no shown view holds the text. */
    protected void awaitGone(String text) {
        for (int i = 0; i < 300 && find(text) != null; i++) {
            step(30);
        }
        // Checks once more after the last step, so the outcome of that step counts.
        if (find(text) != null) {
            fail("\"" + text + "\" stays on " + texts());
        }
    }

    /** The topmost shown view holding the text, in every window (dialogs included). */
    protected View find(String text) {
        List<View> roots = roots();
        // Walks the roots from the last to the first, so a view in a later window wins over one in
        // an earlier window.
        for (int i = roots.size() - 1; i >= 0; i--) {
            View view = find(roots.get(i), text);
            if (view != null) {
                return view;
            }
        }
        return null;
    }

    /** The shown view under the given one that holds the text, or null. */
    protected static View find(View view, String text) {
        // isShown is false if the view or any ancestor is hidden, so a hidden subtree is skipped
        // whole.
        if (!view.isShown()) {
            return null;
        }
        if (view instanceof ViewGroup) {
            // Children are searched last to first and depth first, so a match among later-drawn
            // siblings and inner views wins.
            for (int i = ((ViewGroup) view).getChildCount() - 1; i >= 0; i--) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        // A partial match: "Трек 1" also matches a view showing "Трек 12".
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
            return view;
        }
        return null;
    }

    protected static List<View> roots() {
        List<View> roots = new ArrayList<>();
        WindowManagerGlobal global = WindowManagerGlobal.getInstance();
        for (String name : global.getViewRootNames()) {
            roots.add(global.getRootView(name));
        }
        return roots;
    }

    protected List<String> texts() {
        List<String> texts = new ArrayList<>();
        for (View root : roots()) {
            texts.addAll(Launcher.texts(root));
        }
        return texts;
    }

    /** Puts n posts on the wall, older than the seed's, each with its own track "Трек k"; gives their titles, newest first. */
    protected List<String> addPosts(int wall, int n) throws Exception {
        List<String> titles = new ArrayList<>();
        // For example, with n = 3 the audios and posts get ids 901 to 903, and the post dates are
        // 1600000000 minus 1, 2 and 3. So a larger k is an older post, and the returned titles run
        // in k order.
        for (int k = 1; k <= n; k++) {
            // The tracks belong to someone whose own list no test opens.
            server.data().getJSONArray("audios").put(new JSONObject().put("owner_id", 1011).put("id", 900 + k)
                    .put("artist", "Архив").put("title", "Трек " + k).put("duration", 100).put("date", 1600000000));
            // Each post refers to its track as owner_id + "_" + id, here "1011_90k".
            server.data().getJSONArray("posts").put(new JSONObject().put("owner_id", wall).put("id", 900 + k)
                    .put("date", 1600000000 - k).put("audios", new JSONArray().put("1011_" + (900 + k))));
            titles.add("Трек " + k);
        }
        return titles;
    }

    /** Scrolls the list to its end, as later pages come, and gives the titles "Трек k" of its rows in order. */
    protected List<String> tracksToTheEnd(RecyclerView list) {
        return tracksToTheEnd(list, "Трек \\d+");
    }

    /** Scrolls the list to its end, as later pages come, and gives the titles of its rows that match, in order. */
    protected List<String> tracksToTheEnd(RecyclerView list, String titles) {
        // Keyed by adapter position, so rows seen again after scrolling overwrite their entry, and
        // the values come out in list order.
        Map<Integer, String> tracks = new TreeMap<>();
        // Stops after three rounds in a row at the end (giving a late page time to arrive), or
        // after 300 rounds.
        for (int i = 0, still = 0; i < 300 && still < 3; i++) {
            for (int r = 0; r < list.getChildCount(); r++) {
                for (String text : Launcher.texts(list.getChildAt(r))) {
                    // matches needs the whole text to fit the pattern, unlike find's partial
                    // match.
                    if (text.matches(titles)) {
                        tracks.put(list.getChildAdapterPosition(list.getChildAt(r)), text);
                    }
                }
            }
            // The count of still rounds starts again whenever the list can scroll, for example
            // after a new page is appended.
            still = list.canScrollVertically(1) ? 0 : still + 1;
            // A negative dy drags upward, which moves the list toward its end by half its height
            // per round.
            drag(list, -list.getHeight() / 2);
        }
        return new ArrayList<>(tracks.values());
    }

    /** Taps the shown view holding the text, as a finger would. */
    protected void tap(String text) {
        tap(await(text));
    }

    /** A finger's tap in the middle of the view, sent through its window. */
    protected void tap(View view) {
        press(view, 50);
    }

    protected void longPress(String text) {
        longPress(await(text));
    }

    protected void longPress(View view) {
        // 800 ms is longer than the default long-press timeout.
        press(view, 800);
    }

    /** A finger's slow drag from the middle of the view by dy pixels (negative: upwards), through its window. */
    protected void drag(View view, int dy) {
        float x = middle(view)[0], y = middle(view)[1];
        long now = SystemClock.uptimeMillis();
        View root = view.getRootView();
        root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            // Ten moves 20 ms apart; for example, dy -300 moves 30 px up each time.
            root.dispatchTouchEvent(MotionEvent.obtain(now, now + i * 20, MotionEvent.ACTION_MOVE, x, y + dy * i / 10f, 0));
        }
        // The finger rests before it lifts, so the list does not fling on.
        root.dispatchTouchEvent(MotionEvent.obtain(now, now + 400, MotionEvent.ACTION_MOVE, x, y + dy, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(now, now + 410, MotionEvent.ACTION_UP, x, y + dy, 0));
        // The timestamps span 410 ms, but the events go out at once; step then lets real time and
        // the looper catch up.
        step(400);
    }

    private void press(View view, long millis) {
        float x = middle(view)[0], y = middle(view)[1];
        long now = SystemClock.uptimeMillis();
        View root = view.getRootView();
        root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // Stepping between down and up lets the posted tap and long-press timers run, just as a
        // held finger would.
        step(millis);
        root.dispatchTouchEvent(MotionEvent.obtain(now, now + millis, MotionEvent.ACTION_UP, x, y, 0));
        // 400 ms is longer than the default double-tap timeout, so taps that wait for
        // confirmation, as RecyclerListView's do by default, are reported.
        step(400);
    }

    /** The middle of the view, in its window. */
    private static float[] middle(View view) {
        int[] at = new int[2];
        // Window coordinates match the root view's coordinate space, where the events are
        // dispatched.
        view.getLocationInWindow(at);
        return new float[]{at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f};
    }
}
