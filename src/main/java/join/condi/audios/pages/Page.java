/*
 * Base class of the app's pages, each a Fragment with a fixed lifecycle. onCreateView calls
 * onViewPage, onActivityCreated calls onCreatePage and then onConnectApp, and onDestroy calls
 * onDisconnectApp. Navigation goes through AppCenter events: pageOpen carries the new page and
 * pageFinish carries this one.
 */
package join.condi.audios.pages;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import join.condi.audios.AppCenter;
import join.condi.audios.R;
import join.condi.audios.views.SwipeBackView;

public abstract class Page extends Fragment {

    public abstract View onViewPage(LayoutInflater inflater, ViewGroup container);

    public abstract void onCreatePage(Bundle args);

    public abstract void onConnectApp();

    public abstract void onDisconnectApp();

    public abstract boolean onBackClick();

    public void open(Page page) {
        AppCenter.getInstance().sendEvent(AppCenter.pageOpen, page);
    }

    public void finish() {
        finishInternal();
    }

    private void finishInternal() {
        AppCenter.getInstance().sendEvent(AppCenter.pageFinish, this);
    }

    /**
     * Returns null and finishes the page when it is not attached or its view lookup throws.
     */
    public View findViewById(@IdRes int id) {
        View view = null;
        if (!isAdded()) {
            finish();
        } else {
            try {
                view = getView().findViewById(id);
            } catch (Throwable e) {
                Log.e("ErrorPage", String.valueOf(e));
                finish();
            }
        }
        return view;

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            View view = onViewPage(inflater, container);
            // The listed page types get a plain FrameLayout tagged with R.id.page_view and skip
            // the hardware layer. Every other page is wrapped in a SwipeBackView that finishes the
            // page on a swipe.
            if (this instanceof NewAppPage ||
                    this instanceof PlayerPage ||
                    this instanceof DownloadsPage ||
                    this instanceof LoginPage || this instanceof FeedPage ||
                    this instanceof SearchPage || this instanceof MyMusicPage
                    || this instanceof MainPage) {

                view.setId(R.id.page_view);
                FrameLayout layout = new FrameLayout(getContext());
                layout.addView(view);
                layout.setLayoutParams(container.getLayoutParams());
                return layout;

            } else {
                SwipeBackView swipeBackView = new SwipeBackView(container.getContext());
                // The wrapped content is made opaque and clickable, so nothing behind it shows or
                // receives touches while it is swiped.
                view.setBackgroundColor(Color.WHITE);
                view.setClickable(true);
                swipeBackView.setContent(view, new SwipeBackView.OnSwipeListener() {
                    @Override
                    public void onCloseScreen() {
                        finish();
                    }
                });
                view = swipeBackView;
            }

            view.setLayerType(View.LAYER_TYPE_HARDWARE, null);

            return view;
        } catch (Throwable e) {
            Log.e("ErrorPage", String.valueOf(e));
            finish();
            return new View(getContext());
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Keeps this fragment instance across configuration changes.
        setRetainInstance(true);

        Bundle arguments = getArguments();
        // A missing argument Bundle is replaced by an empty one, so onCreatePage never gets null.
        if (arguments == null) {
            arguments = new Bundle();
        }

        // Runs after onCreateView, so subclasses can use the views they built. Subscriptions start
        // only after this first setup.
        onCreatePage(arguments);
        onConnectApp();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unsubscribes in onDestroy, pairing with onConnectApp in onActivityCreated.
        onDisconnectApp();
    }
}
