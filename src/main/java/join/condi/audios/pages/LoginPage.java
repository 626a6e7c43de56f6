/*
 * Shows the login screen: onViewPage inflates login_layout, then onCreatePage loads the background
 * drawable on a worker thread and hands it to the LoginView through Helper.runOnUIThread. The
 * login_app button starts the intent from VKAPI.createVKIntent and falls back to LoginActivity if
 * that throws; web_login goes straight to LoginActivity. Both launch through the activity with
 * request code 1, so the activity receives the result, not this page.
 */
package join.condi.audios.pages;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import join.condi.audios.Helper;
import join.condi.audios.LoginActivity;
import join.condi.audios.R;
import join.condi.audios.sdk.VKAPI;
import join.condi.audios.views.LoginView;

public class LoginPage extends Page {
    private LoginView main_view;

    @Override
    public View onViewPage(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.login_layout, container, false);
    }

    @Override
    public void onCreatePage(Bundle args) {
        main_view = (LoginView) findViewById(R.id.page_view);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Any throwable while loading, such as getContext returning null after the
                    // page is detached, is swallowed, and the view keeps its layout background.
                    final Drawable draw = ContextCompat.getDrawable(getContext(), R.drawable.test_bg);
                    Helper.runOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            main_view.setBackgroundImage(draw);
                        }
                    });
                } catch (Throwable ignore) {}
            }
        }).start();
        findViewById(R.id.login_app).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    getActivity().startActivityForResult(VKAPI.getInstance().createVKIntent(), 1);
                } catch (Throwable e) {
                    getActivity().startActivityForResult(new Intent(getContext(), LoginActivity.class), 1);
                }
            }
        });
        findViewById(R.id.web_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().startActivityForResult(new Intent(getContext(), LoginActivity.class), 1);
            }
        });
    }

    @Override
    public boolean onBackClick() {
        return false;
    }

    @Override
    public void onConnectApp() {

    }

    @Override
    public void onDisconnectApp() {

    }

    public static LoginPage newInstance() {
        return new LoginPage();
    }
}
