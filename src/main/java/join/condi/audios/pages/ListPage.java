/*
 * Shows one list of tracks in a fragment page, chosen by the integer id in its arguments: 1 uses
 * audio.getPopular, 2 audio.getRecommendations, 3 newsfeed.get with the audio filter, 4
 * wall.getById for one post, and 5 audio.getRecommendations aimed at one track. The factories
 * store the id and the title, and for ids 4 and 5 also owner_id and post_id. onViewPage builds the
 * toolbar, the pull-to-refresh layout and the RecyclerView, then onCreatePage reads the arguments
 * and starts the first loadList. loadList keeps one AsyncTask in task, fetches from VKStorage or
 * VKAPI in the background, and hands the rows to a MainAdapter, or to an EmptyAdapter when nothing
 * came back. Scrolling near the end and pulling to refresh call loadList again, and the AppCenter
 * events registered in onConnectApp update the adapter's rows.
 */
package join.condi.audios.pages;

import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;

import join.condi.audios.AdsClass;
import join.condi.audios.AppCenter;
import join.condi.audios.AppSettings;
import join.condi.audios.BaseActivity;
import join.condi.audios.Helper;
import join.condi.audios.R;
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

public class ListPage extends Page implements AppCenter.AppListener {

    /**
     * Any id other than 1, 2 or 3 keeps the default title "Запись". Ids 4 and 5 also need owner_id
     * and post_id, which only the two factories below store.
     */
    public static ListPage newInstance(int id) {
        String title = "Запись";
        if (id == 1) {
            title = "Популярные";
        } else if (id == 3) {
            title = "Новости";
        } else if (id == 2) {
            title = "Рекомендации";
        }
        Bundle args = new Bundle();
        args.putInt("id", id);
        args.putString("title", title);
        ListPage fragment = new ListPage();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Id 4 makes doInBackground call wall.getById with "owner_id_post_id", and onScrolled never
     * pages this list.
     */
    public static ListPage newInstance(int owner_id, int post_id) {
        Bundle args = new Bundle();
        args.putInt("id", 4);
        args.putString("title", "Запись");
        args.putInt("owner_id", owner_id);
        args.putInt("post_id", post_id);
        ListPage fragment = new ListPage();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Id 5 sends the pair as target_audio, so here it names a track. The cache key also carries
     * the pair, so each target keeps its own cached entry.
     */
    public static ListPage similar(int owner_id, int post_id) {
        Bundle args = new Bundle();
        args.putInt("id", 5);
        args.putString("title", "Похожая музыка");
        args.putInt("owner_id", owner_id);
        args.putInt("post_id", post_id);
        ListPage fragment = new ListPage();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Selects the request in doInBackground and decides whether the results are treated as posts
     * or as tracks; it is read from the arguments in onCreatePage.
     */
    int id;
    /**
     * Read only for ids 4 and 5; for every other id they stay 0.
     */
    int owner_id, post_id;

    AppBar toolbar;
    RecyclerView list;
    MainAdapter adapter;
    SwipeRefreshLayout refreshLayout;
    @Override
    public void onCreatePage(Bundle args) {
        // toolbar is assigned only in onViewPage, so that method must have run first;
        // refreshLayout and list, which loadList uses, are created there too.
        toolbar.setTitle(args.getString("title"));
        id = args.getInt("id");
        if (id == 4 || id == 5) {
            owner_id = args.getInt("owner_id");
            post_id = args.getInt("post_id");
        }

        // Cleared so that the first loadList starts without trying to cancel an earlier task.
        task = null;
        // The first load may be served from the cache, since update is false and offset is 0.
        loadList(false, 0);
    }



    /**
     * The latest load. loadList cancels it if it is still running, and onScrolled pages only once
     * it has FINISHED.
     */
    AsyncTask task;
    /**
     * update true skips the cached list. offset is the number of tracks (posts for id 3) already
     * shown. Only offset 0 results are written back to the cache.
     */
    private void loadList(boolean update, final int offset) {
        // A cancelled AsyncTask gets onCancelled instead of onPostExecute, so only the newest
        // batch reaches the adapter. The spinner is stopped here and switched back on by the new
        // task's onPreExecute.
        if (task != null && task.getStatus() != AsyncTask.Status.FINISHED) {
            refreshLayout.setRefreshing(false);
            task.cancel(true);
        }
        task = new AsyncTask<Void, Void, ArrayList>() {

            @Override
            public void onPreExecute() {
                // Posted through the view's message queue, so the call runs on the UI thread after
                // pending layout work, such as the first load that starts right after the view is
                // built.
                refreshLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        refreshLayout.setRefreshing(true);
                    }
                });
            }

            @Override
            protected ArrayList doInBackground(Void... voids) {
                // A raw ArrayList, because it can later hold an AdsClass row beside the tracks.
                // Any throwable in the try below is swallowed, so a failed request or parse
                // returns whatever was added so far, often nothing, and onPostExecute treats that
                // as an empty batch.
                ArrayList list = new ArrayList();
                try {
                    JSONArray json = new JSONArray();
                    switch (id) {
                        case 1 : {
                            VKParams params = new VKParams("audio.getPopular");
                            // count is 1000 when AppSettings.showAllList is set and 25 otherwise;
                            // offset is 0 for the first page and for refreshes.
                            params.put("count", AppSettings.showAllList ? 1000 : 25);
                            params.put("offset", offset);
                            // The cache is read only for a first page that is not forced. An empty
                            // cached array (length 0) falls through to the API request, and cases
                            // 2, 3 and 5 follow the same pattern under their own keys.
                            if (!update && offset == 0)
                                json = VKStorage.getInstance().getList("getPopular");
                            if (json.length() == 0) {
                                json = VKAPI.getInstance().api(params).getJSONArray("items");
                                if (offset == 0)
                                    VKStorage.getInstance().setList("getPopular", json);
                            }
                            break;
                        }
                        case 2 : {
                            VKParams params = new VKParams("audio.getRecommendations");
                            params.put("count", AppSettings.showAllList ? 1000 : 25);
                            params.put("offset", offset);
                            if (!update && offset == 0)
                                json = VKStorage.getInstance().getList("getRecommendations");
                            if (json.length() == 0) {
                                json = VKAPI.getInstance().api(params).getJSONArray("items");
                                if (offset == 0)
                                    VKStorage.getInstance().setList("getRecommendations", json);
                            }
                            break;
                        }
                        case 3 : {
                            VKParams params = new VKParams("newsfeed.get");
                            // The news feed caps at 100 instead of 1000, and this call alone pins
                            // API version 5.12.
                            params.put("count", AppSettings.showAllList ? 100 : 25);
                            params.put("filters", "audio");
                            params.put("offset", offset);
                            params.put("v", "5.12");
                            if (!update && offset == 0)
                                json = VKStorage.getInstance().getList("newsfeed");
                            if (json.length() == 0) {
                                json = VKAPI.getInstance().api(params).getJSONArray("items");
                                if (offset == 0)
                                    VKStorage.getInstance().setList("newsfeed", json);
                            }
                            break;
                        }
                        case 4: {
                            VKParams params = new VKParams("wall.getById");
                            params.put("extended", 1);
                            params.put("fields", "verified,has_photo,photo_50,photo_100,photo_200");
                            // No cache and no offset: the post is fetched fresh every time and
                            // treated as a single page.
                            params.put("posts", owner_id + "_" + post_id);
                            json = VKAPI.getInstance().api(params).getJSONArray("items");
                            break;
                        }
                        case 5: {
                            VKParams params = new VKParams("audio.getRecommendations");
                            params.put("target_audio", owner_id + "_" + post_id);
                            params.put("count", AppSettings.showAllList ? 1000 : 25);
                            params.put("offset", offset);
                            if (!update && offset == 0)
                                json = VKStorage.getInstance().getList("getRecommendations" + owner_id + "_" + post_id);
                            if (json.length() == 0) {
                                json = VKAPI.getInstance().api(params).getJSONArray("items");
                                if (offset == 0)
                                    VKStorage.getInstance().setList("getRecommendations" + owner_id + "_" + post_id, json);
                            }
                            break;
                        }
                    }

                    // Ids 3 and 4 return posts rather than tracks. At most the first 20 are parsed
                    // into PostObject, so of 25 returned posts 5 are left out, and whatever
                    // Helper.audiosPosts returns for them is added. The other ids return track
                    // objects, each read with AudioObject.newInstance.
                    if (id == 3 || id == 4) {
                        Log.e("ErrorParse", "parsePost");
                        ArrayList<PostObject> posts = new ArrayList<>();
                        for(int i = 0; i < Math.min(20, json.length()); i++) {
                            posts.add(PostObject.parse(json.getJSONObject(i)));
                        }
                        list.addAll(Helper.audiosPosts(posts));
                    } else {
                        for(int i = 0; i < json.length(); i++) {
                            list.add(AudioObject.newInstance(json.getJSONObject(i)));
                        }
                    }
                } catch (Throwable ignored) {}
                return list;
            }

            @Override
            public void onPostExecute(ArrayList list) {
                // In this method the parameter list shadows the RecyclerView field, which is why
                // the view is reached as ListPage.this.list.
                super.onPostExecute(list);

                // The ad goes in at index 3, as the fourth row, and only when the batch has more
                // than 4 items; for example, 25 tracks become 26 rows. On later pages the ad lands
                // inside the appended batch.
                if (BaseActivity.showAds && list.size() > 4)
                    list.add(3, new AdsClass());

                refreshLayout.setRefreshing(false);

                // Once a MainAdapter is attached, a first page (a refresh) replaces its rows and a
                // later page is appended; an empty batch changes nothing.
                if (ListPage.this.list.getAdapter() != null && ListPage.this.list.getAdapter() instanceof MainAdapter) {
                    if (list.size() != 0) {
                        if (offset == 0)
                            adapter.setItems(list);
                        else
                            adapter.addItems(list);
                    }
                } else {
                    // No MainAdapter is attached yet, as on the first load or while EmptyAdapter
                    // is shown. An empty result shows "Список пуст"; otherwise a new MainAdapter
                    // is created, and the adapter field, onScrolled and onEvent then use it.
                    if (list.size() == 0) {
                        ListPage.this.list.setAdapter(new EmptyAdapter("Список пуст"));
                    } else {
                        adapter = new MainAdapter();
                        ListPage.this.list.setAdapter(adapter);
                        adapter.setItems(list);
                    }
                }

            }
        }.execute();
    }


