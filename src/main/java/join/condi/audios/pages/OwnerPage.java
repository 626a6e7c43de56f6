/*
 * Shows one owner's audio in two tabs, loaded page by page: a plain track list, and audio taken
 * from that owner's wall posts. Every load goes through getList. It cancels any unfinished task,
 * then a background task picks the API call by currentPage, serves a non-forced first page from
 * VKStorage when a cached list exists, and caches each freshly fetched first page. onPostExecute
 * replaces the adapter for offset 0 and appends for later offsets. onCreatePage must follow
 * onViewPage, because it sets id and writes the title into the toolbar built there.
 */
package join.condi.audios.pages;

import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.aurelhubert.ahbottomnavigation.AHBottomNavigationItem;

import java.util.ArrayList;

import join.condi.audios.AppCenter;
import join.condi.audios.AppSettings;
import join.condi.audios.Helper;
import join.condi.audios.R;
import join.condi.audios.UI;
import join.condi.audios.adapters.EmptyAdapter;
import join.condi.audios.adapters.MainAdapter;
import join.condi.audios.adapters.OwnerAdapter;
import join.condi.audios.sdk.VKAPI;
import join.condi.audios.sdk.VKParams;
import join.condi.audios.sdk.VKStorage;
import join.condi.audios.sdk.objects.AudioObject;
import join.condi.audios.sdk.objects.OwnerObject;
import join.condi.audios.sdk.objects.PostObject;
import join.condi.audios.views.AppBar;
import join.condi.audios.views.RecyclerListView;

import org.json.JSONArray;

public class OwnerPage extends Page implements AppCenter.AppListener {

    /**
     * Set only when a non-empty first page arrives. onEvent ignores all events while it is null,
     * and the wall tab uses it to count posts for the next offset.
     */
    private MainAdapter adapter;
    private AppBar toolbar;
    private RecyclerListView list;

    private AHBottomNavigation bottomNavigation;
    /**
     * Selected tab index: 0 is the track list and 1 the wall. This matches the order the
     * navigation items are added and the cases in doInBackground.
     */
    private int currentPage;
    /**
     * Owner id read from the arguments in onCreatePage. It is sent as owner_id or source_ids and
     * appended to the cache keys.
     */
    private int id;
    /**
     * Latest load task, null until the first getList. getList cancels it if unfinished, and the
     * scroll listener starts the next page only once it has finished.
     */
    private AsyncTask<Void, Void, ArrayList> currentTask;


    private SwipeRefreshLayout refresh;

