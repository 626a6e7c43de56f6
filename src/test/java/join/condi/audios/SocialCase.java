/*
 * Helpers for UI tests that see the screen as a person does. A view counts only when it is shown
 * and lies wholly inside its window's visible area. The search runs from the topmost window and
 * topmost child down. The waiting helpers poll in 30 ms steps until a text, toast or server record
 * appears, and on failure they name what the screen holds. frames draws every window into a
 * bitmap, because scrollers and animations advance only when drawn, and scrollList plays a slow
 * finger drag on that clock. records and record read the JSON the test server stores under a key.
 */
package join.condi.audios;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** Helpers of the social tests: views wholly on screen, the screen redrawn, a finger's drag, the server's records. */
public abstract class SocialCase extends AppCase {

    /** Presses the back key and lets the page go. */
    protected void back() {
        activity.onBackPressed();
        // Keeps drawing for 300 ms so the page's exit animation runs to its end.
        frames(300);
    }

    /** Scrolls the list that holds the view until the text is on screen. */
    protected View scrollTo(View inList, String text) {
        inList = listOf(inList);
        // At most 30 drags of 300 px, about 9000 px in all; if the text still isn't there, seen()
        // waits and then fails, naming what is on screen.
        for (int i = 0; i < 30 && onScreen(text) == null; i++) {
            scrollList(inList, 300);
        }
        return seen(text);
    }

    /** Waits until a view whose text starts with the given one is on screen (a page of a pager aside is not), and returns it. */
    protected View seen(String text) {
        // At most 300 rounds of 30 ms of drawn frames, about 9 s of clock time, checking the
        // screen after each round.
        for (int i = 0; i < 300 && onScreen(text) == null; i++) {
            frames(30);
        }
        if (onScreen(text) == null) {
            fail("\"" + text + "\" never came on screen; on it are " + onScreen());
        }
        return onScreen(text);
    }

    /** Waits until no view on screen holds the text. */
    protected void awaitGoneFromScreen(String text) {
        for (int i = 0; i < 300 && onScreen(text) != null; i++) {
            frames(30);
        }
        assertTrue("\"" + text + "\" stays on screen", onScreen(text) == null);
    }