    @Override
    public View onViewPage(LayoutInflater inflater, ViewGroup container) {
        FrameLayout layout = new FrameLayout(container.getContext());
        // Clickable, so taps on the empty parts of this page are consumed instead of reaching
        // views underneath it.
        layout.setClickable(true);

        layout.setBackgroundColor(Color.WHITE);

        toolbar = new AppBar(container.getContext());
        toolbar.setBack();
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        layout.addView(toolbar);

        refreshLayout = new SwipeRefreshLayout(getContext());
        refreshLayout.setColorSchemeResources(R.color.colorPrimary);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pulling to refresh forces a network reload of the first page, and onPostExecute
                // then replaces the adapter's rows with it.
                loadList(true, 0);
            }
        });

        list = new RecyclerListView(getContext());
        list.setClipToPadding(false);
        // Item animations, layout animations and the layout manager's predictive animations are
        // all switched off, so setItems and addItems redraw rows without animating.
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
                // Paging: once the last visible position is past itemCount - 5 and no load is
                // running, the next page is requested at the number of tracks shown (ad rows are
                // not the server's), or for the posts of id 3 at the number of posts shown. For
                // example, with 25 items that happens when position 21 or later is visible.
                int lastPosition = ((LinearLayoutManager) recyclerView.getLayoutManager()).findLastVisibleItemPosition();
                int itemCount = list.getAdapter().getItemCount();
                // lastPosition > 0 also excludes -1, which findLastVisibleItemPosition returns
                // when no row is visible.
                if (id != 4 && lastPosition > 0 && lastPosition > itemCount - 5 && task.getStatus() == AsyncTask.Status.FINISHED) {
                    loadList(true, adapter.getCount(id == 3 ? PostObject.class : AudioObject.class));
                }
            }
        });
        refreshLayout.addView(list);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // The top margin taken from the toolbar keeps the list below the toolbar, which shares
        // this FrameLayout.
        params.setMargins(0, toolbar.getMarginTop(), 0, 0);
        layout.addView(refreshLayout, params);

        return layout;
    }

    @Override
    public boolean onBackClick() {
        return false;
    }

    @Override
    public void onConnectApp() {
        // These four registrations match the four removals in onDisconnectApp and the four ids
        // that onEvent handles.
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
        try {
            // audioStateUpdate passes args[0], converted with String.valueOf, to adapter.update.
            // downloadProgress expects an Integer progress in args[0] and the item id in args[1].
            // Any failure, such as a missing arg, a wrong type, or adapter still null while only
            // EmptyAdapter is shown, is swallowed.
            if (id == AppCenter.audioStateUpdate && args.length >= 1) {
                adapter.update(String.valueOf(args[0]));
            } else if (id == AppCenter.UPDATE_LIST) {
                try {
                    // UPDATE_LIST refreshes whatever adapter is attached, EmptyAdapter included,
                    // while SET_DOWNLOAD goes through the MainAdapter field.
                    list.getAdapter().notifyDataSetChanged();
                } catch (Throwable ignore) {}
            } else if (id == AppCenter.downloadProgress) {
                final int progress = (Integer) args[0];
                final String itemId = String.valueOf(args[1]);
                adapter.progress(progress, itemId);
            } else if (id == AppCenter.SET_DOWNLOAD) {
                adapter.notifyDataSetChanged();
            }
        } catch (Throwable ignored) {}
    }
}
