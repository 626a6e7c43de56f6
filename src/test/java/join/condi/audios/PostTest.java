/*
 * Tests how a wall post shows its text, photo and video. The test stores a long post with a
 * mention and one video in the stub data, opens the wall, then unfolds the text. It checks the
 * photo and video tiles' layout and that tapping each one starts a view intent for its link.
 */
package join.condi.audios;

import android.content.Intent;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A.27: a post's text, photos and videos. */
public class PostTest extends SocialCase {

    @Test
    public void textPhotoAndVideo() throws Exception {
        StringBuilder text = new StringBuilder("Привет, [id1002|Ирина]! Новый сингл уже здесь.");
        // The repeated sentence grows the text past 320 characters. " Конец." is appended
        // afterwards, so the folded text cannot show it.
        while (text.length() < 320) {
            text.append(" Песня о ветре, море и тишине.");
        }
        record("posts", "id", 501).put("text", text + " Конец.").put("videos", new JSONArray()
                .put(new JSONObject().put("id", 81).put("title", "Съёмки клипа").put("duration", 95).put("views", 870)));
        openMyMusic(true);

        // The mention shows as the name; the long text is folded until asked for.
        TextView body = (TextView) seen("Привет, Ирина! Новый сингл уже здесь.");
        assertFalse(body.getText().toString().contains("Конец."));
        tap(seen("Показать полностью..."));
        assertTrue(body.getText().toString().endsWith("тишине. Конец."));
        awaitGoneFromScreen("Показать полностью...");

        View video = scrollTo(body, "Съёмки клипа");
        seen("1:35");
        seen("870 просмотров");
        // Climbs from the video's title up to the child placed directly in the FlowLayout, which
        // is the video's tile.
        while (!video.getParent().getClass().getSimpleName().equals("FlowLayout")) {
            video = (View) video.getParent();
        }
        ViewGroup tiles = (ViewGroup) video.getParent();
        assertEquals(2, tiles.getChildCount());
        View photo = tiles.getChildAt(0) == video ? tiles.getChildAt(1) : tiles.getChildAt(0);
        Rect p = new Rect(), v = new Rect(), screen = new Rect();
        photo.getGlobalVisibleRect(p);
        video.getGlobalVisibleRect(v);
        activity.getWindow().getDecorView().getGlobalVisibleRect(screen);
        // Both tiles must be wider than 100 px and must not overlap, and the video tile must lie
        // fully inside the screen. The rectangles go into the failure message.
        assertTrue(p + " " + v, p.width() > 100 && v.width() > 100 && !Rect.intersects(p, v) && screen.contains(v));

        tap(video);
        // The photo's link ends in 5010, taken from the record stored for post 501.
        assertEquals("http://vk.com/video-4100014_81", opened());
        tap(photo);
        assertEquals("http://vk.com/photo-4100014_5010", opened());
    }

    private static String opened() {
        // getNextStartedActivity removes the intent it returns, so each call reads the activity
        // started by the latest tap.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent.getDataString();
    }
}
