/*
 * Robolectric tests of the home feed, its "ПОКАЗАТЬ БОЛЬШЕ" lists and the release cards, with real
 * draw traversals on for each test and off after it. The tests change the stub server's "popular",
 * "audios" and post data, pull the list to refresh, and check which texts show. Helpers find the
 * shown RecyclerView of the fragment in R.id.root, drag it down until a text shows whole below a
 * header, and wait on that top page only. tracksToTheEnd then checks the list's rows in order down
 * to its end.
 */
package join.condi.audios;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowView;

import java.util.ArrayList;
import java.util.List;

import join.condi.audios.pages.ListPage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** A.7-A.9: the home feed "Новое", its "show more" lists and the new-releases strip. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FeedTest extends AppCase {

    /** Frames are drawn as on a device, so the pull spinner's animation ends and tells the page. */
    @Before
    public void drawFrames() {
        // Set before the activity launches, so every frame of the test is drawn.
        ShadowView.setUseRealDrawTraversals(true);
    }

    @After
    public void stopDrawing() {
        ShadowView.setUseRealDrawTraversals(false);
    }

    /** The page on top of the activity (the last one opened). */
    private View top() {
        // Reads the fragment in R.id.root, so after a show-more tap this is the new list page, not
        // the feed.
        return activity.getSupportFragmentManager().findFragmentById(R.id.root).getView();
    }

    /** The page opened on top: a ListPage showing the title. */
    private View opened(String title) {
        // The page must be a ListPage and show the title somewhere in its views.
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.root) instanceof ListPage);
        assertNotNull(find(top(), title));
        return top();
    }

    private static RecyclerView list(View page) {
        // Depth-first: the first RecyclerView that is shown wins; hidden ones are passed over and
        // the search goes on; null if none.
        if (page instanceof RecyclerView) {
            return (RecyclerView) page;
        }
        for (int i = 0; page instanceof ViewGroup && i < ((ViewGroup) page).getChildCount(); i++) {
            RecyclerView found = list(((ViewGroup) page).getChildAt(i));
            if (found != null && found.isShown()) {
                return found;
            }
        }
        return null;
    }

    /** Waits until the page on top shows the text. */
    private void awaitOnTop(String text) {
        // Up to 300 × 30 ms = 9 s, searching only the top page so texts on pages below do not
        // count.
        for (int i = 0; i < 300 && find(top(), text) == null; i++) {
            step(30);
        }
        assertNotNull(text, find(top(), text));
    }

    /** Scrolls the page's list down until a row holding the text shows whole, below the row holding after. */
    private View scrollTo(View page, String after, String text) {
        RecyclerView list = list(page);
        // from 0 accepts the text in any row; -1 waits until a row holding after has been seen.
        int from = after == null ? 0 : -1;
        for (int i = 0; i < 40; i++) {
            for (int r = 0; r < list.getChildCount(); r++) {
                View row = list.getChildAt(r);
                int at = list.getChildAdapterPosition(row);
                // Remembers the adapter position of the after row, so later matches must sit at or
                // below it.
                if (from < 0 && find(row, after) != null) {
                    from = at;
                }
                // A bottom within the list's height means the row shows whole, so a tap on it
                // lands inside the screen.
                if (from >= 0 && at >= from && find(row, text) != null && row.getBottom() <= list.getHeight()) {
                    return find(row, text);
                }
            }
            // A drag up by half the list's height scrolls down, so each of the 40 rounds shows new
            // rows.
            drag(list, -list.getHeight() / 2);
        }
        throw new AssertionError("\"" + text + "\" never showed after \"" + after + "\"; the screen holds " + texts());
    }

    @Test
    public void feedShowsSectionsAndRefreshRefetches() throws Exception {
        signIn();
        launch();
        View feed = top();
        await("Популярно сейчас");
        await("Северный ветер");
        // The feed is cached; only a pull reads the server's new chart.
        server.data().put("popular", new JSONArray().put("1001_105").put("1001_106").put("1001_107"));
        // A downward drag of 400 px on a list at its top is a pull that refreshes it.
        drag(list(feed), 400);
        await("Старый порт");
        scrollTo(feed, "Новинки месяца", "Лиза Крылова — «Северный ветер»");
        scrollTo(feed, "Возможно, вам понравится", "Сосновый бор");
        scrollTo(feed, "Новости", "Ирина Соколова");
        scrollTo(feed, "Ирина Соколова", "ПОКАЗАТЬ БОЛЬШЕ");
    }

    /** Issue 20: a chart of two tracks shows with the sections after it; a pull with the server gone
     *  ends in an empty list, and the feed read before shows again after a restart; the empty list
     *  gives way to the feed once a pull brings one. */
    @Test
    public void shortChartAndPullOffline() throws Exception {
        server.data().put("popular", new JSONArray().put("1001_105").put("1001_106"));
        signIn();
        launch();
        await("Крыша");
        scrollTo(top(), "Возможно, вам понравится", "Сосновый бор");
        server.stop();
        RecyclerView list = list(top());
        while (list.canScrollVertically(-1)) drag(list, 400);
        drag(list, 400);
        await("Список пуст");
        // The feed read before the failed pull comes back after the restart even though the pull
        // left an empty list.
        restart();
        await("Старый порт");
        drag(list(top()), 400);
        await("Список пуст");
        server = stubserver.StubServer.start();
        server.setProperties();
        drag(list(top()), 400);
        await("Популярно сейчас");
    }

    @Test
    public void showMoreOpensListsThatLoadMore() throws Exception {
        // Ads on: each page brings an ad row, which is not the server's.
        BaseActivity.showAds = true;
        JSONArray audios = server.data().getJSONArray("audios");
        JSONArray popular = server.data().getJSONArray("popular");
        List<String> chart = new ArrayList<>();
        // Appends 30 tracks with ids 601 to 630 to both the audio store and the chart, keeping
        // their titles in chart order.
        for (int i = 1; i <= 30; i++) {
            audios.put(new JSONObject().put("id", 600 + i).put("owner_id", -4100014).put("artist", "Хор " + i)
                    .put("title", "Песня " + i).put("duration", 120).put("date", 1700000000));
            popular.put("-4100014_" + (600 + i));
            chart.add("Песня " + i);
        }
        // With the seed's, more posts than one page of news shows.
        List<String> news = addPosts(1002, 30);
        signIn();
        launch();
        View feed = top();
        tap(scrollTo(feed, "Популярно сейчас", "ПОКАЗАТЬ БОЛЬШЕ"));
        opened("Популярные");
        awaitOnTop("Северный ветер");
        // A pull reloads the chart, whose new head then shows first.
        JSONArray fresh = new JSONArray().put("1001_105");
        // The fresh chart is 1001_105 followed by the whole old chart, so "Старый порт" shows
        // first after the pull.
        for (int i = 0; i < popular.length(); i++) {
            fresh.put(popular.get(i));
        }
        server.data().put("popular", fresh);
        drag(list(top()), 400);
        awaitOnTop("Старый порт");
        // 39 tracks: the first 25 come at once, the rest when the list is scrolled to its end, each once.
        assertEquals(chart, tracksToTheEnd(list(top()), "Песня \\d+"));
        activity.onBackPressed();
        // Lets the back transition end so the feed is on top again before the next scroll.
        step(300);
        tap(scrollTo(feed, "Возможно, вам понравится", "ПОКАЗАТЬ БОЛЬШЕ"));
        scrollTo(opened("Рекомендации"), null, "Карбюратор");
        activity.onBackPressed();
        step(300);
        tap(scrollTo(feed, "Новости", "ПОКАЗАТЬ БОЛЬШЕ"));
        scrollTo(opened("Новости"), null, "Гаражный Гул");
        // Every post once, in order: each page starts after the posts shown.
        assertEquals(news, tracksToTheEnd(list(top())));
    }

    @Test
    public void releaseCardOpensItsPost() throws Exception {
        signIn();
        launch();
        tap(scrollTo(top(), "Новинки месяца", "Ночной Трамвай — «Депо»"));
        opened("Запись");
        assertNotNull(find(top(), "Свежие релизы"));
        assertNotNull(find(top(), "Депо"));
        // The post page shows only the release's own post, not other feed items.
        assertNull(find(top(), "Северный ветер"));
    }
}
