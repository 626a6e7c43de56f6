/*
 * Builds a two-tab page in a ViewPager: one tab lists the user's audio tracks, the other lists
 * audio taken from the user's newsfeed posts, and each tab is a swipe-to-refresh list.
 * PagesAdapter creates each tab's list and MainAdapter. It loads the first batch on a background
 * thread, loads more as the user scrolls near the end, and hands the results to the UI thread. The
 * outer page listens for UPDATE_LIST and rebuilds the adapter; the inner adapter listens for
 * playback, download-progress and download-set events and forwards them to its list adapters.
 * Every onConnectApp needs a later onDisconnectApp so these listeners are removed.
 */
package join.condi.audios.pages;

import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.util.ArrayList;

import join.condi.audios.AdsClass;
import join.condi.audios.AppCenter;
import join.condi.audios.AppSettings;
import join.condi.audios.BaseActivity;
import join.condi.audios.Helper;
import join.condi.audios.R;
import join.condi.audios.UI;
import join.condi.audios.adapters.EmptyAdapter;
import join.condi.audios.adapters.MainAdapter;
import join.condi.audios.sdk.VKAPI;
import join.condi.audios.sdk.VKParams;
import join.condi.audios.sdk.VKStorage;
import join.condi.audios.sdk.objects.AudioObject;
import join.condi.audios.sdk.objects.PostObject;
import join.condi.audios.views.AppBar;
import join.condi.audios.views.RecyclerListView;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyMusicPage extends Page implements AppCenter.AppListener {

    ViewPager viewPager = null;
    /**
     * Replaced on each UPDATE_LIST. Only the current instance is reached by onDisconnectApp, so an
     * old one must be disconnected before it is dropped.
     */
    PagesAdapter pagesAdapter;
    TabLayout tabLayout;
    AppBar toolbar;

    @Override
    public View onViewPage(LayoutInflater inflater, ViewGroup container) {
        // Children are stacked in a FrameLayout by top margins: the toolbar, then the 50dp tab
        // strip at toolbar.getMarginTop(), then a 3dp shadow and the pager, both starting at
        // padding so they sit under the tabs.
        FrameLayout frameLayout = new FrameLayout(container.getContext());

        toolbar = new AppBar(container.getContext());
        // The toolbar's own shadow is hidden because a separate shadow view is drawn below the
        // tabs instead.
        toolbar.shadow.setVisibility(View.GONE);
        toolbar.setTitle("Моя музыка");
        frameLayout.addView(toolbar);

        tabLayout = new TabLayout(container.getContext());
        tabLayout.setTabTextColors(Color.WHITE,Color.WHITE);
        tabLayout.setSelectedTabIndicatorColor(Color.WHITE);
        tabLayout.setBackgroundColor(ContextCompat.getColor(container.getContext(), R.color.colorPrimary));
        FrameLayout.LayoutParams paramsTab = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, UI.dp(50));
        paramsTab.setMargins(0, toolbar.getMarginTop(), 0, 0);

        frameLayout.addView(tabLayout, paramsTab);

        // This is the offset for content below the tabs. For example, if getMarginTop() returns
        // 200px and UI.dp(50) returns 150px, the shadow and pager start at 350px.
        int padding = toolbar.getMarginTop() + UI.dp(50);

        View view = new View(getContext());
        view.setBackgroundResource(R.mipmap.header_shadow);
        FrameLayout.LayoutParams paramsShadow = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, UI.dp(3));
        paramsShadow.setMargins(0, padding, 0, 0);
        frameLayout.addView(view, paramsShadow);


        viewPager = new ViewPager(container.getContext());
        FrameLayout.LayoutParams paramsPager = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        paramsPager.setMargins(0, padding, 0, 0);
        frameLayout.addView(viewPager, paramsPager);

        viewPager.setAdapter(pagesAdapter = new PagesAdapter());
        // The tabs take their labels from getPageTitle of the adapter that was set just before.
        tabLayout.setupWithViewPager(viewPager);

        return frameLayout;
    }

    @Override
    public void onEvent(final int id, final Object... args) {
        Helper.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                // A new adapter forces both pages to be instantiated and loaded again; the old one
                // stops listening first. The current tab index is restored without a scroll
                // animation. If this fires before onViewPage, viewPager is null and the throw is
                // swallowed.
                if (id == AppCenter.UPDATE_LIST) {
                    try {
                        int page = viewPager.getCurrentItem();
                        pagesAdapter.onDisconnectApp();
                        viewPager.setAdapter(pagesAdapter = new PagesAdapter());
                        viewPager.setCurrentItem(page,false);
                    }catch (Throwable ignore){}
                }
            }
        });
    }

    @Override
    public void onCreatePage(Bundle args) {}

    @Override
    public void onConnectApp() {
        // Only UPDATE_LIST is observed here; PagesAdapter registers its own events in its
        // constructor.
        AppCenter.getInstance().addObserver(this, AppCenter.UPDATE_LIST);
    }

    @Override
    public void onDisconnectApp() {
        AppCenter.getInstance().removeObserver(this, AppCenter.UPDATE_LIST);
        // pagesAdapter is null if the page disconnects before onViewPage has run, since it is only
        // created there.
        if(pagesAdapter!=null)
        pagesAdapter.onDisconnectApp();
    }

    @Override
    public boolean onBackClick() {
        return false;
    }

    public static MyMusicPage newInstance() {
        return new MyMusicPage();
    }

    /**
     * Owns the two tabs' MainAdapters and loading flags, indexed by pager position: 0 for tracks
     * and 1 for the wall. It registers as an observer on construction, so each instance must later
     * get onDisconnectApp or it keeps receiving events.
     */
    private class PagesAdapter extends PagerAdapter implements AppCenter.AppListener {

        /**
         * An entry is filled in instantiateItem and stays null until its tab is instantiated; the
         * per-index catches in onEvent absorb that case.
         */
        private MainAdapter[] adapters = new MainAdapter[2];
        /**
         * Per-tab flag, set true when getList starts and cleared on the UI thread when the result
         * arrives. It blocks a second scroll-triggered load and drives the spinner on attach.
         */
        private boolean[] isLoading = new boolean[2];


        public PagesAdapter() {
            AppCenter.getInstance().addObserver(this, AppCenter.audioStateUpdate);
            AppCenter.getInstance().addObserver(this, AppCenter.downloadProgress);
            AppCenter.getInstance().addObserver(this, AppCenter.SET_DOWNLOAD);
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public Object instantiateItem(final ViewGroup container, final int position) {

            View retView;

            try {

                // Each call makes a fresh MainAdapter and clears the tab's flag, so a tab the
                // pager re-creates loads again from offset 0. If any step throws, an empty View is
                // returned in place of the list.
                adapters[position] = new MainAdapter();
                isLoading[position]=false;

                final SwipeRefreshLayout refresh = new SwipeRefreshLayout(getContext());
                retView = refresh;

                refresh.setColorSchemeResources(R.color.colorPrimary);
                refresh.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                    @Override
                    public void onViewAttachedToWindow(View v) {
                        // Posted rather than set directly, so the spinner shows on an attach while
                        // this page's load is still running, and not after it finished.
                        refresh.post(new Runnable() {
                            @Override
                            public void run() {
                                refresh.setRefreshing(isLoading[position]);
                            }
                        });
                    }

                    @Override
                    public void onViewDetachedFromWindow(View v) {

                    }
                });

                final RecyclerListView list = new RecyclerListView(getContext());
                refresh.addView(list);

                list.setClipToPadding(false);
                // Item and layout animations are off, so rows appear without animation when the
                // list is replaced or extended.
                list.setItemAnimator(null);
                list.setLayoutAnimation(null);

                final LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity()) {
                    @Override
                    public boolean supportsPredictiveItemAnimations() {
                        return false;
                    }
                };
                list.setAdapter(adapters[position]);
                list.addOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                        super.onScrollStateChanged(recyclerView, newState);
                    }

                    @Override
                    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                        super.onScrolled(recyclerView, dx, dy);


                        // last is -1 when nothing is visible, and last > 0 keeps an empty list
                        // from triggering a load. With 26 rows (25 tracks plus an ad), reaching
                        // row 22 gives 22 > 21 and starts the next batch.
                        int last = ((LinearLayoutManager) recyclerView.getLayoutManager()).findLastVisibleItemPosition();
                        int count = list.getAdapter().getItemCount();

                        // load the next page when close to the end of the list; it starts after the
                        // posts or tracks shown, ad rows aside
                        if (last > 0 && last > count - 5) {
                            // onScrolled fires many times while one batch is in flight; this flag
                            // stays set until the result reaches the UI thread, so only one
                            // request runs per tab.
                            if(!isLoading[position])
                            getList(true, adapters[position].getCount(position == 1 ? PostObject.class : AudioObject.class),position, list , refresh);
                        }
                    }
                });
                layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
                list.setLayoutManager(layoutManager);

                refresh.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                // Index 0 puts the page view first among the pager's children.
                container.addView(retView, 0);

                // The first load passes update=false so the tracks or wall can come from the
                // cached list.
                getList(false, 0,position,list, refresh);

                refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // A pull-to-refresh reloads from offset 0 with update=true, which skips
                        // the cache and replaces the rows.
                        getList(true, 0,position,list,refresh);
                    }
                });



            } catch (Throwable ignore) {
                retView = new View(getContext());
            }



            return retView;
        }

        /**
         * Runs the request on a new thread and delivers the results on the UI thread. off is the
         * number of items already loaded, update together with off decides between cache and
         * network, and position selects the endpoint. The flag is set before the thread starts, so
         * a scroll event in between cannot start a second load.
         */
        private void getList(final boolean update, final int off, final int position,
                             final RecyclerListView list, final SwipeRefreshLayout refresh) {

            isLoading[position] = true;

            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {

                    // This batch size applies while AppSettings.showAllList is off; with it on,
                    // tracks request 1000 and wall posts request 100.
                    final int count = 25;

                    final ArrayList<Object> items = new ArrayList<>();
                    // Held in a one-element array so the catch can set a flag that the UI-thread
                    // runnable reads, since that runnable may only capture effectively final
                    // locals.
                    final boolean[] failed = {false};

                    try {
                switch (position) {
                    case 0: {

                        VKParams params = new VKParams("audio.get");
                        params.put("count", AppSettings.showAllList ? 1000 : count);
                        params.put("offset", off);

                        // first page is taken from the cache unless a refresh was requested
                        JSONArray array = ((!update && off == 0) ?
                                VKStorage.getInstance().getList("owner" + VKAPI.userId) : new JSONArray());

                        JSONObject object;
                        // An empty cached list counts as a miss. A refresh or a later offset
                        // starts from an empty array, so both go to the network.
                        if (array.length() == 0) {
                            object = VKAPI.getInstance().api(params);
                            // Only an offset-0 response is written to the cache; later batches are
                            // shown but not stored.
                            if (off == 0) VKStorage.getInstance().setList("owner" + VKAPI.userId, array = object.getJSONArray("items"));
                            else array = object.getJSONArray("items");
                        }


                            for (int i = 0; i < array.length(); i++)
                                items.add(AudioObject.newInstance(array.getJSONObject(i)));

                        break;
                    }
                    case 1: {

                        VKParams params = new VKParams("newsfeed.get");
                        params.put("filters", "audio");
                        params.put("source_ids", VKAPI.userId);
                        params.put("count", AppSettings.showAllList ? 100 : count);
                        // The API version is set only on the newsfeed request.
                        params.put("v", "5.12");
                        params.put("offset", off);

                        ArrayList<PostObject> posts = new ArrayList<>();

                        JSONArray array = (!update && off == 0)
                                ? VKStorage.getInstance().getList("owner_wall" + VKAPI.userId) : new JSONArray();

                        JSONObject object;
                        if (array.length() == 0) {
                            object = VKAPI.getInstance().api(params);

                            if (off == 0) {
                                VKStorage.getInstance().setList("owner_wall" + VKAPI.userId, array = object.getJSONArray("items"));
                            } else array = object.getJSONArray("items");
                        }


                            for (int i = 0; i < array.length(); i++)
                                posts.add(PostObject.parse(array.getJSONObject(i)));

                        // The wall tab shows the rows Helper.audiosPosts builds from the parsed
                        // posts, not the posts themselves.
                        items.addAll(Helper.audiosPosts(posts));
                        break;
                    }
                }
            }catch (Throwable e){
                // Any failure in the request or in parsing marks the load failed. Rows already
                // added to items are then not shown.
                failed[0] = true;
            }

                    Helper.runOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            // An ad row is inserted at index 3 only when more than four rows
                            // arrived; for example, 25 rows become 26 with the ad fourth. Appended
                            // batches get this too, so each batch can bring its own ad.
                            if (BaseActivity.showAds && items.size() > 4)
                                items.add(3, new AdsClass());
                            try {

                                // The flag is cleared before the list changes. The spinner is
                                // stopped through post, the same way the attach listener sets it.
                                isLoading[position] = false;
                                refresh.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        refresh.setRefreshing(false);
                                    }
                                });


                                // A failed load keeps the rows shown and says so. Offset 0 replaces
                                // the list contents and later offsets append. An empty first batch
                                // swaps the list to an EmptyAdapter instead.
                                if (failed[0]) {
                                    Toast.makeText(getContext(), "Ошибка загрузки", Toast.LENGTH_SHORT).show();
                                } else if (off == 0) {
                                    if (items.size() == 0) {
                                        list.setAdapter(new EmptyAdapter("Список пуст"));
                                    } else {
                                        adapters[position].setItems(items);
                                        // After an empty result the list holds an EmptyAdapter, so
                                        // the tab's own adapter is put back once rows arrive.
                                        if (list.getAdapter() != adapters[position])
                                            list.setAdapter(adapters[position]);
                                    }
                                } else {
                                    // Appended batches are added even when empty; no EmptyAdapter
                                    // is shown for a later offset.
                                    adapters[position].addItems(items);
                                }
                            }catch (Throwable ignore){}
                        }
                    });
                }
            });
            thread.start();
        }

        @Override
        public void onEvent(final int id, final Object... args) {
            Helper.runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (id == AppCenter.audioStateUpdate && args.length >= 1) {
                            for (int i = 0; i < 3; i++) {
                                try {
                                    adapters[i].update(String.valueOf(args[0]));
                                } catch (Throwable ignore) {
                                }
                            }

                        }
                        else if (id == AppCenter.downloadProgress) {
                            // args[0] must be an Integer; any other type throws, and the outer
                            // catch drops the event.
                            int progress = (int) args[0];
                            // This local shadows the event id, which has already been compared and
                            // is not needed again.
                            String id = String.valueOf(args[1]);

                            for (int i = 0; i < 3; i++) {
                                try {
                                    adapters[i].progress(progress, id);
                                }catch (Throwable ignore){}
                            }

                        }else if (id == AppCenter.SET_DOWNLOAD){

                            for(int i = 0; i<3;i++){
                                try {
                                    adapters[i].notifyDataSetChanged();
                                }catch (Throwable ignore){}
                            }
                        }
                    }catch (Throwable ignore){}
                }
            });
        }

        @Override
        public void destroyItem(final ViewGroup container, final int position, final Object view) {
            // Removal is posted to the UI thread. The tab's MainAdapter and flag stay in the
            // arrays until instantiateItem replaces them.
            Helper.runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    container.removeView((View) view);
                }
            });
        }

        @Override
        public boolean isViewFromObject(final View view, final Object key) {
            // A page matches its key because instantiateItem returns the view itself as the key.
            return key == view;
        }

        @Override
        public CharSequence getPageTitle(final int position) {
            // Position 0 is the tracks tab; any other position gets the wall title.
            switch (position) {
                case 0:
                    return "Музыка";
                default:
                    return "Стена";
            }
        }


        /**
         * The outer page calls this before it drops an adapter. destroyItem does not unregister,
         * so this is the only place the three observers are removed.
         */
        public void onDisconnectApp() {
            AppCenter.getInstance().removeObserver(this, AppCenter.audioStateUpdate);
            AppCenter.getInstance().removeObserver(this, AppCenter.downloadProgress);
            AppCenter.getInstance().removeObserver(this, AppCenter.SET_DOWNLOAD);
        }
    }
}
