/*
 * Builds a vertical app header from an optional status-bar filler, a 56dp toolbar and a 3px shadow
 * strip, and adds a player shortcut item to the toolbar menu. The shortcut's icon and visibility
 * follow VKPlayer.statusAudio. updatePlay refreshes them whenever AppCenter delivers
 * audioStateUpdate, which this view receives only while it is attached to a window. Tapping the
 * shortcut opens the player page, and every other menu tap goes to the listener set from outside.
 * marginTop adds up the heights stacked above content so callers can offset their layout with
 * getMarginTop.
 */
package join.condi.audios.views;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutCompat;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import join.condi.audios.AppCenter;
import join.condi.audios.R;
import join.condi.audios.UI;
import join.condi.audios.pages.PlayerPage;
import join.condi.audios.player.VKPlayer;

public class AppBar extends LinearLayout  implements AppCenter.AppListener {

    /**
     * Height in pixels of the status filler plus the toolbar, without the shadow. For example, a
     * statusBarHeight of 72 and a UI.dp(56) of 168 give 240.
     */
    private int marginTop = 0;
    public View shadow;

    private MenuItem playerItem;
    /**
     * Once removePlayer sets this flag, updatePlay keeps the shortcut hidden for as long as this
     * view exists, because only init clears it.
     */
    private boolean removePlayer;
    private Toolbar.OnMenuItemClickListener menuListener;
    private String title;

    public AppBar(Context context) {
        super(context);
        init();
    }

    public AppBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AppBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    Toolbar toolbar;

    private void init() {
        removeAllViews();

        playerItem = null;
        removePlayer = false;
        menuListener = null;
        title = "";

        setOrientation(VERTICAL);


        // The filler is added only when a status bar height is known, and it is tinted like the
        // toolbar so the header looks continuous.
        if (UI.statusBarHeight > 0) {
            marginTop += UI.statusBarHeight;
            View statusLine = new View(getContext());
            statusLine.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.colorPrimary));
            addView(statusLine, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UI.statusBarHeight));
        }

        toolbar = new Toolbar(getContext());
        toolbar.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.colorPrimary));
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // The player shortcut is handled here and reported as consumed, so the outside
                // listener never receives it.
                if (item.getItemId() == R.id.action_player) {
                    AppCenter.getInstance().sendEvent(AppCenter.pageOpen, PlayerPage.newInstance());
                    return true;
                }
                // When no outside listener is set, every other item returns false, meaning not
                // handled.
                return menuListener != null && menuListener.onMenuItemClick(item);
            }
        });
        addView(toolbar, new LinearLayoutCompat.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UI.dp(56)));

        marginTop += UI.dp(56);

        shadow = new View(getContext());
        shadow.setBackgroundResource(R.mipmap.header_shadow);
        addView(shadow, UI.createFrame(ViewGroup.LayoutParams.MATCH_PARENT, 3, Gravity.TOP | Gravity.LEFT, 0, 0, 0, 0));

        setBackgroundColor(Color.TRANSPARENT);

        // Runs once with removePlayer false, so the hidden shortcut item already exists in the
        // menu before a later inflateMenu adds items beside it.
        updatePlay();
    }

    public void setNavigationOnClickListener(View.OnClickListener onClickListener) {
        toolbar.setNavigationOnClickListener(onClickListener);
    }

    public void setOnMenuItemClickListener(Toolbar.OnMenuItemClickListener listener) {
        menuListener = listener;
    }

    /**
     * Hides an existing shortcut at once and, through the flag, stops updatePlay from showing it
     * again.
     */
    public void removePlayer() {
        if (playerItem != null) playerItem.setVisible(false);
        removePlayer = true;
    }

    public Menu getMenu() {
        return toolbar.getMenu();
    }

    /**
     * Any Throwable thrown during inflation is swallowed and reported as false instead of
     * propagating to the caller.
     */
    public boolean inflateMenu(int resMenu) {
        try {
            toolbar.inflateMenu(resMenu);
            return true;
        } catch (Throwable e) {}
        return false;
    }

    private void updatePlay() {
        if (toolbar.getMenu() == null) return;

        if (removePlayer) {
            if (playerItem != null) playerItem.setVisible(false);
            return;
        }

        // The item is created lazily once and reused after that, so repeated state updates change
        // only its icon and visibility.
        if (playerItem == null) {
            playerItem = toolbar.getMenu().add(0, R.id.action_player, 0, "");
            playerItem.setIcon(R.drawable.ic_bar_play);
            playerItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            playerItem.setVisible(false);
        }


        // statusAudio: 0 and 1 show the pause icon, 2 shows the play icon, anything else hides the item
        if (VKPlayer.statusAudio == 1 || VKPlayer.statusAudio == 0) {
            playerItem.setVisible(true);
            playerItem.setIcon(R.drawable.ic_bar_pause);
        }
        else if (VKPlayer.statusAudio == 2) {
            playerItem.setVisible(true);
            playerItem.setIcon(R.drawable.ic_bar_play);
        }
        else {
            playerItem.setVisible(false);
        }
    }

    public void setBack() {
        toolbar.setNavigationIcon(R.mipmap.ic_action_back);
    }

    public void setTitle(String title) {
        this.title = title;
        // The title is inserted into HTML markup as it is, so any tags or entities inside it are
        // parsed rather than shown literally; the raw string is kept in the title field.
        toolbar.setTitle(Html.fromHtml("<font color=\"#ffffff\">"+title+"</font>"));
    }

    public int getMarginTop() {
        Log.e("MarginTop", String.valueOf(marginTop));
        return marginTop;
    }


    public void setSubTitle(String title) {
        // A null or empty subtitle is cleared; any other subtitle is drawn in white at alpha 0x80,
        // which is about half transparent.
        if (TextUtils.isEmpty(title)) this.toolbar.setSubtitle("");
        else this.toolbar.setSubtitle(Html.fromHtml("<font color=\"#80ffffff\">"+title+"</font>"));
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Paired with the registration in onAttachedToWindow, so a detached bar stops receiving
        // audio updates.
        AppCenter.getInstance().removeObserver(this, AppCenter.audioStateUpdate);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        AppCenter.getInstance().addObserver(this, AppCenter.audioStateUpdate);
    }

    @Override
    public void onEvent(int id, Object... args) {
        // The arguments' values are never read. At least one must be present to trigger a refresh,
        // and the state itself comes from VKPlayer.statusAudio.
        if (id == AppCenter.audioStateUpdate) {
            if (args.length >= 1) {
                updatePlay();
            }
        }
    }

}
