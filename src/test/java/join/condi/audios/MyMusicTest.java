/*
 * Tests the user's own tracks, wall, lyrics and track menu against the stub server's JSON data.
 * Each test first edits server.data(), then opens the pages through the SocialCase helpers and
 * checks both what the screen shows and what the server data holds afterwards. The helpers page
 * and track read back the current fragment and the server's stored track.
 */
package join.condi.audios;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowView;

import java.util.ArrayList;
import java.util.List;

import join.condi.audios.pages.SearchPage;
import join.condi.audios.pages.TextPage;
import join.condi.audios.player.VKPlayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** A.11, A.12: my tracks and my wall; A.18: lyrics; A.19: the track menu. */
public class MyMusicTest extends SocialCase {

    @Test
    public void myTracksAndMyWall() throws Exception {
        // Ads on: each page brings an ad row, which is not the server's.
        BaseActivity.showAds = true;
        // addPosts gives the expected post track titles in order; tracksToTheEnd is compared
        // against this list at the end.
        List<String> posts = addPosts(1001, 30);
        List<String> older = new ArrayList<>();
        // Dates fall as k rises: k=1 gets 1599999999 and k=30 gets 1599999970, so a newest-first
        // list shows "Песня 1" through "Песня 30" in that order. This matches the order of older.
        for (int k = 1; k <= 30; k++) {
            server.data().getJSONArray("audios").put(new JSONObject().put("owner_id", 1001).put("id", 700 + k)
                    .put("artist", "Архив").put("title", "Песня " + k).put("duration", 100).put("date", 1600000000 - k));
            older.add("Песня " + k);
        }
        openMyMusic(false);
        // Newest first, as the server keeps them.
        List<String> shown = onScreen();
        // indexOf gives -1 for a title not on screen, so 0 <= first also proves the first title is
        // shown. The chain then fixes the order of all three titles.
        int first = shown.indexOf("Январь"), second = shown.indexOf("Последний рейс");
        assertTrue(shown.toString(), 0 <= first && first < second && second < shown.indexOf("Бумажный город"));
        // Later pages start after the tracks shown, so each shows once, in order.
        assertEquals(older, tracksToTheEnd((RecyclerView) listOf(seen("Январь")), "Песня \\d+"));

        tap(seen("Стена"));
        // My repost of a community post shows the original, then my own post with its tracks.
        seen("Лиза Крылова — «Северный ветер»\nНовый сингл уже здесь.");
        View list = listOf(seen("Свежие релизы"));
        scrollTo(list, "Северный ветер");
        scrollTo(list, "Алексей Громов");
        scrollTo(list, "Последний рейс");
        // Later pages start after the posts shown, so each of mine shows once, in order.
        assertEquals(posts, tracksToTheEnd((RecyclerView) list));
    }

    /** A pull reloads my tracks: an empty list gets them once they come, and a failed load keeps them. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void pullRefreshesMyTracksAndKeepsThemWhenItFails() throws Exception {
        // The flag is static in Robolectric, so finally turns it off again; otherwise it would
        // carry over into later tests.
        ShadowView.setUseRealDrawTraversals(true);
        try {
            JSONArray audios = server.data().getJSONArray("audios");
            List<Object> mine = new ArrayList<>();
            // Walks backwards so that removing an entry never shifts one not yet visited.
            // JSONArray.remove returns the removed track, so mine holds them in reverse order.
            for (int i = audios.length() - 1; i >= 0; i--) {
                if (audios.getJSONObject(i).getInt("owner_id") == 1001) mine.add(audios.remove(i));
            }
            signIn();
            launch();
            await("Популярно сейчас");
            tap("Моя музыка");
            // The list opens empty because the user's tracks were removed. They are put back at
            // the end of the array before the pull, so only a reload can show them.
            View list = listOf(seen("Список пуст"));
            for (Object track : mine) audios.put(track);
            drag(list, 400);
            seen("Последний рейс");

            // A finished download reloads the lists; the pages it replaces stop listening.
            int listening = observers().get(AppCenter.audioStateUpdate).size();
            AppCenter.getInstance().sendEvent(AppCenter.UPDATE_LIST);
            frames(300);
            list = listOf(seen("Последний рейс"));
            assertEquals(listening, observers().get(AppCenter.audioStateUpdate).size());

            // With the stub stopped, the second pull fails. The toast appears, and the earlier
            // rows must stay on screen.
            server.stop();
            drag(list, 400);
            awaitToast("Ошибка загрузки");
            seen("Последний рейс");
        } finally {
            ShadowView.setUseRealDrawTraversals(false);
        }
    }

    @Test
    public void lyricsOfATrack() throws Exception {
        // Removes the lyrics entry keyed "9002", so one track's lyrics lookup finds nothing on the
        // server.
        server.data().getJSONObject("lyrics").remove("9002");
        openMyMusic(false);
        longPress(seen("Январь"));
        // The long press opens the menu only; lifting the finger plays nothing.
        assertNull(VKPlayer.currentAudio);
        tap(seen("Текст песни"));
        seen("Январь за окном");
        assertTrue(page() instanceof TextPage);
        back();

        // A track without lyrics, and one whose lyrics the server no longer has.
        for (String track : new String[]{"Бумажный город", "Последний рейс"}) {
            longPress(seen(track));
            tap(seen("Текст песни"));
            seen("Текст не найден");
            back();
        }
    }

    @Test
    public void trackMenuDeletesAddsAndSearches() throws Exception {
        openMyMusic(false);
        longPress(seen("Веранда"));
        tap(seen("Удалить"));
        awaitToast("Удалено");
        // Deletion is checked in the server's data, not only on screen.
        assertNull(track(1001, "Веранда"));
        awaitGoneFromScreen("Веранда");

        // Someone else's track offers "Добавить себе"; the copy then heads my list.
        tap(seen("Стена"));
        longPress(scrollTo(seen("Свежие релизы"), "Северный ветер"));
        tap(seen("Добавить себе"));
        awaitToast("Добавлено");
        assertTrue(track(1001, "Северный ветер") != null);
        tap(seen("Музыка"));
        seen("Северный ветер");
        // The added copy's index is lower than "Январь", so it is listed first.
        assertTrue(onScreen().indexOf("Северный ветер") < onScreen().indexOf("Январь"));

        longPress(seen("Январь"));
        tap(seen("Поиск: Белые Сосны"));
        seen("Сосновый бор");
        assertTrue(page() instanceof SearchPage);
    }

    @Test
    public void blockedTrackShowsAlertInsteadOfMenu() throws Exception {
        openMyMusic(false);
        longPress(scrollTo(seen("Веранда"), "Белая ночь"));
        seen("Музыка недоступна");
        // find returns null when no view shows the text, so the alert appears without any menu
        // entries.
        assertTrue(find("Поделиться") == null);
    }

    /**
     * The current page is whatever fragment fills R.id.root.
     */
    private Object page() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.root);
    }

    /**
     * Linear scan that returns the first track matching both owner and title, or null when none
     * matches. It reads the live server data, so it reflects deletions and additions made through
     * the app.
     */
    private JSONObject track(int owner, String title) throws Exception {
        JSONArray audios = server.data().getJSONArray("audios");
        for (int i = 0; i < audios.length(); i++) {
            JSONObject t = audios.getJSONObject(i);
            if (t.getInt("owner_id") == owner && t.getString("title").equals(title)) {
                return t;
            }
        }
        return null;
    }
}
