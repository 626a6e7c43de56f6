/*
 * Drives the app's screens over fake server data to check the subscriptions list, its search and
 * an owner's page. Each test adds records to server.data() so that a list needs a second page,
 * then moves through the screens with inherited helpers and checks the RecyclerView adapter's item
 * count after each step. overflow finds the toolbar's menu button by walking the view tree.
 */
package join.condi.audios;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.Test;

import java.util.List;

import join.condi.audios.pages.OwnerPage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** A.25: subscriptions; A.26: an owner's page. */
public class SubscriptionsTest extends SocialCase {

    /**
     * i / 5 picks the first name and i % 5 the last; i = 29 gives FIRST[5] and LAST[4], Евгений
     * Дроздов, the last friend added and the name the test scrolls to.
     */
    private static final String[] FIRST = {"Антон", "Борис", "Вадим", "Григорий", "Денис", "Евгений"};
    private static final String[] LAST = {"Акулов", "Белов", "Волков", "Гусев", "Дроздов"};

    @Test
    public void friendsAndCommunities() throws Exception {
        // 30 more friends than the seed's 9, so the list comes in two pages.
        for (int i = 0; i < 30; i++) {
            server.data().getJSONArray("users").put(new JSONObject().put("id", 2000 + i).put("is_friend", 1)
                    .put("first_name", FIRST[i / 5]).put("last_name", LAST[i % 5]).put("has_photo", 0));
        }
        signIn();
        launch();
        await("Популярно сейчас");
        tap(overflow(activity.getWindow().getDecorView()));
        tap(seen("Подписки"));
        View list = listOf(seen("Ирина Соколова"));
        // The last friend is in the second page.
        scrollTo(list, "Евгений Дроздов");
        // 39 is the seed's 9 plus the 30 added, so both pages are in the adapter and nothing else
        // is.
        assertEquals(39, ((RecyclerView) list).getAdapter().getItemCount());

        tap(byId(R.id.search_button));
        EditText query = byId(R.id.search_src_text);
        // The search goes through the owners the app has met (the feed brought her).
        query.setText("соколов");
        awaitGoneFromScreen("Евгений Дроздов");
        // The lower-case query finds the capitalised name, and only her row is left, so the
        // matches replace the friends rather than join them.
        assertEquals(1, ((RecyclerView) list).getAdapter().getItemCount());
        seen("Ирина Соколова");
        query.setText("");
        seen("Ирина Соколова");
        assertEquals(39, ((RecyclerView) list).getAdapter().getItemCount());
        // A late result of a query cleared meanwhile leaves the friends shown.
        query.setText("соколов");
        query.setText("");
        // Setting and clearing the query at once leaves a search in flight; after 300 frames its
        // result must not have replaced the friends.
        frames(300);
        assertEquals(39, ((RecyclerView) list).getAdapter().getItemCount());
        // Matches shown to their end stay only matches, with no friends' page added.
        query.setText("о");
        frames(300);
        int matches = ((RecyclerView) list).getAdapter().getItemCount();
        assertTrue(matches > 1);
        // The same count after scrolling shows that no friends' page was appended to the matches.
        scrollList(list, 600);
        assertEquals(matches, ((RecyclerView) list).getAdapter().getItemCount());
        query.setText("");
        frames(300);
        assertEquals(39, ((RecyclerView) list).getAdapter().getItemCount());

        tap(seen("Сообщества"));
        seen("Плейлист недели");
        seen("Электричка в полночь");
        tap(seen("Гаражный Гул"));
        seen("Сцепление");
        seen("Карбюратор");
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.root) instanceof OwnerPage);
    }

    @Test
    public void ownerPageFromAPostHeader() throws Exception {
        // 30 more tracks of the community, so its list comes in two pages.
        for (int i = 1; i <= 30; i++) {
            // Dates fall as i grows, so Архивная запись 30 is the oldest of these tracks and the
            // row the test expects at the end.
            server.data().getJSONArray("audios").put(new JSONObject().put("owner_id", -4100014).put("id", 600 + i)
                    .put("artist", "Свежие релизы").put("title", "Архивная запись " + i).put("duration", 100 + i).put("date", 1600000000 - i));
        }
        // And more posts on its wall than one page holds.
        List<String> wall = addPosts(-4100014, 30);
        openMyMusic(true);
        tap(seen("Свежие релизы"));
        View list = listOf(seen("Сквозняк"));
        scrollTo(list, "Архивная запись 30");
        // Every row is a track: the second page was added and no blank rows came with it.
        assertEquals(38, ((RecyclerView) list).getAdapter().getItemCount());

        tap(seen("Стена"));
        scrollTo(seen("Лиза Крылова — «Северный ветер»"), "Белые Сосны — «Январь»");
        // The wall's rows, read to the end, must equal the posts addPosts made, in the same order,
        // across both pages.
        assertEquals(wall, tracksToTheEnd((RecyclerView) listOf(seen("Белые Сосны — «Январь»"))));
    }

    /** The toolbar's overflow button. */
    private static View overflow(View view) {
        // Depth-first: only a shown button counts, so a hidden one elsewhere in the tree is passed
        // over, and null means none was found.
        if (view.getClass().getName().contains("OverflowMenuButton") && view.isShown()) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = overflow(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
