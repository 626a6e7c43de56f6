package join.condi.audios;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertNotNull;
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
        field = (EditText) activity.findViewById(R.id.search_src_text);
    }

    /** Types the query and presses the keyboard's search key. */
    private void search(String query) {
        field.setText(query);
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        step(300);
    }

    @Test
    public void hintsAndQueriesListTracks() throws Exception {
        JSONArray audios = server.data().getJSONArray("audios");
        for (int i = 1; i <= 30; i++) {
            audios.put(new JSONObject().put("id", 600 + i).put("owner_id", -777001).put("artist", "Звонкий Хор")
                    .put("title", "Куплет " + i).put("duration", 100).put("date", 1700000000));
        }
        openSearch();
        tap("Ночной Трамвай - Кольцевая");
        awaitGone("ПОПУЛЯРНЫЕ ЗАПРОСЫ");
        await("Кольцевая");
        assertNull(find("Маяк"));
        // 30 matches: 25 at once, the rest once the list is scrolled to its end.
        search("звонкий хор");
        await("Куплет 1");
        View list = activity.findViewById(R.id.list);
        for (int i = 0; i < 30 && find("Куплет 30") == null; i++) {
            drag(list, -list.getHeight() / 2);
        }
        assertNotNull(find("Куплет 30"));
    }

    @Test
    public void noMatchShowsEmptyAndClearingShowsHints() throws Exception {
        openSearch();
        search("Несуществующая группа");
        await("Список пуст");
        field.setText("");
        await("ПОПУЛЯРНЫЕ ЗАПРОСЫ");
    }
}
