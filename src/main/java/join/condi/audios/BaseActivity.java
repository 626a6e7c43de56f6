/*
 * Hosts every page fragment in one root container above a banner ad, and reacts to app-wide events
 * from the AppCenter observer bus: opening and closing pages, permission and folder requests, the
 * track menu, sharing, alerts, ads and activity launches. onCreate builds the layout, subscribes
 * to the events and calls init, which picks the first page from the stored new-app name and the
 * login state. Callbacks for permissions, folder choice and activity results wait in fields until
 * the matching system result method fires them once. Sharing fills a recipient grid and sends the
 * item in one batched execute call on a worker thread. Ads are loaded and shown only while the
 * static showAds flag is true.
 */
package join.condi.audios;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;

import join.condi.audios.adapters.PagesGridAdapter;
import join.condi.audios.pages.FeedPage;
import join.condi.audios.pages.LoginPage;
import join.condi.audios.pages.MainPage;
import join.condi.audios.pages.MyMusicPage;
import join.condi.audios.pages.NewAppPage;
import join.condi.audios.pages.Page;
import join.condi.audios.pages.PlayerPage;
import join.condi.audios.pages.SearchPage;
import join.condi.audios.pages.TextPage;
import join.condi.audios.sdk.VKAPI;
import join.condi.audios.sdk.VKParams;
import join.condi.audios.sdk.VKStorage;
import join.condi.audios.sdk.objects.AudioObject;
import join.condi.audios.sdk.objects.OwnerObject;

import org.json.JSONArray;
import org.json.JSONObject;

public class BaseActivity extends AppCompatActivity implements AppCenter.AppListener {

    /**
     * Request code for the login screen; onActivityResult reads access_token and user_id from its
     * result. RESULT_CALLBACK is the code for launches sent through the START_ACTIVITY event.
     */
    public static final int RESULT_LOGIN = 1;
    public static final int RESULT_CALLBACK = 777;

    private AdView adView;
    private InterstitialAd mInterstitialAd;

    /**
     * Name read from the "ss" preferences under "new_app". While it is non-empty, init shows
     * NewAppPage instead of the login or main page.
     */
    private String newApp = null;
    /**
     * The one receiver waiting for a RESULT_CALLBACK result. A second START_ACTIVITY event
     * overwrites it before the first result returns.
     */
    private ActivityHelper.OnResultActivity activityHelper = null;


    /**
     * Passed through to VKAPI.sendWall. It can be null when the SHARE_ITEM event carries only the
     * item id.
     */
    public interface OnShareCallBack {
        void onShare(String itemId, int owner_id);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The pending callbacks and the open dialog reference are cleared before any event can
        // reach this instance.
        activityHelper = null;
        alertDialog = null;
        onRequestPermission = null;
        onSelectFolder = null;

        try {
            // A vertical LinearLayout holds the page container R.id.root, whose weight of 1 takes
            // all space the banner below does not use.
            LinearLayout baseLayout = new LinearLayout(this);
            baseLayout.setOrientation(LinearLayout.VERTICAL);

            FrameLayout base = new FrameLayout(this);
            base.setId(R.id.root);
            baseLayout.addView(base, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1));

