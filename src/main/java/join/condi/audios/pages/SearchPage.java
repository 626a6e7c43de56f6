/*
 * Runs a track search screen: a SearchView on top and one list below that shows suggested queries,
 * search results or an empty-result message. A query submitted by typing, by tapping a hint, or
 * through the "search" argument starts a background audio.search request. Its results replace the
 * list at offset 0, or are appended when the user scrolls near the end. Clearing the text brings
 * back the hint list, which is loaded from storage or from the API. onCreatePage uses searchView,
 * list and refresh, so onViewPage must have set them first; currentTask is shared by the submit,
 * refresh and scroll paths, and a new search cancels one still running.
 */
package join.condi.audios.pages;

import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.ArrayList;

import join.condi.audios.AdsClass;
import join.condi.audios.AppCenter;
import join.condi.audios.AppSettings;
import join.condi.audios.BaseActivity;
import join.condi.audios.BlockArtists;
import join.condi.audios.Helper;
import join.condi.audios.R;
import join.condi.audios.UI;
import join.condi.audios.adapters.EmptyAdapter;
import join.condi.audios.adapters.HintAdapter;
import join.condi.audios.adapters.MainAdapter;
import join.condi.audios.sdk.VKAPI;
import join.condi.audios.sdk.VKExecutes;
import join.condi.audios.sdk.VKParams;
import join.condi.audios.sdk.VKStorage;
import join.condi.audios.sdk.objects.AudioObject;
import join.condi.audios.views.RecyclerListView;

import org.json.JSONArray;

/**
 * Receives AppCenter events between onConnectApp and onDisconnectApp, which keep the result rows'
 * play state and download progress current.
 */
public class SearchPage extends Page implements AppCenter.AppListener {

    private SearchView searchView;
    /**
     * Hint titles shown when the query is empty. getHints replaces the whole list on the UI
     * thread, and an empty list means the hints still have to be loaded.
     */
    private ArrayList hints;
    private RecyclerListView list;
    /**
     * The last MainAdapter built for results; onEvent updates it even while the list shows hints
     * or the empty message.
     */
    private MainAdapter adapter;
    private SwipeRefreshLayout refresh;
    /**
     * The search in flight or the last one run. goSearch cancels it before starting another, and
     * the scroll listener loads the next page only once it is FINISHED.
     */
    private AsyncTask currentTask;
    private boolean isMenu = false;


