/*
 * Shows a pull-to-refresh list of chat dialogs fetched through ChatsAPI, or a login button when
 * ChatsAPI reports no login. onViewPage must run before onCreatePage, because onCreatePage reads
 * the list, refresh layout and button that onViewPage finds. Logging in goes through the
 * LoginChats activity: a returned access_token is given to ChatsAPI, setMeInfo runs on a
 * background task, and the page then swaps the button for the list and loads the first dialogs.
 * Tapping a row opens ChatPage with that dialog's id and title.
 */
package join.condi.audios.pages;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import java.util.ArrayList;

import join.condi.audios.ActivityHelper;
import join.condi.audios.LoginChats;
import join.condi.audios.R;
import join.condi.audios.adapters.DialogsAdapter;
import join.condi.audios.chats_sdk.ChatsAPI;
import join.condi.audios.chats_sdk.chat_model.ChatDialog;
import join.condi.audios.sdk.VKParams;
import join.condi.audios.views.AppBar;
import join.condi.audios.views.RecyclerListView;

import org.json.JSONArray;

public class ChatsPage extends Page {

    private LinearLayoutManager layoutManager;
    private RecyclerListView list;
    private DialogsAdapter adapter;
    private SwipeRefreshLayout refresh;
    /**
     * The current dialog load. getDialogs cancels it before starting another, so a replaced load
     * never reaches onPostExecute and never adds its rows.
     */
    private AsyncTask task;
    private AppBar bar;
    private Button login_chats;

    @Override
    public View onViewPage(LayoutInflater inflater, ViewGroup container) {
        adapter = new DialogsAdapter();
        View v = inflater.inflate(R.layout.chats_page, container, false);

        list = v.findViewById(R.id.list);
        list.setItemAnimator(null);
        list.setInstantClick(true);
        list.setLayoutAnimation(null);
        list.setAdapter(adapter);

        // Predictive animations are turned off to match the null item animator and layout
        // animation set on the list above.
        layoutManager = new LinearLayoutManager(getContext()) {
            @Override
            public boolean supportsPredictiveItemAnimations() {
                return false;
            }
        };
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        list.setLayoutManager(layoutManager);

        refresh = v.findViewById(R.id.refresh);
        refresh.setColorSchemeResources(R.color.colorPrimary);
        refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull reloads from offset 0 with update set to true, while the first load from
                // onCreatePage and setLogin passes false; addItems receives the flag unchanged.
                getDialogs(0, true);
            }
        });
        bar = v.findViewById(R.id.bar);

        login_chats = v.findViewById(R.id.login_chats);
        bar.setTitle("Общие чаты");
        bar.setBack();
        bar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The refresh layout fills the parent, minus a top margin equal to the value
        // AppBar.getMarginTop returns, and these params replace any it had from the layout file.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        params.setMargins(0, bar.getMarginTop(), 0, 0);
        refresh.setLayoutParams(params);

        return v;
    }

    @Override
    public void onConnectApp() {

    }

    @Override
    public void onDisconnectApp() {

    }

    @Override
    public boolean onBackClick() {
        return false;
    }

    @Override
    public void onCreatePage(Bundle args) {
        // Login state is read once here, when the page is created; only setLogin switches the
        // views later.
        if (ChatsAPI.instance().isLogin()) {
            login_chats.setVisibility(View.GONE);
            refresh.setVisibility(View.VISIBLE);
            getDialogs(0, false);
        } else {
            login_chats.setVisibility(View.VISIBLE);
            refresh.setVisibility(View.GONE);
        }

        login_chats.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Null data, or data without an access_token extra, is ignored, so the login
                // button stays visible and nothing is stored.
                ActivityHelper.startActivityForResult(new Intent(getContext(), LoginChats.class), new ActivityHelper.OnResultActivity() {
                    @Override
                    public void onActivityResult(Intent data) {
                        if (data != null) {
                            if (data.hasExtra("access_token")) {
                                ChatsAPI.instance().setLogin(data.getStringExtra("access_token"));
                                setLogin();
                            }
                        }
                    }
                });
            }
        });
        list.setOnItemClickListener(new RecyclerListView.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Any error while reading the row or opening the page is swallowed, for example a
                // position outside adapter.items, so a tap cannot crash the page.
                try {
                    ChatDialog chat = adapter.items.get(position);
                    open(ChatPage.newInstance(chat.id, chat.title));
                } catch (Throwable ignored) {

                }
            }
        });
    }

    /**
     * Loads one page of dialogs starting at offset and hands them to the adapter. The spinner is
     * started through post, so the call is queued on the view and runs even if the view is not yet
     * attached.
     */
    private void getDialogs(final int offset, final boolean update) {
        if (task != null) {
            task.cancel(true);
        }

        refresh.post(new Runnable() {
            @Override
            public void run() {
                refresh.setRefreshing(true);
            }
        });
        task = new AsyncTask<Void, Void, ArrayList<ChatDialog>>() {
            @Override
            protected ArrayList<ChatDialog> doInBackground(Void... voids) {
                ArrayList<ChatDialog> chats = new ArrayList<>();
                VKParams params = new VKParams("getDialogs");
                params.put("offset", offset);
                // Each element that fails to become a ChatDialog is logged and skipped. Three
                // objects with a broken middle one give a list of two.
                JSONArray array = ChatsAPI.instance().list(params);
                for (int i = 0; i < array.length(); i++) {
                    try {
                        chats.add(new ChatDialog(array.getJSONObject(i)));
                    } catch (Throwable e) {
                        Log.e("ErrorParse", String.valueOf(e));
                    }
                }
                return chats;
            }

            @Override
            public void onPostExecute(ArrayList<ChatDialog> items) {
                super.onPostExecute(items);
                // Runs on the main thread, after doInBackground, only if this task was not
                // cancelled.
                adapter.addItems(items, update);
                refresh.post(new Runnable() {
                    @Override
                    public void run() {
                        refresh.setRefreshing(false);
                    }
                });
            }
        }.execute();
    }

    /**
     * Runs after a token has been stored. setMeInfo runs off the main thread, and whatever Boolean
     * it returns, the button is hidden, the list is shown and dialogs load from offset 0.
     */
    private void setLogin() {
        // The button shows this text until onPostExecute hides it.
        login_chats.setText("Загрузка...");
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... voids) {
                return ChatsAPI.instance().setMeInfo();
            }

            @Override
            public void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                login_chats.setVisibility(View.GONE);
                refresh.setVisibility(View.VISIBLE);
                getDialogs(0, false);
            }
        }.execute();
    }

    public static ChatsPage newInstance() {
        return new ChatsPage();
    }
}
