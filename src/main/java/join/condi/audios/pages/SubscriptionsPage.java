/*
 * Builds a screen that lists the user's friends or communities under two bottom tabs, with a
 * search field in the app bar. Choosing a tab sets currentPage, and getList then runs one
 * AsyncTask at a time. On a plain load that task reads the first chunk from VKStorage; otherwise
 * it calls VKAPI, and it fills mainAdapter. Scrolling near the end asks getList for the next chunk
 * at the current item count, and pull-to-refresh reloads from offset 0. Typed search text swaps in
 * a separate adapter until the query is cleared, and tapping a row opens an OwnerPage for that
 * owner.
 */
package join.condi.audios.pages;

import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.aurelhubert.ahbottomnavigation.AHBottomNavigationItem;

import java.util.ArrayList;

import join.condi.audios.AppSettings;
import join.condi.audios.R;
import join.condi.audios.UI;
import join.condi.audios.adapters.EmptyAdapter;
import join.condi.audios.adapters.OwnerAdapter;
import join.condi.audios.sdk.VKAPI;
import join.condi.audios.sdk.VKParams;
import join.condi.audios.sdk.VKStorage;
import join.condi.audios.sdk.objects.OwnerObject;
import join.condi.audios.views.AppBar;
import join.condi.audios.views.RecyclerListView;

import org.json.JSONArray;

public class SubscriptionsPage extends Page {

    /**
     * Shows one adapter at a time: mainAdapter for the tab, a fresh OwnerAdapter for search
     * results, or an EmptyAdapter with the empty-list message.
     */
    private RecyclerListView list;
    /**
     * Holds the current tab's rows and receives every appended later chunk. It is replaced on each
     * offset-0 load that returns rows and stays null until the first such load.
     */
    private OwnerAdapter mainAdapter;
    /**
     * The only load task in flight. getList and tab changes cancel it before starting another, and
     * paging waits until it is FINISHED.
     */
    private AsyncTask<Void, Void, ArrayList> currentTask;
    private SwipeRefreshLayout refresh;
    /**
     * Tab index read by doInBackground: 0 loads friends and 1 loads groups. Any other value
     * matches no case, so the result is empty and the empty-list message appears.
     */
    private int currentPage;
    private AHBottomNavigation bottomNavigation;
    private SearchView searchView;
    private AppBar toolbar;