    @Override
    public void onCreatePage(Bundle args) {

        // Set only by newInstance(String). When present, the query is submitted at the end of this
        // method instead of showing hints.
        String searchText = args.getString("search", null);

        hints = new ArrayList();
        // Opens the search field already expanded rather than as an icon.
        searchView.onActionViewExpanded();


        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Blank or blocked queries return false and start nothing.
                boolean handled = false;
                if (!TextUtils.isEmpty(query)) {

                    if (!BlockArtists.isBlock(query)) {
                        Helper.hideKeyboard(searchView);
                        // A submitted query always starts from the first page.
                        goSearch(query, 0);
                        handled = true;
                    }


                }
                return handled;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                boolean handled = false;
                // Clearing the text swaps the results back for the hint list. Non-empty text
                // changes do nothing until submit.
                if (TextUtils.isEmpty(newText)) {
                    setHint();
                    handled = true;
                }
                return handled;
            }
        });
        // Null until the first search, so before then the scroll listener's getStatus call throws,
        // is caught, and no paging happens.
        currentTask = null;

        if (searchText == null) {
            // setQuery with submit true goes through onQueryTextSubmit, so the blocked-artist
            // check also applies to a passed-in query.
            getHints();
        } else searchView.setQuery(searchText, true);
    }

    /**
     * Fetches one page of results for q starting at offset. Offset 0 replaces whatever the list
     * shows; any other offset appends to the MainAdapter on screen.
     */
    private void goSearch(final String q, final int offset) {
        // A running search is cancelled and its spinner stopped. AsyncTask does not call
        // onPostExecute for a cancelled task, so its results never reach the list.
        if (currentTask != null && currentTask.getStatus() != AsyncTask.Status.FINISHED) {
            refresh.setRefreshing(false);
            currentTask.cancel(true);
        }
        currentTask = new AsyncTask<Void, Void, ArrayList>() {
            @Override
            public void onPostExecute(final ArrayList items) {
                super.onPostExecute(items);

                // With ads on, a page of more than four rows gets an ad at index 3. For example,
                // 25 tracks become 26 rows with the ad fourth; pages of four or fewer get none.
                if (BaseActivity.showAds && items.size() > 4) {
                    items.add(3, new AdsClass());
                }

                refresh.post(new Runnable() {
                    public void run() {
                        refresh.setRefreshing(false);
                    }
                });
                // Offset 0 means a fresh search, so the adapter is rebuilt; an empty first page
                // shows a message adapter instead.
                if (offset == 0) {
                    if (items.size() == 0) {
                        list.setAdapter(new EmptyAdapter("Список пуст"));
                    } else {
                        adapter = new MainAdapter();
                        adapter.setItems(items);
                        list.setAdapter(adapter);
                        list.removeTouch();

                    }
                } else {
                    // Later pages are added only while results are still on screen. If the list
                    // has switched to hints meanwhile, the page is dropped.
                    if (list.getAdapter() != null && list.getAdapter() instanceof MainAdapter) {
                        ((MainAdapter) list.getAdapter()).addItems(items);
                    }
                }
            }

            @Override
            protected ArrayList doInBackground(Void... voids) {
                ArrayList items = new ArrayList();
                VKParams params = new VKParams("audio.search");
                params.put("q", q);
                // Page size is 1000 when the show-all setting is on, otherwise 25.
                params.put("count", AppSettings.showAllList ? 1000 : 25);
                params.put("offset", offset);
                // Any failure (network, parsing, or the interrupt from cancel) is swallowed, and
                // whatever was parsed so far is returned, possibly nothing.
                try {
                    JSONArray array = VKAPI.getInstance().api(params).getJSONArray("items");
                    for (int i = 0; i < array.length(); i++) {
                        items.add(AudioObject.parse(array.getJSONObject(i)));
                    }
                } catch (Throwable e) {
                }

                return items;
            }

            @Override
            public void onPreExecute() {
                refresh.post(new Runnable() {
                    public void run() {
                        refresh.setRefreshing(true);
                    }
                });
            }
        }.execute();
    }

    /**
     * Loads hint titles on a plain background thread. The cached "hints" list is used when it has
     * entries; otherwise the execute call fetches them and stores the result in that cache.
     */
    private void getHints() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final ArrayList<String> items = new ArrayList();

                try {
                    JSONArray array = VKStorage.getInstance().getList("hints");
                    // Only an empty cache triggers the API call; if the call throws, both the
                    // cache and items stay empty.
                    if (array.length() == 0) {
                        VKParams params = new VKParams("execute");
                        params.put("code", VKExecutes.getHint());
                        array = VKAPI.getInstance().api(params).getJSONArray("items");
                        VKStorage.getInstance().setList("hints", array);
                    }
                    for (int i = 0; i < array.length(); i++) {
                        // Only the title of each entry is kept.
                        items.add(array.getJSONObject(i).getString("title"));
                    }

                } catch (Throwable e) {
                }

                Helper.runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        // hints is replaced only on the UI thread, where setHint and the click
                        // handler also read it. No hints (a failed or empty load) show nothing,
                        // since setHint would only ask again.
                        hints = items;
                        if (hints.size() != 0)
                            setHint();
                    }
                });
            }
        }).start();
    }

    /**
     * Shows the hint list, or starts loading it when none are loaded yet. getHints calls back here
     * only with a non-empty list, so the two never loop.
     */
    private void setHint() {
        if (hints.size() == 0) {
            getHints();
        } else {
            list.setTouch();
            list.setAdapter(new HintAdapter(hints));
            list.setOnItemClickListener(new RecyclerListView.OnItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {

                    // Position 0 is ignored and position n maps to hint n-1, so tapping position 1
                    // searches the first hint. setQuery with submit true then runs the normal
                    // search path.
                    if (position > 0) {
                        // If the list no longer holds a HintAdapter, the cast throws and the tap
                        // is ignored.
                        try {
                            String q = ((HintAdapter) list.getAdapter()).strings.get(Math.abs(position - 1));
                            searchView.setQuery(q, true);
                        } catch (Throwable e) {
                        }
                    }
                }
            });
        }
    }

    /**
     * Builds the layout and wires the search field, the pull-to-refresh, the list and the paging
     * scroll listener; onCreatePage works on the views kept here.
     */
    @Override
    public View onViewPage(LayoutInflater inflater, ViewGroup container) {
        View view;
        view = inflater.inflate(R.layout.search_layout, container, false);
        view.setBackgroundColor(Color.WHITE);

        list = view.findViewById(R.id.list);
        searchView = view.findViewById(R.id.search_view);

        // The close icon, text colours, hint, cursor colour, padding and plate background are
        // changed on the SearchView's inner views, looked up by their ids.
        ImageView closeButton = searchView.findViewById(R.id.search_close_btn);
        closeButton.setImageResource(R.mipmap.ic_close);

        final SearchView.SearchAutoComplete mQueryTextView = searchView.findViewById(R.id.search_src_text);
        mQueryTextView.setTextColor(Color.WHITE);
        mQueryTextView.setHintTextColor(Color.parseColor("#80ffffff"));
        mQueryTextView.setHint("Поиск");
        UI.setCursorDrawableColor(mQueryTextView, Color.WHITE);
        mQueryTextView.setPadding(UI.dp(12), 0, 0, 0);

        searchView.findViewById(R.id.search_plate).setBackgroundColor(Color.TRANSPARENT);

        refresh = view.findViewById(R.id.refresh);

        // The refresh container starts below the 56dp toolbar, and also below the status bar
        // height when that is non-zero.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        if (UI.statusBarHeight != 0) {
            params.setMargins(0, UI.dp(56) + UI.statusBarHeight, 0, 0);
        } else {
            params.setMargins(0, UI.dp(56), 0, 0);
        }

        refresh.setLayoutParams(params);

        refresh.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // Pull-to-refresh re-runs the current text only when results are shown; on
                        // hints or the empty message it just stops the spinner.
                        if (list.getAdapter() != null && list.getAdapter() instanceof MainAdapter) {

                            goSearch(String.valueOf(mQueryTextView.getText()), 0);
                        } else {
                            refresh.setRefreshing(false);
                        }
                    }
                }
        );
        refresh.setColorSchemeResources(R.color.colorPrimary);


        // An empty MainAdapter is placed first, so adapter is not null when onEvent arrives before
        // any search.
        list.setAdapter(this.adapter = new MainAdapter());


        list.setClipToPadding(false);
        list.setItemAnimator(null);
        list.setLayoutAnimation(null);

        final LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity()) {
            @Override
            public boolean supportsPredictiveItemAnimations() {
                return false;
            }
        };
        mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        list.setLayoutManager(mLayoutManager);
        list.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // A null currentTask, a failed MainAdapter cast or any other error here ends in
                // the empty catch, so a failed check simply skips paging.
                try {
                    int lastVisibleItem = ((LinearLayoutManager) recyclerView.getLayoutManager()).findLastVisibleItemPosition();
                    // size counts every row, ad rows included, so the lookahead is measured in
                    // rows, not tracks.
                    int size = list.getAdapter().getItemCount();

                    // load the next page when the end of the list is near
                    if (!TextUtils.isEmpty(String.valueOf(mQueryTextView.getText()))) {
                        // With 25 items, the next page loads once the last visible index is 21 or
                        // more. The number of tracks shown, ad rows aside, is passed as the offset.
                        if (lastVisibleItem > 0 && lastVisibleItem > size - 5) {

                            // While a search is still running, further scrolling requests nothing,
                            // so only one page loads at a time.
                            if (currentTask.getStatus() == AsyncTask.Status.FINISHED) {
                                goSearch(String.valueOf(mQueryTextView.getText()), ((MainAdapter) list.getAdapter()).getCount(AudioObject.class));
                            }
                        }
                    }

                } catch (Throwable e) {
                }
            }
        });


        // With a non-zero status bar height, the toolbar grows by it and pads its content below
        // it. The 3dp shadow is then moved to sit under the taller toolbar.
        if (UI.statusBarHeight != 0) {
            FrameLayout toolbar = view.findViewById(R.id.toolbar);

            toolbar.setPadding(0, UI.statusBarHeight, 0, 0);

            toolbar.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UI.dp(56) + UI.statusBarHeight));

            View shadow = view.findViewById(R.id.shadow);

            params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UI.dp(3));
            params.setMargins(0, UI.dp(56) + UI.statusBarHeight, 0, 0);

            shadow.setLayoutParams(params);

        }
        return view;
    }

    @Override
    public void onConnectApp() {
        // Subscribes to four events; onDisconnectApp removes the same four.
        AppCenter.getInstance().addObserver(this, AppCenter.audioStateUpdate);
        AppCenter.getInstance().addObserver(this, AppCenter.downloadProgress);
        AppCenter.getInstance().addObserver(this, AppCenter.SET_DOWNLOAD);
        AppCenter.getInstance().addObserver(this, AppCenter.UPDATE_LIST);
    }

    @Override
    public void onDisconnectApp() {
        AppCenter.getInstance().removeObserver(this, AppCenter.UPDATE_LIST);
        AppCenter.getInstance().removeObserver(this, AppCenter.audioStateUpdate);
        AppCenter.getInstance().removeObserver(this, AppCenter.downloadProgress);
        AppCenter.getInstance().removeObserver(this, AppCenter.SET_DOWNLOAD);
    }

    @Override
    public void onEvent(int id, Object... args) {
        if (id == AppCenter.audioStateUpdate) {
            if (args.length >= 1) {
                // args[0] is turned into a string and passed as the id to the results adapter.
                adapter.update(String.valueOf(args[0]));
            }
        } else if (id == AppCenter.UPDATE_LIST) {
            try {
                // Redraws whichever adapter is on screen, hints included; a null adapter is
                // caught.
                list.getAdapter().notifyDataSetChanged();
            } catch (Throwable e) {
            }
        } else if (id == AppCenter.downloadProgress) {
            // args[0] must be an Integer progress and args[1] the track id; another type throws
            // ClassCastException here.
            int progress = (int) args[0];
            String id_audio = String.valueOf(args[1]);

            adapter.progress(progress, id_audio);
        } else if (id == AppCenter.SET_DOWNLOAD) {
            // Unlike UPDATE_LIST, this redraws only the results adapter.
            adapter.notifyDataSetChanged();
        }

    }


    public static SearchPage newInstance() {
        return new SearchPage();
    }

    /**
     * The query is stored under "search", the key onCreatePage reads to submit it at once.
     */
    public static SearchPage newInstance(String search) {
        Bundle bundle = new Bundle();
        bundle.putString("search", search);
        SearchPage searchPage = new SearchPage();
        searchPage.setArguments(bundle);
        return searchPage;
    }


    @Override
    public boolean onBackClick() {
        return false;
    }
}