    /** The view on screen holding the text, in the topmost window that has one, or null. */
    protected View onScreen(String text) {
        // Walks the windows from the last to the first, the last being the topmost, so that a
        // dialog's text wins over the page under it.
        List<View> roots = roots();
        for (int i = roots.size() - 1; i >= 0; i--) {
            View found = seen(roots.get(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static View seen(View view, String text) {
        return seen(view, text, null);
    }

    /** The topmost view under this one that is wholly on screen and whose text starts with the given one; with out, collects every such text instead. */
    private static View seen(View view, String text, List<String> out) {
        Rect r = new Rect();
        // isShown is false if any ancestor is hidden; getGlobalVisibleRect is false when the view
        // is clipped away entirely.
        if (!view.isShown() || !view.getGlobalVisibleRect(r)) {
            return null;
        }
        // Wholly on screen means the visible rect has the view's full size. A 100 px row with only
        // 40 px showing gives a height of 40, not 100, and does not match; nor does a pager page
        // half slid in.
        if (view instanceof TextView && r.width() == view.getWidth() && r.height() == view.getHeight()) {
            String shown = ((TextView) view).getText().toString();
            // In collect mode, every whole text is gathered whatever its prefix, and nothing is
            // returned, so the walk covers the whole tree.
            if (out != null) {
                out.add(shown);
            } else if (shown.startsWith(text)) {
                return view;
            }
        }
        // Topmost first: later children are drawn over earlier ones.
        for (int i = view instanceof ViewGroup ? ((ViewGroup) view).getChildCount() - 1 : -1; i >= 0; i--) {
            View found = seen(((ViewGroup) view).getChildAt(i), text, out);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The texts wholly on screen, in every window. */
    protected List<String> onScreen() {
        List<String> out = new ArrayList<>();
        for (View root : roots()) {
            List<String> texts = new ArrayList<>();
            // The empty prefix is never used here, since out is set. Texts arrive topmost first
            // and are reversed into child order within each window.
            seen(root, "", texts);
            Collections.reverse(texts);
            out.addAll(texts);
        }
        return out;
    }

    /** The view with the id in the topmost window that has one on screen. */
    @SuppressWarnings("unchecked")
    protected <T extends View> T byId(int id) {
        // findViewById may find a hidden view with the id, so only a shown one counts, and the
        // topmost window that has one wins.
        List<View> roots = roots();
        for (int i = roots.size() - 1; i >= 0; i--) {
            View view = roots.get(i).findViewById(id);
            if (view != null && view.isShown()) {
                return (T) view;
            }
        }
        fail("no view " + id + " on " + texts());
        // Never reached, because fail throws; the return is only there for the compiler.
        return null;
    }

    /** Waits until a toast with the text has been shown. */
    protected void awaitToast(String text) {
        // Toasts need only time, not drawing, so this steps the clock instead of calling frames.
        for (int i = 0; i < 300 && !ShadowToast.showedToast(text); i++) {
            step(30);
        }
        assertTrue("no toast \"" + text + "\"", ShadowToast.showedToast(text));
    }

    /** Signs in, starts the app and opens the tab "Моя музыка", "Стена" if wall is set. */
    protected void openMyMusic(boolean wall) throws Exception {
        signIn();
        launch();
        // The start screen first, as a person sees it.
        await("Популярно сейчас");
        tap("Моя музыка");
        seen("Последний рейс");
        if (wall) {
            tap(seen("Стена"));
            // The pager slides over.
            frames(600);
        }
    }

    /** The records of the server's data under the key ("posts", "messages", ...). */
    protected List<JSONObject> records(String key) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        // getJSONArray throws if the data holds no such key.
        JSONArray all = server.data().getJSONArray(key);
        for (int i = 0; i < all.length(); i++) {
            out.add(all.getJSONObject(i));
        }
        return out;
    }

    /** The record under the key whose fields hold the given values, or null. */
    protected JSONObject record(String key, Object... fieldsAndValues) throws Exception {
        for (JSONObject o : records(key)) {
            boolean all = true;
            // The arguments go in pairs, a field name then its value, both compared as strings.
            // For ("id", 501), "501" is compared with optString("id"). A missing field gives "",
            // which never equals a non-empty value. Every pair is checked, with no short cut.
            for (int i = 0; i < fieldsAndValues.length; i += 2) {
                all &= String.valueOf(fieldsAndValues[i + 1]).equals(o.optString((String) fieldsAndValues[i]));
            }
            if (all) {
                return o;
            }
        }
        return null;
    }

    /** Waits until the server holds such a record, and returns it. */
    protected JSONObject awaitRecord(String key, Object... fieldsAndValues) throws Exception {
        // At most 300 steps of 30 ms, checking the server's data after each one.
        for (int i = 0; i < 300 && record(key, fieldsAndValues) == null; i++) {
            step(30);
        }
        assertTrue("no " + key + " record " + Arrays.asList(fieldsAndValues), record(key, fieldsAndValues) != null);
        return record(key, fieldsAndValues);
    }

    /** Lets time pass while the screen is drawn, as the display does (scrollers advance on drawing). */
    protected void frames(long millis) {
        // Each round steps 30 ms and then draws; 300 ms gives 10 rounds. Windows not yet laid out
        // are skipped, because a bitmap cannot have a width or height of 0.
        for (long t = 0; t < millis; t += 30) {
            step(30);
            for (View root : roots()) {
                if (root.getWidth() > 0 && root.getHeight() > 0) {
                    root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
                }
            }
        }
    }

    /** The list that holds the view. */
    protected static View listOf(View view) {
        // Walks up through the parents; the view must sit inside a RecyclerView or an AbsListView.
        while (!(view instanceof RecyclerView || view instanceof AbsListView)) {
            view = (View) view.getParent();
        }
        return view;
    }

    /** A finger's slow drag up by dy pixels over the list that holds the view (the content moves up). */
    protected void scrollList(View view, int dy) {
        view = listOf(view);
        Rect r = new Rect();
        view.getGlobalVisibleRect(r);
        // Starts at 80 % of the list's height, in the middle, so the finger stays over the list
        // while it moves up by dy.
        float x = r.centerX(), y = r.top + r.height() * 0.8f;
        long t = SystemClock.uptimeMillis();
        View root = view.getRootView();
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // 20 moves, 50 ms apart; for dy 300, each moves 15 px. A drag this slow carries little
        // speed, so the list should move by about dy and not fling.
        for (int i = 1; i <= 20; i++) {
            root.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 50, MotionEvent.ACTION_MOVE, x, y - dy * i / 20f, 0));
        }
        // Moves the clock past the last move's time before the finger lifts at t + 1050; frames
        // then lets the list settle.
        step(1000);
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 1050, MotionEvent.ACTION_UP, x, y - dy, 0));
        frames(300);
    }
}