    @Override
    public View onViewPage(LayoutInflater inflater, ViewGroup container) {
        FrameLayout mainFrame = new FrameLayout(container.getContext());
        mainFrame.setClickable(true);
        mainFrame.setBackgroundColor(Color.WHITE);
        toolbar = new AppBar(container.getContext());
        toolbar.setTitle("Подписки");
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        toolbar.setBack();
        toolbar.inflateMenu(R.menu.search);
        // The SearchView is the action view of the search menu item, so the menu must be inflated
        // on the line above before this lookup.
        searchView = (SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView();
        ((ImageView) searchView.findViewById(R.id.search_button)).setImageResource(R.drawable.ic_action_search);
        ((ImageView) searchView.findViewById(R.id.search_close_btn)).setImageResource(R.mipmap.ic_close);
        SearchView.SearchAutoComplete mQueryTextView = searchView.findViewById(R.id.search_src_text);
        mQueryTextView.setTextColor(Color.WHITE);
        mQueryTextView.setHintTextColor(Color.parseColor("#80ffffff"));
        mQueryTextView.setHint("Поиск");
        UI.setCursorDrawableColor(mQueryTextView, Color.WHITE);
        mQueryTextView.setPadding(UI.dp(12), 0, 0, 0);
        searchView.findViewById(R.id.search_plate).setBackgroundColor(Color.TRANSPARENT);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves submit to the SearchView's own handling; results already
                // follow each text change below.
                return false;
            }

            @Override
            public boolean onQueryTextChange(final String newText) {
                // Clearing the query puts back the last tab result held in mainAdapter. Any other
                // text shows search results in a fresh adapter, so mainAdapter is not touched; a
                // result for a query no longer typed is dropped.
                if (TextUtils.isEmpty(newText)) {
                    list.setAdapter(mainAdapter);
                } else {
                    VKAPI.getInstance().searchOwner(newText, new VKAPI.OnLoadList() {
                        @Override
                        public void onLoad(ArrayList list, int offset, int count) {
                            if (!newText.equals(searchView.getQuery().toString()))
                                return;
                            OwnerAdapter adapter;
                            refresh.setRefreshing(false);
                            adapter = new OwnerAdapter();
                            SubscriptionsPage.this.list.setAdapter(adapter);
                            adapter.setItems(list);
                        }
                    });
                }

                // Reports every change, empty or not, as handled here.
                return true;
            }

        });
        mainFrame.addView(toolbar);

        refresh = new SwipeRefreshLayout(getContext());
        refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A refresh always passes update=true, so the cache is skipped, the first chunk
                // comes from the API and that chunk is stored again.
                getList(true, 0);
            }
        });
        list = new RecyclerListView(getContext());
        list.setClipToPadding(false);
        // With item and layout animations off, swapping or refilling adapters redraws the rows at
        // once.
        list.setItemAnimator(null);
        list.setLayoutAnimation(null);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity()) {
            @Override
            public boolean supportsPredictiveItemAnimations() {
                return false;
            }
        };
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        list.setLayoutManager(layoutManager);
        list.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // The cast holds because the layout manager set above is a LinearLayoutManager.
                int lastVisibleItem = ((LinearLayoutManager) recyclerView.getLayoutManager()).findLastVisibleItemPosition();
                int totalItemCount = list.getAdapter().getItemCount();
                // This loads the next chunk of the tab's list, when it is shown, once the last
                // visible row is within 5 of the end. For example, with 25 items, row 21 is past
                // 20 and calls getList(true, 25). The offset is the current item count.
                if (list.getAdapter() == mainAdapter && lastVisibleItem > 0 && lastVisibleItem > totalItemCount - 5) {
                    // currentTask is already set by the getList call at the end of setup, so it is
                    // not null here. Requiring FINISHED keeps the many scroll events from
                    // cancelling and restarting the chunk request that is already loading.
                    if (currentTask.getStatus() == AsyncTask.Status.FINISHED) {
                        getList(true, totalItemCount);
                    }
                }
            }
        });
        list.setOnItemClickListener(new RecyclerListView.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                OwnerAdapter adapter;
                // Reads the row from whichever OwnerAdapter is shown, tab or search. When the
                // EmptyAdapter is shown, the cast throws and the catch turns the tap into a no-op.
                try {
                    adapter = (OwnerAdapter) list.getAdapter();
                    open(OwnerPage.newInstance(adapter.items.get(position)));
                } catch (Throwable ignored) {
                }
            }
        });
        refresh.setColorSchemeResources(R.color.colorPrimary);
        refresh.addView(list);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        // The 58 dp bottom margin matches the bottom navigation height, so the last rows are not
        // hidden behind it.
        params.setMargins(0, toolbar.getMarginTop(), 0, UI.dp(58));
        mainFrame.addView(refresh, params);

        currentPage = 0;
        // currentPage 0 with update=false loads the friends tab from VKStorage when a stored list
        // exists.
        getList(false, 0);

        this.bottomNavigation = new AHBottomNavigation(getContext());
        bottomNavigation.setOnTabSelectedListener(new AHBottomNavigation.OnTabSelectedListener() {
            @Override
            public boolean onTabSelected(int position, boolean wasSelected) {
                // The running load belongs to the old tab, so it is cancelled and its spinner
                // cleared before the switch.
                if (currentTask != null && currentTask.getStatus() != AsyncTask.Status.FINISHED) {
                    refresh.setRefreshing(false);
                    currentTask.cancel(true);
                }
                // currentPage must change before getList, because doInBackground reads it to
                // choose which list to fetch.
                currentPage = position;
                getList(false, 0);

                return true;
            }

        });
        bottomNavigation.setCurrentItem(0, true);
        AHBottomNavigationItem friendsItem = new AHBottomNavigationItem("Друзья", R.drawable.ic_action_friends);
        AHBottomNavigationItem groupsItem = new AHBottomNavigationItem("Сообщества", R.drawable.ic_action_groups);
        bottomNavigation.addItem(friendsItem);
        bottomNavigation.addItem(groupsItem);
        bottomNavigation.setAccentColor(ContextCompat.getColor(getContext(), R.color.colorPrimary));
        bottomNavigation.setUseElevation(false);
        bottomNavigation.setForceTitlesDisplay(true);
        bottomNavigation.setBackgroundColor(Color.WHITE);

        FrameLayout.LayoutParams paramsNavigation = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, UI.dp(58));
        paramsNavigation.gravity = Gravity.BOTTOM;
        mainFrame.addView(bottomNavigation, paramsNavigation);
        View shadowBottom = new View(getContext());
        shadowBottom.setBackgroundResource(R.drawable.header_shadow_reverse);
        FrameLayout.LayoutParams paramsShadow = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, UI.dp(3));
        paramsShadow.gravity = Gravity.BOTTOM;
        paramsShadow.setMargins(0, 0, 0, UI.dp(58));
        mainFrame.addView(shadowBottom, paramsShadow);

        return mainFrame;
    }

    /**
     * Starts a load for the current tab. Only update=false with offset 0 tries the stored list;
     * every other call goes to the API. offset is the number of rows already shown and is sent as
     * the API offset. A cancelled AsyncTask does not reach onPostExecute, so only the newest task
     * changes the adapter.
     */
    private void getList(final boolean update, final int offset) {
        if (currentTask != null && currentTask.getStatus() != AsyncTask.Status.FINISHED) {
            refresh.setRefreshing(false);
            currentTask.cancel(true);
        }
        currentTask = new AsyncTask<Void, Void, ArrayList>() {
            @Override
            public void onPreExecute() {
                // Posted to the view's queue, so the spinner is switched on after the current UI
                // work rather than during it.
                refresh.post(new Runnable() {
                    @Override
                    public void run() {
                        refresh.setRefreshing(true);
                    }
                });
            }

            @Override
            protected ArrayList doInBackground(Void... voids) {
                // Stays empty when the request or parsing fails, because the catch below swallows
                // the error. The empty result then reaches onPostExecute like any other.
                ArrayList<OwnerObject> items = new ArrayList<OwnerObject>();
                JSONArray array = new JSONArray();
                try {
                    switch (currentPage) {
                        case 0:
                            VKParams params = new VKParams("friends.get");
                            params.put("order", "hints");
                            params.put("fields", "verified,has_photo,photo_50,photo_100,photo_200");
                            // Without showAllList, friends come in chunks of 25; with it, no count
                            // is sent at all.
                            if (!AppSettings.showAllList) params.put("count", 25);
                            params.put("offset", offset);

                            // Only a plain first load may use the stored list. A refresh or a
                            // later chunk starts from an empty array and so falls through to the
                            // API.
                            if (!update && offset == 0) {
                                array = VKStorage.getInstance().getList("friends");
                            } else {
                                array = new JSONArray();
                            }

                            // An empty stored list also triggers the API call, so a first run, or
                            // a list stored empty, is fetched from the network.
                            if (array.length() == 0) {
                                array = VKAPI.getInstance().api(params).getJSONArray("items");

                                // Only the first chunk is stored, so the cache never holds more
                                // than what one offset-0 request returned.
                                if (offset == 0)
                                    VKStorage.getInstance().setList("friends", array);
                            }

                            break;
                        case 1:
                            params = new VKParams("groups.get");
                            params.put("extended", 1);
                            // Groups are requested 1000 at a time with showAllList and 25 at a
                            // time without it.
                            params.put("count", AppSettings.showAllList ? 1000 : 25);
                            params.put("fields", "verified,has_photo,photo_50,photo_100,photo_200");
                            params.put("offset", offset);

                            if (!update && offset == 0) {
                                array = VKStorage.getInstance().getList("groups");
                            } else {
                                array = new JSONArray();
                            }

                            if (array.length() == 0) {
                                array = VKAPI.getInstance().api(params).getJSONArray("items");

                                if (offset == 0)
                                    VKStorage.getInstance().setList("groups", array);
                            }

                            break;
                    }
                    // Each JSON object becomes an OwnerObject. If one fails to parse, the loop
                    // stops and the rows parsed so far are still returned.
                    for (int i = 0; i < array.length(); i++) {
                        items.add(OwnerObject.parse(array.getJSONObject(i)));
                    }
                } catch (Throwable ignored) {
                }
                return items;
            }

            @Override
            public void onPostExecute(final ArrayList list) {
                super.onPostExecute(list);
                refresh.post(new Runnable() {
                    @Override
                    public void run() {
                        refresh.setRefreshing(false);
                    }
                });
                // The first page replaces the adapter: an empty result shows the empty-list
                // message, and a non-empty one gets a new OwnerAdapter. Later pages are only
                // appended to the tab's list, and only when rows came back.
                if (offset == 0) {
                    if (list.size() == 0) {
                        SubscriptionsPage.this.list.setAdapter(new EmptyAdapter("Список пуст"));
                    } else {
                        SubscriptionsPage.this.list.setAdapter(mainAdapter = new OwnerAdapter());
                        mainAdapter.setItems(list);
                    }
                } else {
                    if (mainAdapter != null && list.size() != 0) {
                        mainAdapter.addItems(list);
                    }
                }
            }
        };
        currentTask.execute();
    }

    @Override
    public void onConnectApp() {

    }

    @Override
    public void onDisconnectApp() {

    }

    @Override
    public void onCreatePage(Bundle arguments) {
        // Dereferences refresh, so this call relies on onViewPage having already created it.
        refresh.setRefreshing(false);
    }

    @Override
    public boolean onBackClick() {
        return false;
    }

    /**
     * Takes no arguments; the page's state is built entirely in onViewPage.
     */
    public static SubscriptionsPage newInstance() {
        return new SubscriptionsPage();
    }
}
