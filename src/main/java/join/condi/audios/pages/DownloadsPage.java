/*
 * Lists downloaded audios from VKStorage, with the audios DownloadService.getFiles returns placed
 * above the first page, and loads further pages as the list is scrolled near its end. onViewPage
 * builds the views and the scroll listener. onCreatePage then sets the title and starts the first
 * load, so the two must run in that order. One currentTask field holds the latest load: getList
 * cancels an unfinished one, and the scroll listener waits for it to finish. While connected,
 * AppCenter events update playback state and download progress, and an UPDATE_LIST event reloads
 * from offset 0.
 */
package join.condi.audios.pages;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;

import join.condi.audios.AppCenter;
import join.condi.audios.R;
import join.condi.audios.adapters.EmptyAdapter;
import join.condi.audios.adapters.MainAdapter;
import join.condi.audios.downloader.DownloadService;
import join.condi.audios.sdk.VKStorage;
import join.condi.audios.sdk.objects.AudioObject;
import join.condi.audios.views.AppBar;
import join.condi.audios.views.RecyclerListView;

public class DownloadsPage extends Page implements AppCenter.AppListener {

    private RecyclerListView list;
    private MainAdapter adapter;
    private SwipeRefreshLayout refresh;
    private AsyncTask currentTask;
    private AppBar toolbar;

    @Override
    public void onCreatePage(Bundle args) {
        // Clearing currentTask makes the first getList skip its cancel step, even if a task from
        // an earlier creation is still held.
        toolbar.setTitle("Загруженное");
        currentTask = null;
        getList(0);
    }

    @Override
    public View onViewPage(LayoutInflater inflater, ViewGroup container) {
        View v = inflater.inflate(R.layout.feed_layout, container, false);
        list = v.findViewById(R.id.list);
        toolbar = v.findViewById(R.id.toolbar);
        toolbar.inflateMenu(R.menu.settings);
        // Only action_settings is handled; any other item returns false, so the click is not
        // consumed.
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                boolean res = false;
                if (item.getItemId() == R.id.action_settings) {
                    open(SettingsPage.newInstance());
                    res = true;
                }
                return res;
            }
        });
        refresh = v.findViewById(R.id.refresh);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        params.setMargins(0, toolbar.getMarginTop(), 0, 0);
        refresh.setLayoutParams(params);

        // Pulling only hides the spinner again and starts no load; reloads here come from
        // UPDATE_LIST events.
        refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh.setRefreshing(false);
            }
        });

        refresh.setColorSchemeResources(R.color.colorPrimary);
        list.removeTouch();
        list.setAdapter(adapter = new MainAdapter());
        // With clipping off, rows are drawn into the list's padding area as they scroll.
        list.setClipToPadding(false);
        list.setItemAnimator(null);
        list.setLayoutAnimation(null);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity()) {
            @Override
            public boolean supportsPredictiveItemAnimations() {
                return false;
            }
        };
        list.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Loads the next page once the last visible row is within 5 of the end and the
                // previous load has finished. Example: 30 items, none of them queued, and last
                // visible 26 gives 26 > 25, so getList(30) runs; the queued downloads on top are
                // not stored rows, so they are not counted. This assumes onCreatePage has already
                // set currentTask.
                int lastItem = ((LinearLayoutManager) recyclerView.getLayoutManager()).findLastVisibleItemPosition();
                int itemCount = list.getAdapter().getItemCount();
                // lastItem is -1 when no row is visible and 0 when only the first row is visible,
                // and paging is skipped in both cases.
                if (lastItem > 0) {
                    if (lastItem > (itemCount - 5)) {
                        if (currentTask.getStatus() == AsyncTask.Status.FINISHED) {
                            getList(itemCount - DownloadService.getFiles().size());
                        }
                    }
                }
            }
        });
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        list.setLayoutManager(layoutManager);
        return v;
    }

    /**
     * Loads stored audios from offset on a background thread. Offset 0 replaces the adapter
     * contents, or shows EmptyAdapter when there is nothing to show. Any other offset appends to
     * the adapter, and an empty later page changes nothing.
     */
    private void getList(final int offset) {
        if (currentTask != null) {
            // A cancelled task never runs onPostExecute, so its posted spinner stop never happens;
            // the spinner is stopped here instead, before the new task's onPreExecute starts it
            // again.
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
                // The page size and how offset maps onto stored rows are decided by
                // VKStorage.getAudios.
                return VKStorage.getInstance().getAudios(offset);
            }

            @Override
            public void onPostExecute(ArrayList items) {
                super.onPostExecute(items);
                refresh.post(new Runnable() {
                    @Override
                    public void run() {
                        refresh.setRefreshing(false);
                    }
                });

                // Each file is inserted at index 0, so files appear before stored audios in
                // reverse getFiles order: [a, b] becomes [b, a, ...]. Only the first page gets
                // them.
                ArrayList<AudioObject> files = DownloadService.getFiles();
                if (offset == 0) {
                    for (AudioObject o : files) {
                        items.add(0, o);
                    }
                }

                // Stops the spinner at once as well as through the post above, which covers the
                // case where the view is not yet attached.
                refresh.setRefreshing(false);
                if (offset == 0) {
                    // An empty first page, with no queued files either, swaps in EmptyAdapter. A
                    // later non-empty first page puts the MainAdapter back on the list.
                    if (items.size() == 0) {
                        list.setAdapter(new EmptyAdapter("Список пуст"));
                    } else {
                        adapter.setItems(items);
                        if (list.getAdapter() != adapter)
                            list.setAdapter(adapter);
                    }
                } else if (adapter != null && items.size() != 0) {
                    // Later pages are appended only when they are non-empty, and only while an
                    // adapter exists.
                    adapter.addItems(items);
                }
            }
        }.execute();
    }

    @Override
    public void onConnectApp() {
        // Registers for four events, each removed again in onDisconnectApp; onEvent tells them
        // apart by id.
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
    public boolean onBackClick() {
        return false;
    }

    public static DownloadsPage newInstance() {
        return new DownloadsPage();
    }

    @Override
    public void onEvent(int id, Object... args) {
        // args[0] is turned into a string id for the adapter; an event with no args is ignored.
        if (id == AppCenter.audioStateUpdate) {
            if (args.length >= 1)
                adapter.update(String.valueOf(args[0]));
        } else if (id == AppCenter.UPDATE_LIST) {
            // Reloads the first page, which also reads DownloadService.getFiles again, so the
            // queued audios at the top are rebuilt.
            getList(0);
        } else if (id == AppCenter.downloadProgress) {
            // Expects args[0] to be an Integer and args[1] to be the item id. A first argument of
            // another type makes the cast throw.
            int progress = (Integer) args[0];
            String itemId = String.valueOf(args[1]);
            adapter.progress(progress, itemId);
        } else if (id == AppCenter.SET_DOWNLOAD) {
            // Rebinds every row of the MainAdapter, even while EmptyAdapter is the one on screen.
            adapter.notifyDataSetChanged();
        }
    }
}
