/*
 * Tests search: popular query hints, typed queries, paged results and the empty result. openSearch
 * signs in, opens the search tab and keeps the query field in field. search and the tests rely on
 * that, so it must run first. Tests add tracks to or strip fields from the stub's audios before
 * launching, and one counts the stub's recorded calls.
 */
package join.condi.audios;

import android.support.v7.widget.RecyclerView;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** A.10: search, from the popular hints to the results and their next pages. */
public class SearchTest extends AppCase {

    private EditText field;

    private void openSearch() throws Exception {
        signIn();
        launch();
        await("Популярно сейчас");
        tap(find(activity.findViewById(R.id.bottom_navigation), "Поиск"));
        await("ПОПУЛЯРНЫЕ ЗАПРОСЫ");
        // The field stays null until openSearch runs, so search can only follow it.
        field = (EditText) activity.findViewById(R.id.search_src_text);
    }

    /** Types the query and presses the keyboard's search key. */
    private void search(String query) {
        field.setText(query);
        // Calling onEditorAction with IME_ACTION_SEARCH acts like the keyboard's search key,
        // without a keyboard.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        step(300);
    }

    @Test
    public void hintsAndQueriesListTracks() throws Exception {
        // Ads on: each page brings an ad row, which is not the server's.
        BaseActivity.showAds = true;
        JSONArray audios = server.data().getJSONArray("audios");
        List<String> verses = new ArrayList<>();
        for (int i = 1; i <= 30; i++) {
            // Thirty tracks by one artist with the same date, so the query "звонкий хор" matches
            // exactly these. Their order on screen follows the titles' numbers.
            audios.put(new JSONObject().put("id", 600 + i).put("owner_id", -777001).put("artist", "Звонкий Хор")
                    .put("title", "Куплет " + i).put("duration", 100).put("date", 1700000000));
            verses.add("Куплет " + i);
        }
        openSearch();
        // Tapping a hint runs its query. The hints then go, and only matching tracks remain, so
        // "Маяк" is absent.
        tap("Ночной Трамвай - Кольцевая");
        awaitGone("ПОПУЛЯРНЫЕ ЗАПРОСЫ");
        await("Кольцевая");
        assertNull(find("Маяк"));
        // 30 matches: 25 at once, the rest once the list is scrolled to its end, each once.
        search("звонкий хор");
        await("Куплет 1");
        assertEquals(verses, tracksToTheEnd((RecyclerView) activity.findViewById(R.id.list), "Куплет \\d+"));
    }

    @Test
    public void noHintsAskedOnce() throws Exception {
        // No popular track of the hints' genre, so no hints come.
        JSONArray audios = server.data().getJSONArray("audios");
        for (int i = 0; i < audios.length(); i++) {
            // Removing genre_id from every track leaves no popular track with a genre, so no hint
            // request follows.
            audios.getJSONObject(i).remove("genre_id");
        }
        signIn();
        launch();
        await("Популярно сейчас");
        // Counts only the stub calls made after the feed loaded. Exactly one "execute" means the
        // search tab asked for hints once and did not retry.
        int before = server.calls.size();
        tap(find(activity.findViewById(R.id.bottom_navigation), "Поиск"));
        step(2000);
        assertEquals(Collections.singletonList("execute"), server.calls.subList(before, server.calls.size()));
    }

    @Test
    public void noMatchShowsEmptyAndClearingShowsHints() throws Exception {
        openSearch();
        search("Несуществующая группа");
        await("Список пуст");
        // Clearing the field, without a search key press, brings the popular hints back.
        field.setText("");
        await("ПОПУЛЯРНЫЕ ЗАПРОСЫ");
    }
}