            adView = new AdView(this);
            adView.setAdSize(AdSize.BANNER);
            adView.setAdUnitId(getString(R.string.banner_ads));
            adView.setBackgroundColor(Color.parseColor("#BDBDBD"));
            // The banner starts GONE and becomes visible only in onAdLoaded, so no empty strip is
            // kept when no ad arrives.
            adView.setVisibility(View.GONE);
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    adView.setVisibility(View.VISIBLE);
                }
            });
            baseLayout.addView(adView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));


            setContentView(baseLayout);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Reads the system status_bar_height dimen. On older versions, or when the
                // resource id is 0, UI.statusBarHeight is left as it was.
                int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
                if (resourceId > 0) {
                    UI.statusBarHeight = getResources().getDimensionPixelSize(resourceId);
                }
            }

            // Subscribes to the events handled in onEvent. onDestroy removes each of these plus
            // reInit, which is added further down.
            AppCenter.getInstance().addObserver(this, AppCenter.pageOpen);
            AppCenter.getInstance().addObserver(this, AppCenter.pageFinish);
            AppCenter.getInstance().addObserver(this, AppCenter.requestPermission);
            AppCenter.getInstance().addObserver(this, AppCenter.selectFolder);
            AppCenter.getInstance().addObserver(this, AppCenter.openMenu);
            AppCenter.getInstance().addObserver(this, AppCenter.SHARE_ITEM);
            AppCenter.getInstance().addObserver(this, AppCenter.SHOW_ALERT);
            AppCenter.getInstance().addObserver(this, AppCenter.SHOW_ADS);
            AppCenter.getInstance().addObserver(this, AppCenter.START_ACTIVITY);

            // Read before init runs, because init uses this value to choose the first page.
            newApp = getSharedPreferences("ss", MODE_PRIVATE).getString("new_app", null);

            mInterstitialAd = new InterstitialAd(this);
            mInterstitialAd.setAdUnitId(getString(R.string.page_ads));
            // After an interstitial closes, a new one is requested so the next showAds call has
            // one loaded.
            mInterstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    requestNewInterstitial();
                }
            });

            // init sets up the first page. requestNewInterstitial does nothing unless showAds is
            // true.
            init();
            requestNewInterstitial();
            hideKeyboard();

            try {
                // Logs the signing certificate fingerprints of this package. Any failure here is
                // ignored and start-up goes on.
                String[] fingerprints = Helper.getCertificateFingerprint(this, getPackageName());
                if (fingerprints != null) {
                    for (String s : fingerprints) {
                        Log.e("Fingerprint", "" + s);
                    }
                }
            } catch (Throwable ignored) {

            }

            AppCenter.getInstance().addObserver(this, AppCenter.reInit);

            // Runs on every back stack change. When the count reaches zero, for example after the
            // last added page is popped, the activity finishes.
            getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
                @Override
                public void onBackStackChanged() {
                    try {
                        int count = getSupportFragmentManager().getBackStackEntryCount();
                        if (count == 0) {
                            finish();
                        }
                    } catch (Throwable ignored) {

                    }
                }
            });

        }
        catch (Throwable e) {
            // One fresh start is tried; a start that fails again only closes, so a lasting
            // error does not stack instances.
            if (!getIntent().getBooleanExtra("restarted", false)) {
                startActivity(new Intent(this, BaseActivity.class).putExtra("restarted", true));
            }
            finish();
            return;
        }

        try {
            // Opens the player page for the player action. An intent with no action makes
            // getAction() return null, and the resulting exception is ignored.
            if (getIntent().getAction().equals("join.condi.audios.player.open")) {
                onEvent(AppCenter.pageOpen, PlayerPage.newInstance());
            }
        }
        catch (Throwable ignored) {

        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        AppCenter.getInstance().removeObserver(this, AppCenter.pageOpen);
        AppCenter.getInstance().removeObserver(this, AppCenter.pageFinish);
        AppCenter.getInstance().removeObserver(this, AppCenter.requestPermission);
        AppCenter.getInstance().removeObserver(this, AppCenter.selectFolder);
        AppCenter.getInstance().removeObserver(this, AppCenter.openMenu);
        AppCenter.getInstance().removeObserver(this, AppCenter.reInit);
        AppCenter.getInstance().removeObserver(this, AppCenter.SHARE_ITEM);
        AppCenter.getInstance().removeObserver(this, AppCenter.SHOW_ALERT);
        AppCenter.getInstance().removeObserver(this, AppCenter.SHOW_ADS);
        AppCenter.getInstance().removeObserver(this, AppCenter.START_ACTIVITY);
    }

    /**
     * Order of choice: the new-app page first, then the main page when logged in, else the login
     * page. replace keeps a single root page, and commitAllowingStateLoss lets this run from
     * callbacks that fire after the state has been saved.
     */
    private void init() {
        if (!TextUtils.isEmpty(newApp)) {
            page().replace(R.id.root, NewAppPage.newInstance(newApp)).commitAllowingStateLoss();
        }
        else if (VKAPI.getInstance().isLogin()) {
            // Starts the background execute.start call. Its result can set newApp and call init
            // again.
            startApp();
            page().replace(R.id.root, MainPage.newInstance()).commitAllowingStateLoss();
        }
        else {
            page().replace(R.id.root, LoginPage.newInstance()).commitAllowingStateLoss();
        }
    }

    /**
     * Returns a new transaction on every call; the caller must commit it.
     */
    private FragmentTransaction page() {
        return getSupportFragmentManager().beginTransaction();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // The receiver is cleared after one delivery, so each START_ACTIVITY launch gets at most
        // one result.
        if (requestCode == RESULT_CALLBACK && activityHelper != null) {
            activityHelper.onActivityResult(intent);
            activityHelper = null;
        }
        else if (requestCode == 554) {
            // With no returned folder, the current folder is passed on, so the waiting callback
            // always gets some folder. DirActivity returns the folder (a path, or the tree Uri of
            // the system picker) as the extra CHOSEN_DIRECTORY, not as data.
            String f = AppSettings.getInstance().getFolder();

            if (intent != null && intent.hasExtra(DirActivity.CHOSEN_DIRECTORY)) {

                // The folder string goes through Uri.parse and back to a string, and is then saved
                // in AppSettings.
                Uri uri = Uri.parse(intent.getStringExtra(DirActivity.CHOSEN_DIRECTORY));
                f = String.valueOf(uri);
                AppSettings.getInstance().setFolder(f);

                // Tells the lists to reload from the new folder.
                AppCenter.getInstance().sendEvent(AppCenter.UPDATE_LIST);

                try {
                    // On KitKat and later, write access to the chosen tree is made persistable so
                    // it lasts across restarts; failures are ignored.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        grantUriPermission(getPackageName(), uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    }
                }
                catch (Throwable ignored) {

                }

            }

            if (onSelectFolder != null) {
                onSelectFolder.newFolder(f);
            }

        }
        else if (requestCode == RESULT_LOGIN && intent != null && intent.hasExtra("access_token")) {
            String token = intent.getStringExtra("access_token");
            // user_id falls back to 0 when the extra is missing. init then runs again and now
            // shows the main page.
            int userID = intent.getIntExtra("user_id", 0);

            VKAPI.getInstance().setLogin(token, userID);
            init();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Code 1 is the code used when the requestPermission event asks for storage access.
        switch (requestCode) {
            case 1: {
                if (onRequestPermission != null) {

                    // Only the first result is checked, which is WRITE_EXTERNAL_STORAGE in the
                    // request. An empty array, as for a cancelled request, counts as denied.
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        onRequestPermission.onRequest(true);
                    } else {
                        onRequestPermission.onRequest(false);
                    }

                    // Cleared so the callback fires only once per request.
                    onRequestPermission = null;
                }

            }
        }
    }

    @Override
    public void onBackPressed() {

        // With no back stack entries the default handling runs.
        if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
            super.onBackPressed();
        }
        else {

            Page page = (Page) getSupportFragmentManager().findFragmentById(R.id.root);
            // The top-level pages listed here use the default handling, which pops the back stack.
            // Any other page closes itself through page.finish().
            if (page instanceof NewAppPage || page instanceof LoginPage || page instanceof FeedPage || page instanceof SearchPage || page instanceof MyMusicPage || page instanceof MainPage) {
                super.onBackPressed();
            }
            else {
                page.finish();
            }
        }
    }

    public void selectGroups(final String itemId, final OnShareCallBack onShareCallBack) {

        // Group picker for posting to a group wall. names and ids are filled in the same order,
        // so the index `which` picks the matching group id.
        final ProgressDialog progressDialog = ProgressDialog.show(this, "", "Загрузка...", true);

        // The dialog is dismissed inside a try because the activity may be gone when the list
        // arrives.
        VKAPI.getInstance().getAdminGroups(new VKAPI.OnLoadList() {
            @Override
            public void onLoad(ArrayList items, int offset, int count) {

                try {
                    progressDialog.dismiss();
                }
                catch (Throwable ignored) {

                }

                // An empty group list shows a message and no picker.
                if (items.size() == 0) {
                    Helper.showUIMsg("Нет групп");
                }
                else {
                    final ArrayList<String> names = new ArrayList<>();
                    final ArrayList<Integer> ids = new ArrayList<>();

                    for (Object o : items) {
                        OwnerObject item = (OwnerObject) o;

                        names.add(item.name);
                        ids.add(item.id);
                    }

                    AlertDialog.Builder builder = new AlertDialog.Builder(BaseActivity.this);
                    builder
                            .setTitle("Выбор группы")
                            .setItems(names.toArray(new String[names.size()]), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    // Posts to the wall of the chosen group through the shared
                                    // sendWall method and the caller's callback.
                                    VKAPI.getInstance().sendWall(BaseActivity.this, itemId, ids.get(which), onShareCallBack);
                                }
                            })
                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {

                                }
                            })
                            .show();
                }

            }
        });

    }

    /**
     * Asks for the message text through Helper.getMsg, then on a worker thread splits the
     * recipients and sends every message in one execute request. Example: selects [15, 2000000001]
     * gives userIds [15] and peers [2000000001]. The script then returns {"users": one send with
     * user_ids "15", "peers": [one send with peer_id 2000000001]}. Ids of zero or below also go to
     * peers, since only 1 to 1999999999 count as user ids.
     */
    private void send(final String itemId, final ArrayList<Integer> selects) {

        Helper.getMsg(this, new Helper.OnMsgListener() {
            @Override
            public void onMsg(final String msg) {

                final ProgressDialog progressDialog = ProgressDialog.show(BaseActivity.this, "", "Загрузка...", true);

                new Thread(new Runnable() {
                    @Override
                    public void run() {

                        ArrayList<Integer> userIds = new ArrayList<>();
                        ArrayList<Integer> peers = new ArrayList<>();
                        for (Integer id : selects) {
                            // ids from 2000000000 up are chats, they go as peer ids
                            if (id > 0 && 2000000000 > id) {
                                userIds.add(id);
                            }
                            else {
                                peers.add(id);
                            }
                        }

                        // the message is quoted so its text can't break out of the script string
                        String code = "var itemId = \"" + itemId + "\";var msg = " + JSONObject.quote(String.valueOf(msg)) + ";return {\"users\":";
                        if (userIds.size() != 0) {
                            code += "API.messages.send({\"message\":msg,\"attachment\":itemId,\"user_ids\":\"" + TextUtils.join(",", userIds) + "\"})";
                        }
                        else {
                            // A literal 1 keeps the returned object valid when there are no user
                            // recipients. The same holds for the empty peers list below.
                            code += "1";
                        }

                        code += ",\"peers\":[";

                        if (peers.size() == 0) {
                            code += "1";
                        }
                        else {
                            for (int i = 0 ; i < peers.size(); i++) {

                                code += "API.messages.send({\"message\":msg,\"attachment\":itemId,\"peer_id\":\"" + String.valueOf(peers.get(i)) + "\"})";

                                // Puts a comma between sends and none after the last one. For
                                // three peers, commas follow i = 0 and i = 1 only.
                                if (i != Math.abs(peers.size() - 1)) code += ",";
                            }
                        }

                        code += "]};";

                        VKParams params = new VKParams("execute");
                        params.put("code", code);

                        // The API result is not read. The toast and the dismiss run once the call
                        // returns.
                        VKAPI.getInstance().api(params);

                        Helper.runOnUIThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    Toast.makeText(BaseActivity.this, "Отправлено", Toast.LENGTH_SHORT).show();
                                    progressDialog.dismiss();
                                }
                                catch (Throwable ignored) {

                                }
                            }
                        });
                    }
                }).start();

            }
        }, true);
    }

    /**
     * Opens a bottom sheet 300dp tall with a recipient grid, a search field and a send button. The
     * selects list is shared by the grid adapter, the item click handler and the send button. It
     * holds the picked owner ids for one batched send.
     */
    private void share(final String itemId, final OnShareCallBack onShareCallBack) {

        final ArrayList<Integer> selects = new ArrayList<>();

        final View view = LayoutInflater.from(this).inflate(R.layout.share_layout, null, false);

        final Dialog dialog = new Dialog(this, R.style.AppTheme_MenuTheme);
        dialog.setContentView(view);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, UI.dp(300));
        dialog.getWindow().setGravity(Gravity.BOTTOM);
        dialog.show();

        final GridView gridView = view.findViewById(R.id.gridView);
        new Thread(new Runnable() {
            @Override
            public void run() {

                VKParams params = new VKParams("execute");
                params.put("code", VKAPI.getDialogs());
                params.put("offset", 0);

                final ArrayList<OwnerObject> items = new ArrayList<>();

                // Two fixed entries with ids 3 and 4 go first, at positions 0 and 1. The item
                // click handler treats them as posting to one's own wall and choosing a group.
                OwnerObject s = new OwnerObject();
                s.id = 3;
                s.name = "На стену";
                items.add(0, s);

                OwnerObject s2 = new OwnerObject();
                s2.id = 4;
                s2.name = "В группу";
                items.add(1, s2);

                try {
                    // Dialog ids come from the VKStorage cache. The API is called, and the cache
                    // filled, only when the cached list is empty.
                    JSONArray array = VKStorage.getInstance().getList("dialogs");

                    if (array.length() == 0) {

                        array = VKAPI.getInstance().api(params).getJSONArray("items");

                        VKStorage.getInstance().setList("dialogs", array);
                    }

                    for (int i = 0; i < array.length(); i++) {

                        // Each cached entry is an owner id that getOwner turns into an
                        // OwnerObject. On any failure the grid keeps the two fixed entries plus
                        // whatever was added before the failure.
                        items.add(VKAPI.getInstance().getOwner(array.getInt(i)));
                    }

                }
                catch (Throwable ignored) {

                }

                Helper.runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        // The adapter is set on the UI thread because this runs on the worker
                        // thread.
                        gridView.setAdapter(new PagesGridAdapter(items, selects));
                    }
                });

            }
        }).start();

        ImageView icon = view.findViewById(R.id.icon);
        // Tints the search icon gray to match the hint and cursor colors below.
        icon.getDrawable().setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);


        EditText search = view.findViewById(R.id.search);
        search.setHintTextColor(Color.GRAY);
        UI.setCursorDrawableColor(search, Color.GRAY);
        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                // Each text change runs searchOwner and replaces the grid with the results. The
                // same selects list is passed, so picks made earlier stay selected across
                // searches.
                VKAPI.getInstance().searchOwner(String.valueOf(s), new VKAPI.OnLoadList() {
                    @Override
                    public void onLoad(ArrayList items, int offset, int count) {
                        gridView.setAdapter(new PagesGridAdapter(items, selects));
                    }
                });
            }
        });

        final TextView send = view.findViewById(R.id.send);
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Sends only when at least one recipient is picked, then closes the sheet.
                if (selects.size() != 0) {
                    send(itemId, selects);
                    dialog.dismiss();
                }

            }
        });


        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The adapter's item at a position is the owner id itself, read here as an int.
                int ownerId = (int) parent.getItemAtPosition(position);

                if (ownerId == 3) {
                    // Id 3 posts to the user's own wall via VKAPI.userId and closes the sheet.
                    VKAPI.getInstance().sendWall(BaseActivity.this, itemId, VKAPI.userId, onShareCallBack);
                    dialog.dismiss();
                }
                else {
                    if (ownerId == 4) {
                        selectGroups(itemId, onShareCallBack);
                        dialog.dismiss();
                    }

                    // Toggles the check mark of the tapped cell along with the id in selects.
                    final ImageView checkBox = view.findViewById(R.id.checkBox);
                    if (selects.indexOf(ownerId) == -1) {
                        selects.add(ownerId);
                        checkBox.setVisibility(View.VISIBLE);
                    }
                    else {
                        // Removes by index, not by value. selects.remove(ownerId) would pick the
                        // remove(int) overload and treat the id as a position.
                        selects.remove(selects.indexOf(ownerId));
                        checkBox.setVisibility(View.GONE);
                    }

                    // The send label shows the pick count. Two picks give the count 2 in black
                    // text, and no picks give the plain label in gray.
                    if (selects.size() == 0) {
                        send.setText("Отправить");
                        send.setTextColor(Color.parseColor("#BDBDBD"));
                    }
                    else {
                        send.setTextColor(Color.parseColor("#000000"));
                        send.setText("Отправить (" + selects.size() + ")");

                    }

                    ((PagesGridAdapter)parent.getAdapter()).clickItem(ownerId);
                }
            }
        });

    }

    /**
     * One dialog slot shared by openMenu and the SHOW_ALERT event. Opening either one first
     * dismisses the dialog already shown.
     */
    private AlertDialog alertDialog;
    private void openMenu(final AudioObject audioObject) {

        if (alertDialog != null) {
            alertDialog.dismiss();
            alertDialog = null;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The title is the track title with ".mp3" removed.
        builder.setTitle(audioObject.oneTitle.replace(".mp3", ""));
        String[] items = new String[4];
        // The first action depends on ownership: a track owned by the user is deleted, any other
        // is added to the user's own list.
        items[0] = audioObject.owner_id == VKAPI.userId ? "Удалить" : "Добавить себе";
        items[1] = "Поиск: " + audioObject.artist;
        items[2] = "Текст песни";
        items[3] = "Поделиться";
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                switch (which) {
                    case 0: {
                        if (audioObject.owner_id == VKAPI.userId) {
                            VKStorage.getInstance().delete(audioObject.id);
                        }
                        else {
                            VKStorage.getInstance().add(audioObject.owner_id, audioObject.id);
                        }
                        break;
                    }
                    case 1: {
                        onEvent(AppCenter.pageOpen, SearchPage.newInstance(audioObject.artist));
                        break;
                    }
                    case 2: {
                        onEvent(AppCenter.pageOpen, TextPage.newInstance(audioObject.lyrics_id));
                        break;
                    }
                    case 3: {
                        // The item id has the form audio<owner_id>_<id>, for example "audio5_7"
                        // for owner 5 and track 7. The callback given here does nothing.
                        share("audio" + audioObject.owner_id + "_" + audioObject.id, new OnShareCallBack() {
                            @Override
                            public void onShare(String itemId, int owner_id) {
                            }
                        });
                        break;
                    }
                }

                // Closes the menu after any choice through the shared field.
                alertDialog.dismiss();
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Cancelling the menu counts toward the ad counter through the SHOW_ADS event.
                AppCenter.getInstance().sendEvent(AppCenter.SHOW_ADS);
            }
        });
        builder.setCancelable(true);

        alertDialog = builder.create();
        alertDialog.show();
    }

    private void hideKeyboard() {
        try {
            InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            // Uses the window token of the root container. Exceptions are ignored, such as when
            // the container is not found.
            inputManager.hideSoftInputFromWindow(findViewById(R.id.root).getWindowToken(), 0);
        } catch (Exception ignored) {}
    }

    /**
     * Static, so the flag and the click counter are shared by all instances. Banner and
     * interstitial loads and shows happen only while showAds is true.
     */
    public static boolean showAds = false;
    public static int clickTotal = 0;
    /**
     * Pending callbacks for the permission and folder requests. Each is filled by its event and
     * fired from the matching system result method.
     */
    private AppCenter.OnRequestPermission onRequestPermission = null;
    private AppCenter.OnSelectFolder onSelectFolder = null;
    @Override
    public void onEvent(int type, Object... arg) {

        try {
            if (type == AppCenter.pageOpen) {
                Page page = (Page) arg[0];

                // Pages are added on top, not replaced, and go on the back stack under their class
                // name. A page that is already added is not added again.
                if (!page.isAdded()) page().add(R.id.root, page).addToBackStack(page.getClass().getName()).commitAllowingStateLoss();
                hideKeyboard();
            }
            else if (type == AppCenter.pageFinish) {
                Page page = (Page) arg[0];

                // The page is removed only if it is attached.
                if (page.isAdded()) page().remove(page).commitAllowingStateLoss();
                hideKeyboard();
            }
            else if (type == AppCenter.requestPermission) {

                // A new request replaces any pending one. The older callback is first told false
                // so it is not left waiting.
                if (onRequestPermission != null) {
                    onRequestPermission.onRequest(false);
                }

                onRequestPermission = (AppCenter.OnRequestPermission) arg[0];

                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 1);

            }
            else if (type == AppCenter.selectFolder) {

                if (onSelectFolder != null) {
                    // Likewise for folders: a waiting callback gets the current folder before a
                    // new picker opens.
                    onSelectFolder.newFolder(AppSettings.getInstance().getFolder());
                }

                onSelectFolder = (AppCenter.OnSelectFolder) arg[0];

                // Request code 554 is the one handled in onActivityResult for the folder result.
                startActivityForResult(new Intent(this, DirActivity.class), 554);
            }
            else if (type == AppCenter.START_ACTIVITY_FOR_RESULT) {
                // arg[0] is the intent and arg[1] the request code.
                startActivityForResult((Intent) arg[0], (int) arg[1]);
            }
            else if (type == AppCenter.openMenu) {
                openMenu((AudioObject) arg[0]);
            }
            else if (type == AppCenter.reInit) {
                init();
            }
            else if (type == AppCenter.SHARE_ITEM) {
                if (arg.length == 2) {
                    // With a second argument it becomes the share callback; with only one the
                    // callback is null.
                    share(String.valueOf(arg[0]), (OnShareCallBack) arg[1]);
                }
                else {
                    share(String.valueOf(arg[0]), null);
                }
            }
            else if (type == AppCenter.SHOW_ALERT) {

                if (alertDialog != null) {
                    alertDialog.dismiss();
                    alertDialog = null;
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Музыка недоступна");
                String text = "Музыка изъята по требованию правообладателей. Прослушивание песни доступно только в официальном клиенте, или на сайте.";
                builder.setMessage(text);

                // The button dismisses through the shared field. Cancelling with back or an
                // outside tap instead tries to show an interstitial.
                builder.setPositiveButton("Понятно", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        alertDialog.dismiss();
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showAds();
                    }
                });
                alertDialog = builder.create();
                alertDialog.show();
            }
            else if (type == AppCenter.SHOW_ADS) {
                // Counts ad-eligible events. From 0, the sixth event makes the count 6, which is
                // above 5, so it resets to 0 and an interstitial is tried. Every sixth event tries
                // one.
                clickTotal++;
                if (clickTotal > 5) {
                    clickTotal = 0;
                    showAds();
                }
            }
            else if (type == AppCenter.START_ACTIVITY) {
                try {
                    // arg[1] is the result receiver and arg[0] the intent. If the launch throws,
                    // the receiver stays set.
                    activityHelper = (ActivityHelper.OnResultActivity) arg[1];
                    startActivityForResult((Intent) arg[0], RESULT_CALLBACK);
                }
                catch (Throwable ignored) {

                }
            }
        }
        catch (Throwable ignored) {

        }

    }

    /**
     * Runs only while logged in. One execute.start call on a worker thread reads ads_app and
     * new_app from the response.
     */
    private void startApp() {

        if (VKAPI.getInstance().isLogin()) {
            new Thread(new Runnable() {
                @Override
                public void run() {

                    String adsApp = "", newApp = "";
                    try {

                        JSONObject response = VKAPI.getInstance().api(new VKParams("execute.start"));

                        // The banner and the interstitial are loaded on the UI thread, and only
                        // while showAds is true.
                        if (showAds) {
                            Helper.runOnUIThread(new Runnable() {
                                @Override
                                public void run() {
                                    adView.loadAd(new AdRequest.Builder().build());

                                    requestNewInterstitial();
                                }
                            });
                        }

                        // A missing key throws and the catch keeps the empty defaults. If ads_app
                        // is missing, new_app is not read either.
                        adsApp = response.getString("ads_app");
                        newApp = response.getString("new_app");
                    }
                    catch (Throwable ignored) {

                    }

                    // The store page for ads_app opens once per package name, with the "ads"
                    // preferences recording the ones shown. When it was shown before, the return
                    // also skips the new_app step below.
                    if (!TextUtils.isEmpty(adsApp)) {
                        final String app = String.valueOf(adsApp);

                        SharedPreferences sharedPreferences = getSharedPreferences("ads", MODE_PRIVATE);
                        boolean isShowed = sharedPreferences.getBoolean(app, false);
                        if (isShowed) {
                            return;
                        }

                        sharedPreferences.edit().putBoolean(app, true).apply();

                        Helper.runOnUIThread(new Runnable() {
                            @Override
                            public void run() {

                                try {
                                    // Tries the market: scheme first and falls back to the web
                                    // store link when no activity handles it.
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + app)));
                                }
                                catch (ActivityNotFoundException anfe) {
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + app)));
                                }

                                try {
                                    Toast.makeText(BaseActivity.this, "Наше новое приложение :) Попробуйте,\nВам понравится :-)", Toast.LENGTH_LONG).show();
                                }
                                catch (Throwable ignored) {

                                }
                            }
                        });
                    }

                    if (!TextUtils.isEmpty(newApp)) {
                        // Stored in the field and applied by init on the UI thread, which shows
                        // NewAppPage. It is also saved in the "ss" preferences so the next start
                        // opens that page too.
                        BaseActivity.this.newApp = newApp;

                        Helper.runOnUIThread(new Runnable() {
                            @Override
                            public void run() {
                                init();
                            }
                        });

                        getSharedPreferences("ss", MODE_PRIVATE).edit().putString("new_app", newApp).apply();
                    }

                }
            }).start();
        }

    }

    private void showAds() {
        if (showAds) {
            try {
                // Shows the interstitial only when one has finished loading; otherwise the call
                // does nothing.
                if (mInterstitialAd.isLoaded()) mInterstitialAd.show();
            }
            catch (Throwable ignored) {

            }
        }
    }

    private void requestNewInterstitial() {

        if (showAds) {
            try {
                AdRequest adRequest = new AdRequest.Builder().build();
                // Loads the next interstitial in the background, to be shown later by showAds.
                mInterstitialAd.loadAd(adRequest);
            }
            catch (Throwable ignored) {

            }
        }
    }
}
