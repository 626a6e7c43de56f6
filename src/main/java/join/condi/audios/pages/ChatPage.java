/*
 * Shows one chat's messages in a bottom-anchored list and lets the user send text or photo
 * messages. newInstance stores the chat id and title as arguments; onViewPage builds the views,
 * and onCreatePage, which needs them, reads the arguments, attaches a MessagesAdapter and starts a
 * full load with getMessages(0, 0). Each finished fetch calls goUpdate, which after a random delay
 * polls for messages newer than the last loaded id, forming a chain that the shared task field and
 * the stopAutoUpdate flag can end. Sends and photo uploads run outside that chain and append the
 * returned message.
 */
package join.condi.audios.pages;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.SwitchCompat;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

import join.condi.audios.ActivityHelper;
import join.condi.audios.AppCenter;
import join.condi.audios.Application;
import join.condi.audios.Helper;
import join.condi.audios.R;
import join.condi.audios.RealPathUtil;
import join.condi.audios.UI;
import join.condi.audios.adapters.MessagesAdapter;
import join.condi.audios.chats_sdk.ChatUploadPhoto;
import join.condi.audios.chats_sdk.ChatsAPI;
import join.condi.audios.chats_sdk.chat_model.ChatMessage;
import join.condi.audios.sdk.VKParams;
import join.condi.audios.views.AppBar;
import join.condi.audios.views.InputView;
import join.condi.audios.views.RecyclerListView;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChatPage extends Page {
    /**
     * Chat id from the arguments; it keys the adapter and every request this page makes.
     */
    private int id;
    private RecyclerListView list;
    private LinearLayoutManager layoutManager;
    private AppBar bar;
    private InputView input;

    @Override
    public View onViewPage(LayoutInflater inflater, ViewGroup container) {
        // Inflated without a parent, so the page's own layout params are set below by hand.
        View view = inflater.inflate(R.layout.chat_page, null, false);
        bar = view.findViewById(R.id.toolbar);
        bar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        bar.setBack();
        // Placeholder title until onCreatePage sets the one passed in the arguments.
        bar.setTitle("Загрузка...");

        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        list = view.findViewById(R.id.list);

        list.setVerticalScrollBarEnabled(true);

        list.setItemAnimator(null);
        list.setInstantClick(true);
        list.setLayoutAnimation(null);
        list.setFocusable(false);
        list.setFocusableInTouchMode(false);
        layoutManager = new LinearLayoutManager(view.getContext()) {
            @Override
            public boolean supportsPredictiveItemAnimations() {
                return false;
            }
        };
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        // Stacking from the end keeps a short chat pinned to the bottom, next to the input, with
        // the newest message last.
        layoutManager.setStackFromEnd(true);
        list.setLayoutManager(layoutManager);

        FrameLayout.LayoutParams _params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // The top margin keeps the list below the toolbar; the layout listener in onCreatePage
        // later replaces these params to add a bottom margin as well.
        _params.setMargins(0, bar.getMarginTop(), 0, 0);
        list.setLayoutParams(_params);

        list.setBackgroundColor(Color.parseColor("#EBF0F4"));

        input = view.findViewById(R.id.input);
        return view;
    }

    private MessagesAdapter adapter;

    @Override
    public void onCreatePage(Bundle arguments) {
        // Bundle.getInt gives 0 when "id" is absent; bar, list and input must already exist, so
        // onViewPage has to have run first.
        id = arguments.getInt("id");
        bar.setTitle(arguments.getString("title"));
        adapter = new MessagesAdapter(id);
        list.setAdapter(adapter);

        input.isDialog = true;
        input.init();
        // Without the settings flag, text goes out at once as non-anonymous, size 0 and never
        // deleted; with it, the options dialog collects those values first.
        input.setOnTextSend(new InputView.OnTextSend() {
            @Override
            public void onSend(String text, boolean showSetting) {
                if(showSetting)
                    showSetting(text, false);
                else
                    send(text, false, 0, 0);
            }

            @Override
            public void onSelectPhoto(String text, boolean showSetting) {
                if(showSetting)
                    showSetting(text, true);
                else
                    selectPhoto(text, false, 0, 0);
            }
        });
        input.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Keep the list above the input field
                FrameLayout.LayoutParams _params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                // The bottom margin is the input's current height less 3 dp, so the list overlaps
                // the input by that much and follows it whenever the input's height changes.
                _params.setMargins(0, bar.getMarginTop(), 0, input.getHeight() - UI.dp(3));
                list.setLayoutParams(_params);
            }
        });
        // lastId 0 asks for a full load that replaces the adapter's items.
        getMessages(0, 0);
    }

    /**
     * The fetch still running, if any; starting another fetch cancels it. Sends run apart from
     * it, so a send and a fetch never cut each other short.
     */
    private AsyncTask task;

    /**
     * Shows a spinner the user can't dismiss, calls ChatsAPI.sendMessage on a background thread,
     * and on success appends the returned message and scrolls to it; a null result counts as
     * failure and only shows a toast.
     */
    private void send(final String text, final boolean anon, final int text_size, final int time_delete) {
        final ProgressDialog progressDialog = new ProgressDialog(getContext());
        progressDialog.setCancelable(false);
        progressDialog.setMessage("Отправка");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.show();

        new AsyncTask<Void, Void, ChatMessage>() {
            @Override
            protected ChatMessage doInBackground(Void... voids) {
                return ChatsAPI.instance().sendMessage(text, id, anon, text_size, time_delete);
            }

            @Override
            public void onPostExecute(ChatMessage message) {
                super.onPostExecute(message);
                progressDialog.dismiss();
                if (message == null)
                    Toast.makeText(getContext(), "Ошибка отправки", Toast.LENGTH_SHORT).show();
                else {
                    ArrayList<ChatMessage> items = new ArrayList<>();
                    items.add(message);
                    adapter.addItems(items);
                    layoutManager.scrollToPosition(adapter.getItemCount() - 1);
                }
            }
        }.execute();
    }

    @Override
    public void onConnectApp() {

    }

    /**
     * Set only by onDisconnectApp and never cleared in this class, so once set, neither polls nor
     * scheduled full reloads start again from this page.
     */
    private boolean stopAutoUpdate = false;

    @Override
    public void onDisconnectApp() {
        stopAutoUpdate = true;
    }

    /**
     * Asks for anonymity, a text size from 0 to 20 and a delete delay from 0 to 60, where 0 means
     * the message is kept; the positive button passes those values to selectPhoto or send, while
     * Cancel drops the text.
     */
    private void showSetting(final String text, final boolean showPhoto) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.msg_setting, null, false);
        final SwitchCompat isAnon = dialogView.findViewById(R.id.is_anon);
        final NumberPicker text_size = dialogView.findViewById(R.id.text_size);
        text_size.setMinValue(0);
        text_size.setMaxValue(20);

       final NumberPicker time_delete = dialogView.findViewById(R.id.time_delete);
        time_delete.setMinValue(0);
        time_delete.setMaxValue(60);
        time_delete.setValue(0);

        final TextView delete_status = dialogView.findViewById(R.id.delete_status);
        delete_status.setText(Html.fromHtml("<b>Не удалять</b>"));
        time_delete.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker numberPicker, int oldVal, int newVal) {
                if(newVal == 0){
                    delete_status.setText(Html.fromHtml("<b>Не удалять</b>"));
                }else{
                    // Helper.declOfNum is given three word forms and picks the one that agrees
                    // with newVal.
                    delete_status.setText(Helper.declOfNum(newVal, new String[]{"секунду","секунды","секунд"}));
                }
            }
        });
        builder.setView(dialogView);

        builder.setMessage(Html.fromHtml("<b>Текст сообщения:</b> " + text));
        builder.setTitle("Дополнительно");
        builder.setPositiveButton(showPhoto ? "Выбрать фото" : "Отправить", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if (showPhoto)
                    selectPhoto(text, isAnon.isChecked(), text_size.getValue(), time_delete.getValue());
                else
                    send(text, isAnon.isChecked(), text_size.getValue(), time_delete.getValue());
            }
        }).setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        }).show();
    }

    /**
     * lastId 0 means a full load that replaces the list; any other value fetches messages newer
     * than that id and appends them. Either way the result leads to goUpdate, which keeps polling.
     */
    private void getMessages(final int offset, final int lastId) {
        // A cancelled AsyncTask skips onPostExecute, so a superseded fetch neither touches the
        // adapter nor continues its own poll chain.
        if (task != null)
            task.cancel(true);

        task = new AsyncTask<Void, Void, ArrayList<ChatMessage>>() {
            @Override
            public void onPostExecute(ArrayList<ChatMessage> items) {
                super.onPostExecute(items);

                // A failed load gives null, which leaves the messages shown as they are.
                if(lastId == 0) {
                    if(items != null)
                        adapter.setItems(items);
                    // goUpdate runs even after a failed full load, so a poll, or a full reload
                    // when the list is empty, is still tried.
                    goUpdate();
                }else{
                    // An empty or failed poll waits an extra random delay before goUpdate adds its
                    // own, e.g. 3000 + 4000 ms gives about 7 s between polls.
                    if(items == null || items.size() == 0){
                        Helper.runOnUIThread(new Runnable() {
                            @Override
                            public void run() {
                                goUpdate();
                            }
                        }, Helper.rand(2700, 5700));
                    }else{
                        // New messages go after the current ones and the view scrolls to the
                        // newest.
                        adapter.addItems(items);
                        layoutManager.scrollToPosition(adapter.getItemCount() - 1);
                        goUpdate();
                    }
                }
            }

            @Override
            protected ArrayList<ChatMessage> doInBackground(Void... voids) {
                ArrayList<ChatMessage> items = new ArrayList<>();
                try {
                    VKParams params = new VKParams("getMessages");
                    params.put("id", id);
                    params.put("offset", offset);
                    params.put("last_id", lastId);
                    // The request names the getMessages method with chat id, offset and last_id;
                    // any failure, including a response without an "items" array, lands in the
                    // outer catch.
                    JSONObject response = ChatsAPI.instance().send(params);

                    if(response.has("next_update")) {
                        // The server sends seconds, converted to milliseconds, e.g. 5 becomes
                        // 5000; a full reload is then scheduled while the page is shown, and the
                        // poll chain goes on after it (see goUpdate).
                        final int next_update = response.getInt("next_update") * 1000;
                        Helper.runOnUIThread(new Runnable() {
                            @Override
                            public void run() {
                                if(isVisible() && !stopAutoUpdate)
                                    getMessages(0, 0);
                            }
                        }, next_update);
                    }
                    JSONArray array = response.getJSONArray("items");
                    Log.e("ErrorParse","count:"+array.length());
                    // A malformed item is logged and skipped while the rest are kept, so 10 items
                    // with one bad entry yield 9 messages.
                    for (int i = 0; i < array.length(); i++) {
                        try {
                            items.add(new ChatMessage(array.getJSONObject(i)));
                        } catch (Throwable e) {
                            Log.e("ErrorParse", String.valueOf(e));
                        }
                    }
                } catch (Throwable e) {
                    Log.e("ErrorParse", String.valueOf(e));
                    // Null lets a full load keep the messages already shown, whereas an empty list
                    // would clear them.
                    return null;
                }
                return items;
            }
        }.execute();
    }

    // Polls for messages newer than the last loaded one after a random delay
    private void goUpdate() {
        // Ends the chain at once when the page is hidden or updates were stopped; otherwise one
        // poll is scheduled.
        if(!isVisible() || stopAutoUpdate)
            return;

        // Remembers which fetch was current when this poll was scheduled.
        final AsyncTask last = task;
        Helper.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                // The flag and the page being shown are checked again because either may have
                // changed during the delay (a closed page asks for nothing more). A fetch started
                // meanwhile (a scheduled reload) goes on with polls of its own, so this one stops.
                if(!stopAutoUpdate && task == last && isVisible())
                    try {
                        // An empty list gives index -1, which fails, and the catch falls back to a
                        // full reload.
                        getMessages(0, adapter.items.get(adapter.getItemCount() - 1).id);
                    }catch (Throwable e){
                        getMessages(0, 0);
                    }
            }
        }, Helper.rand(2700, 5700));
    }

    @Override
    public boolean onBackClick() {
        return false;
    }

    /**
     * The "id" and "title" arguments set here are the ones onCreatePage reads.
     */
    public static ChatPage newInstance(int id, String title) {
        Bundle args = new Bundle();
        args.putInt("id", id);
        args.putString("title", title);
        ChatPage fragment = new ChatPage();
        fragment.setArguments(args);
        return fragment;
    }


    /**
     * Without write-storage permission it asks through an AppCenter event and calls itself again
     * with the same values once granted; with it, the user picks Camera or Gallery, and both paths
     * end in uploadPhoto.
     */
    private void selectPhoto(final String text, final boolean anon, final int text_size, final int time_delete){
        if(ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            AppCenter.getInstance().sendEvent(AppCenter.requestPermission, new AppCenter.OnRequestPermission() {
                @Override
                public void onRequest(boolean isOk) {
                    if (isOk)
                        selectPhoto(text, anon, text_size, time_delete);
                    else
                        Toast.makeText(getContext(), "Разрешите доступ к фото", Toast.LENGTH_SHORT).show();
                }
            });
        }else {
            AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
            alert.setTitle("Прикрепить фото");
            alert.setItems(new String[]{"Камера", "Галерея"}, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    switch (i) {
                        case 0:
                            cameraPhoto(text, anon, text_size, time_delete);
                            break;
                        case 1:
                            Intent intent = new Intent();
                            intent.setType("image/*");
                            intent.setAction(Intent.ACTION_GET_CONTENT);
                            // The gallery result's content URI is turned into a file path by
                            // RealPathUtil before upload.
                            ActivityHelper.startActivityForResult(intent, new ActivityHelper.OnResultActivity() {
                                @Override
                                public void onActivityResult(Intent _intent) {
                                    // A cancelled picker gives no intent or no data, which only
                                    // shows a toast.
                                    if (_intent != null && _intent.getData() != null) {
                                        String path = RealPathUtil.getRealPath(_intent.getData());
                                        uploadPhoto(path, text, anon, text_size, time_delete);
                                    } else
                                        Toast.makeText(getContext(), "Фото не выбрано", Toast.LENGTH_SHORT).show();
                                }
                            });
                            break;
                    }
                }
            }).show();
        }
    }

    /**
     * Asks a camera app to write the picture straight to a newly generated file; if no app handles
     * the capture intent, nothing happens and no message is shown.
     */
    private void cameraPhoto(final String text, final boolean anon, final int text_size, final int time_delete) {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        final File picturePath = RealPathUtil.generatePicturePath();
        if (takePictureIntent.resolveActivity(Application.context.getPackageManager()) != null) {
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(picturePath));
            // The generated file path is uploaded rather than anything in the returned intent,
            // since a capture written to EXTRA_OUTPUT may return no data in the intent.
            ActivityHelper.startActivityForResult(takePictureIntent, new ActivityHelper.OnResultActivity() {
                @Override
                public void onActivityResult(Intent intent) {
                    if (picturePath != null)
                        uploadPhoto(picturePath.getAbsolutePath(), text, anon, text_size, time_delete);
                }
            });
        }
    }

    /**
     * Shows a 0 to 100 progress bar driven by the percent from onProgress; onFinish appends the
     * returned message and scrolls to it, as send does, or shows a toast when the message is null.
     */
    private void uploadPhoto(String path, String caption, boolean anon, int textSize, int timeDelete){
        final ProgressDialog progressDialog = new ProgressDialog(getContext());
        progressDialog.setCancelable(false);
        progressDialog.setMessage("Загрузка...");
        progressDialog.setMax(100);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.show();

        // String.valueOf turns a null caption into the text "null".
        ChatUploadPhoto.send(path, String.valueOf(caption), id, anon, textSize, timeDelete, new ChatUploadPhoto.OnSendPhoto() {
            @Override
            public void onStart() {

            }
            @Override
            public void onFinish(ChatMessage message) {
                progressDialog.dismiss();
                if(message == null)
                    Toast.makeText(getContext(), "Ошибка загрузки", Toast.LENGTH_SHORT).show();
                else{
                    ArrayList<ChatMessage> items = new ArrayList<>();
                    items.add(message);
                    adapter.addItems(items);
                    layoutManager.scrollToPosition(adapter.getItemCount() - 1);
                }
            }
            @Override
            public void onProgress(int percent) {
                progressDialog.setProgress(percent);
            }
        });
    }
}