    @Override
    public View onViewPage(LayoutInflater inflater, ViewGroup container) {
        // Cleared on each view build, so onEvent skips events that arrive before a first page is
        // shown.
        adapter = null;
        FrameLayout overallLayout = new FrameLayout(container.getContext());
        // A clickable root consumes touches, so taps on blank areas do not reach views behind the
        // page.
        overallLayout.setClickable(true);
        overallLayout.setBackgroundColor(Color.WHITE);

        toolbar = new AppBar(container.getContext());
        toolbar.setBack();

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        overallLayout.addView(toolbar);
        refresh = new SwipeRefreshLayout(getContext());
        refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull forces a network fetch of the first page (isApi true), which bypasses the
                // cache and replaces the list.
                getList(true,0);
            }
        });

        list = new RecyclerListView(getContext());
        list.setClipToPadding(false);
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
                // It is -1 while nothing is laid out, which the > 0 check skips.
                int lastVisibleItem = ((LinearLayoutManager) recyclerView.getLayoutManager()).findLastVisibleItemPosition();
                // Counts the rows of whatever adapter the list holds at the time, MainAdapter or
                // EmptyAdapter alike.
                int allItemCount = list.getAdapter().getItemCount();
                // load the next page when close to the end of the list
                if (lastVisibleItem > 0) {
                    // With 30 rows the threshold is 25, so the next page is requested once the
                    // last visible position reaches 26.
                    if (lastVisibleItem > allItemCount - 5) {
                        if (currentTask.getStatus() == AsyncTask.Status.FINISHED) {
                            // The current item count is the offset (on the wall, the number of
                            // posts shown), so the next page starts right after the last loaded row.
                            getList(true, currentPage == 1 ? adapter.getCount(PostObject.class) : allItemCount);
                        }
                    }
                }
            }
        });
        // Clicks open a row only when the list holds an OwnerAdapter. With any other adapter the
        // cast throws and the click is swallowed.
        list.setOnItemClickListener(new RecyclerListView.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                try {
                    OwnerAdapter ownerAdapter = (OwnerAdapter) list.getAdapter();
                    // open sends the new page through AppCenter as a pageOpen event rather than
                    // switching fragments here.
                    open(OwnerPage.newInstance(ownerAdapter.items.get(position)));
                } catch (Throwable ignored) {
                }
            }
        });

        refresh.setColorSchemeResources(R.color.colorPrimary);
        refresh.addView(list);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        // The top margin clears the toolbar. The 58dp bottom margin matches the height of the
        // navigation bar added below, so no row sits under it.
        params.setMargins(0, toolbar.getMarginTop(), 0, UI.dp(58));

        overallLayout.addView(refresh, params);
        bottomNavigation = new AHBottomNavigation(getContext());

        bottomNavigation.setOnTabSelectedListener(new AHBottomNavigation.OnTabSelectedListener() {
            @Override
            public boolean onTabSelected(int position, boolean wasSelected) {
                // Stored before loading, because the background task reads currentPage to choose
                // the API call. isApi false lets the first page come from cache.
                currentPage = position;
                getList(false, 0);
                return true;
            }
        });
        bottomNavigation.setCurrentItem(0, true);

        AHBottomNavigationItem music = new AHBottomNavigationItem("Музыка", R.drawable.ic_action_library);
        AHBottomNavigationItem wall = new AHBottomNavigationItem("Стена", R.drawable.ic_action_wall);

        // Adding order fixes the positions: the first item is tab 0 (track list) and the second is
        // tab 1 (wall).
        bottomNavigation.addItem(music);
        bottomNavigation.addItem(wall);

        bottomNavigation.setAccentColor(ContextCompat.getColor(getContext(), R.color.colorPrimary));
        bottomNavigation.setUseElevation(false);
        bottomNavigation.setForceTitlesDisplay(true);

        bottomNavigation.setBackgroundColor(Color.WHITE);

        FrameLayout.LayoutParams paramsNavigation = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, UI.dp(58));
        paramsNavigation.gravity = Gravity.BOTTOM;
        overallLayout.addView(bottomNavigation, paramsNavigation);

        // A 3dp shadow strip with the same 58dp bottom margin, so it sits right on top of the
        // navigation bar.
        View view = new View(getContext());
        view.setBackgroundResource(R.drawable.header_shadow_reverse);
        FrameLayout.LayoutParams paramsShadow = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, UI.dp(3));
        paramsShadow.gravity = Gravity.BOTTOM;
        paramsShadow.setMargins(0, 0, 0, UI.dp(58));
        overallLayout.addView(view, paramsShadow);


        return overallLayout;
    }


    /**
     * Loads one page for the current tab. isApi true skips the cache; offset 0 replaces the whole
     * list, and any other offset appends to it.
     */
    private void getList(final boolean isApi, int offset) {

        if (currentTask != null) {
            // Only an unfinished task is cancelled. A cancelled AsyncTask does not run
            // onPostExecute, so its stale result never reaches the list, and the spinner is hidden
            // here instead.
            if (currentTask.getStatus() != AsyncTask.Status.FINISHED) {
                refresh.setRefreshing(false);
                currentTask.cancel(true);
            }
        }

        currentTask = new AsyncTask<Void, Void, ArrayList>() {

            @Override

            public void onPreExecute() {
                refresh.post(new Runnable() {
                    @Override
                    public void run() {
                        refresh.setRefreshing(true);
                    }
                });
            }


            @Override
            protected ArrayList doInBackground(Void... voids) {
                // Raw list: it holds AudioObject rows on the first tab and whatever
                // Helper.audiosPosts returns on the second.
                ArrayList items = new ArrayList<>();
                JSONArray jsonArray = new JSONArray();
                try {
                    switch (currentPage) {
                        case 0: {
                            VKParams params = new VKParams("audio.get");
                            // 25 rows per page, unless showAllList asks for 1000.
                            params.put("count", AppSettings.showAllList ? 1000 : 25);
                            params.put("owner_id", id);
                            params.put("offset", offset);
                            // The cache is consulted only for a non-forced first page. An empty
                            // array here forces the network call below.
                            if (isApi || offset != 0) {
                                jsonArray = new JSONArray();
                            } else {
                                jsonArray = VKStorage.getInstance().getList("owner" + id);
                            }

                            // An empty cached list counts as no cache, so it is fetched again from
                            // the network.
                            if (jsonArray.length() == 0) {
                                jsonArray = VKAPI.getInstance().api(params).getJSONArray("items");

                                // Only the first page is stored, under owner plus the id (owner42
                                // for id 42), so paging never overwrites it.
                                if (offset == 0) {
                                    VKStorage.getInstance().setList("owner" + id, jsonArray);
                                }
                            }

                            for (int i = 0; i < jsonArray.length(); i++) {
                                items.add(AudioObject.newInstance(jsonArray.getJSONObject(i)));
                            }
                            break;
                        }
                        case 1: {
                            // Wall tab: the owner's feed filtered to audio posts, paged by offset
                            // like the track list.
                            VKParams params = new VKParams("newsfeed.get");
                            params.put("filters", "audio");
                            params.put("source_ids", id);
                            params.put("count", AppSettings.showAllList ? 100 : 25);
                            params.put("v", "5.12");
                            params.put("offset", offset);
                            try {

                                ArrayList<PostObject> posts = new ArrayList<>();

                                if (isApi || offset != 0) {
                                    jsonArray = new JSONArray();
                                } else {
                                    // A separate key prefix keeps the wall cache apart from the
                                    // same owner's track list cache.
                                    jsonArray = VKStorage.getInstance().getList("owner_wall" + id);
                                }

                                if (jsonArray.length() == 0) {
                                    jsonArray = VKAPI.getInstance().api(params).getJSONArray("items");

                                    if (offset == 0) {
                                        VKStorage.getInstance().setList("owner_wall" + id, jsonArray);
                                    }
                                }

                                for (int i = 0; i < jsonArray.length(); i++) {
                                    posts.add(PostObject.parse(jsonArray.getJSONObject(i)));
                                }
                                // Helper.audiosPosts turns the parsed posts into list rows before
                                // they are handed to the adapter.
                                items.addAll(Helper.audiosPosts(posts));
                                break;
                            } catch (Throwable ignored) {

                            }
                        }
                    }
                } catch (Throwable ignored) {
                }

                return items;
            }

            @Override
            public void onPostExecute(ArrayList arrayList) {
                super.onPostExecute(arrayList);
                refresh.setRefreshing(false);
                // A first page replaces the adapter. Later pages are appended only when the list
                // holds a MainAdapter and the page is non-empty. An empty later page changes
                // nothing.
                if (offset == 0) {
                    if (arrayList.size() == 0) {
                        list.setAdapter(new EmptyAdapter("Список пуст"));
                    } else {
                        list.setAdapter(adapter = new MainAdapter());
                        adapter.setItems(arrayList);
                    }
                } else {
                    if (list.getAdapter() != null && list.getAdapter() instanceof MainAdapter) {
                        if (arrayList.size() != 0) {
                            adapter = (MainAdapter) list.getAdapter();
                            adapter.addItems(arrayList);
                        }
                    }
                }
            }
        };
        currentTask.execute();
    }

    @Override
    public void onCreatePage(Bundle arguments) {
        // Runs from Page.onActivityCreated after onViewPage, so the toolbar already exists. With
        // no arguments Page passes an empty Bundle, which gives a null title and id 0.
        toolbar.setTitle(arguments.getString("title"));
        id = arguments.getInt("id");
        // First load of tab 0, served from cache when a stored first page exists.
        getList(false, 0);
    }

    @Override
    public void onConnectApp() {
        // Subscribes to the same four events that onDisconnectApp removes.
        AppCenter.getInstance().addObserver(this, AppCenter.UPDATE_LIST);
        AppCenter.getInstance().addObserver(this, AppCenter.audioStateUpdate);
        AppCenter.getInstance().addObserver(this, AppCenter.downloadProgress);
        AppCenter.getInstance().addObserver(this, AppCenter.SET_DOWNLOAD);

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
        try {
            if (adapter != null) {
                if (id == AppCenter.audioStateUpdate) {
                    if (args.length >= 1) {
                        adapter.update(String.valueOf(args[0]));
                    }
                } else if (id == AppCenter.UPDATE_LIST) {
                    // For the page whose owner id equals VKAPI.userId, the list is refetched from
                    // the network. For other owners the rows are only redrawn.
                    if (OwnerPage.this.id == VKAPI.userId) {
                        getList(true, 0);
                    } else {
                        adapter.notifyDataSetChanged();
                    }
                } else if (id == AppCenter.downloadProgress) {
                    // Expects the progress as an Integer in args[0] and the audio id in args[1].
                    int progress = (int) args[0];
                    String audioId = String.valueOf(args[1]);
                    adapter.progress(progress, audioId);
                } else if (id == AppCenter.SET_DOWNLOAD) {
                    adapter.notifyDataSetChanged();
                }
            }
        } catch (Throwable ignored) {
        }
    }

    @Override
    public boolean onBackClick() {
        return false;
    }

    /**
     * Packs the owner's name and id into the arguments that onCreatePage reads.
     */
    public static OwnerPage newInstance(OwnerObject object) {
        Bundle args = new Bundle();
        args.putString("title", object.name);
        args.putInt("id", object.id);
        OwnerPage fragment = new OwnerPage();
        fragment.setArguments(args);
        return fragment;
    }
}
