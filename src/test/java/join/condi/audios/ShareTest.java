/*
 * Drives each sharing and liking action through the screen, then reads the server's stored JSON to
 * prove the action reached it. Every test starts in openMyMusic, on either the tracks page or the
 * wall page. It then works the share sheet, the dialog picker, the community picker or a post's
 * heart, using SocialCase's on-screen helpers. It waits for the "Отправлено" toast or for a
 * matching record. Checks are made both on what the screen shows and on the record the server
 * holds.
 */
package join.condi.audios;

import android.graphics.Typeface;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** A.21-A.24: the share sheet, posting and reposting to my wall and to a community, likes. */
public class ShareTest extends SocialCase {

    @Test
    public void shareTrackToDialogs() throws Exception {
        // false keeps the tracks page, where a long press on a track opens its menu with the share
        // entry.
        openMyMusic(false);
        longPress(seen("Последний рейс"));
        tap(seen("Поделиться"));
        await("Ирина Соколова");
        // The fixed entries, then the dialogs, newest first.
        assertEquals(Arrays.asList("На стену", "В группу", "Гаражный Гул: состав", "Ольга Межевая", "Гаражный Гул",
                "Концертная тусовка", "Ирина Соколова"), Launcher.texts(byId(R.id.gridView)));
        EditText search = byId(R.id.search);
        // The filter "ир" must hide dialogs that do not match, so the test waits for one of them
        // to leave the screen before tapping, to be sure the filtered list is the one tapped.
        search.setText("ир");
        awaitGoneFromScreen("Концертная тусовка");
        tap(seen("Ирина Соколова"));
        // The send button counts the picked dialogs: one after Ирина.
        seen("Отправить (1)");
        // Clearing the filter must keep the earlier pick: once the full list is back, a second
        // pick makes the count 2, not 1.
        search.setText("");
        await("Концертная тусовка");
        tap(scrollTo(byId(R.id.gridView), "Концертная тусовка"));
        tap(seen("Отправить (2)"));
        // The message box starts out filled with a line naming the store page; the next step
        // replaces it with the test's own text.
        seen("Отправлено через https://play.google.com/store/apps/details?id=join.condi.audios");
        ((EditText) byId(R.id.msg)).setText("Послушай это");
        tap(seen("Отправить"));
        awaitToast("Отправлено");

        // Gathers the peer of every stored message that has this text and this track attached, in
        // the order the server keeps them.
        List<Integer> peers = new ArrayList<>();
        for (JSONObject m : records("messages")) {
            if (m.getString("text").equals("Послушай это") && m.optString("attachment").equals("audio1001_102")) {
                peers.add(m.getInt("peer_id"));
            }
        }
        // Exactly two, the person 1002 and the chat 2000000001, so one message went to each picked
        // dialog and none was doubled.
        assertEquals(Arrays.asList(1002, 2000000001), peers);
    }

    @Test
    public void repostToMyWall() throws Exception {
        openMyMusic(true);
        // The wall post is found by scrolling to its like count "41"; that count's parent is the
        // post's action bar, which also holds the repost and like views.
        View bar = (View) scrollTo(seen("Свежие релизы"), "41").getParent();
        tap(bar.findViewById(R.id.repost));
        tap(seen("На стену"));
        ((EditText) byId(R.id.msg)).setText("Моё любимое");
        tap(seen("Отправить"));
        awaitToast("Отправлено");
        // The bar counts my repost, in bold.
        assertEquals("8", bold(bar.findViewById(R.id.repost_count)));
        // The server's repost counter on post 501 rose by one, to match the 8 shown on the bar.
        assertEquals(8, record("posts", "id", 501).getInt("reposts"));
        // The repost is a new post on my own wall, whose copy field names the reposted post.
        awaitRecord("posts", "owner_id", 1001, "copy", "-4100014_501", "text", "Моё любимое");
    }

    @Test
    public void postTrackToCommunity() throws Exception {
        openMyMusic(false);
        longPress(seen("Последний рейс"));
        tap(seen("Поделиться"));
        tap(seen("В группу"));
        seen("Выбор группы");
        // Communities I may post to, and the one the app always offers.
        assertEquals(Arrays.asList("Выбор группы", "Гаражный Гул", "Джаз на даче", "Музыка без границ"), Launcher.texts(listOf(seen("Гаражный Гул")).getRootView()));
        tap(seen("Гаражный Гул"));
        ((EditText) byId(R.id.msg)).setText("Новая репетиция");
        tap(seen("Отправить"));
        awaitToast("Отправлено");
        // The post lands under the community picked, and its audios array holds only the shared
        // track.
        assertEquals("[\"1001_102\"]", awaitRecord("posts", "owner_id", -777001, "text", "Новая репетиция").getJSONArray("audios").toString());
    }

    @Test
    public void postingWhereNotAllowedFails() throws Exception {
        openMyMusic(false);
        longPress(seen("Последний рейс"));
        tap(seen("Поделиться"));
        tap(seen("В группу"));
        tap(seen("Музыка без границ"));
        tap(seen("Отправить"));
        awaitToast("Ошибка отправки");
        // Posting where the server refuses leaves no post under that owner, and the toast reports
        // the failure.
        assertNull(record("posts", "owner_id", -123681524));
    }

    @Test
    public void likeAPost() throws Exception {
        openMyMusic(true);
        View bar = (View) scrollTo(seen("Свежие релизы"), "41").getParent();
        // Each tap on the heart flips both the like and its icon, so two taps must bring count,
        // icon and record back to where they started.
        ImageView heart = bar.findViewById(R.id.like_icon);
        tap(heart);
        // Liking bumps 41 to 42 and shows the count in bold.
        assertEquals("42", bold(bar.findViewById(R.id.like_count)));
        assertEquals(R.drawable.ic_like, shadowOf(heart.getDrawable()).getCreatedFromResId());
        awaitRecord("posts", "id", 501, "likes", 42, "user_likes", 1);
        tap(heart);
        // Unliking is checked with the plain text, because the bold span is gone and bold() would
        // return null.
        assertEquals("41", ((TextView) bar.findViewById(R.id.like_count)).getText().toString());
        assertEquals(R.drawable.ic_like_outline, shadowOf(heart.getDrawable()).getCreatedFromResId());
        awaitRecord("posts", "id", 501, "likes", 41, "user_likes", 0);
    }

    /** The text of the view if it is all bold, else null. */
    private static String bold(TextView view) {
        CharSequence text = view.getText();
        // Text that is not Spanned, such as a plain String, carries no spans and so always gives
        // null.
        StyleSpan[] spans = text instanceof Spanned ? ((Spanned) text).getSpans(0, text.length(), StyleSpan.class) : new StyleSpan[0];
        return spans.length == 1 && spans[0].getStyle() == Typeface.BOLD ? text.toString() : null;
    }
}
