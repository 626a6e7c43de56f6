/*
 * Shows the newest audios from VKAPI.getMainNew as one list with pull-to-refresh, and a toolbar
 * menu that opens the subscriptions or chats page. onViewPage builds the views, and onCreatePage
 * then sets the title and starts the first load with update false. A pull loads again with update
 * true. currentTask holds the latest load, so a new load cancels an unfinished one. While
 * connected, AppCenter events refresh row state and download progress. Unlike DownloadsPage,
 * UPDATE_LIST here only rebinds the current adapter and does not load again.
 */
package join.condi.audios.pages;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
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
import join.condi.audios.sdk.VKAPI;
import join.condi.audios.views.AppBar;
import join.condi.audios.views.RecyclerListView;

public class FeedPage extends Page implements AppCenter.AppListener {

    private RecyclerListView list;
    private MainAdapter adapter;
    private SwipeRefreshLayout refresh;
    private AsyncTask currentTask;
    private AppBar toolbar;

    @Override
    public void onCreatePage(Bundle args) {
        toolbar.setTitle("Новое");
        // Clearing currentTask makes the first getList skip its cancel step.
        currentTask = null;
        getList(false);
    }

    @Override
    public View onViewPage(LayoutInflater inflater, ViewGroup container) {
        View v = inflater.inflate(R.layout.feed_layout, container, false);
        list = v.findViewById(R.id.list);
        toolbar = v.findViewById(R.id.toolbar);
        toolbar.inflateMenu(R.menu.main);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                boolean res = false;
                // Two items are handled, each opening a new page; any other item returns false, so
                // the click is not consumed.
                if (item.getItemId() == R.id.action_subscriptions) {
                    open(SubscriptionsPage.newInstance());
                    res = true;
                } else if (item.getItemId() == R.id.action_chats) {
                    open(ChatsPage.newInstance());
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

        refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull passes update true, while the first load from onCreatePage passes false;
                // getMainNew receives the flag unchanged.
                getList(true);
            }
        });
        refresh.setColorSchemeResources(R.color.colorPrimary);
        list.removeTouch();
        list.setAdapter(adapter = new MainAdapter());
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
        return v;
    }

    /**
     * Loads the whole feed in one request, with no offset and no paging, so each result replaces
     * the adapter contents.
     */
    private void getList(final boolean update) {
        if (currentTask != null) {
            // A cancelled task never runs onPostExecute, so its posted spinner stop never happens;
            // the spinner is stopped here before the new task starts it again.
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
                return VKAPI.getInstance().getMainNew(update);
            }

            @Override
            public void onPostExecute(ArrayList items) {
                super.onPostExecute(items);
                // Posted like the start in onPreExecute, so a load that ends before the view is
                // attached does not leave the spinner on (which also blocks the pull).
                refresh.post(new Runnable() {
                    @Override
                    public void run() {
                        refresh.setRefreshing(false);
                    }
                });
                // An empty result swaps in EmptyAdapter; the next result puts the MainAdapter back.
                if (items.size() == 0) {
                    list.setAdapter(new EmptyAdapter("Список пуст"));
                } else {
                    adapter.setItems(items);
                    if (list.getAdapter() != adapter)
                        list.setAdapter(adapter);
                }
            }
        }.execute();
    }

    @Override
    public void onConnectApp() {
        // Registers for four events, each removed again in onDisconnectApp.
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

    public static FeedPage newInstance() {
        return new FeedPage();
    }

    @Override
    public void onEvent(int id, Object... args) {
        if (id == AppCenter.audioStateUpdate) {
            if (args.length >= 1)
                adapter.update(String.valueOf(args[0]));
        } else if (id == AppCenter.UPDATE_LIST) {
            // Rebinds whichever adapter is on the list, MainAdapter or EmptyAdapter, and swallows
            // any error this throws.
            try {
                list.getAdapter().notifyDataSetChanged();
            } catch (Throwable ignored) {

            }
        } else if (id == AppCenter.downloadProgress) {
            // Expects args[0] to be an Integer and args[1] to be the item id.
            int progress = (Integer) args[0];
            String itemId = String.valueOf(args[1]);
            adapter.progress(progress, itemId);
        } else if (id == AppCenter.SET_DOWNLOAD) {
            adapter.notifyDataSetChanged();
        }
    }
}
