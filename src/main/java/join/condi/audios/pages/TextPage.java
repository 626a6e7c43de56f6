/*
 * Shows song lyrics in a scrolling, centred text view under an app bar with a back arrow.
 * onViewPage builds the views. onCreatePage then reads the lyrics id that newInstance put in the
 * arguments, fetches the text with audio.getLyrics on a background thread and hands it back to the
 * UI thread.
 */
package join.condi.audios.pages;

import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import join.condi.audios.Helper;
import join.condi.audios.UI;
import join.condi.audios.sdk.VKAPI;
import join.condi.audios.sdk.VKParams;
import join.condi.audios.views.AppBar;

public class TextPage extends Page {

    AppBar toolbar;
    TextView text;

    @Override
    public View onViewPage(LayoutInflater inflater, ViewGroup container) {
        FrameLayout mainFrame = new FrameLayout(container.getContext());
        mainFrame.setClickable(true);
        mainFrame.setBackgroundColor(Color.WHITE);

        ScrollView scrollView = new ScrollView(getContext());

        FrameLayout scrollLayout = new FrameLayout(getContext());
        scrollView.addView(scrollLayout);

        FrameLayout.LayoutParams scrollLp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER);
        // The 56 dp top margin keeps the text below the toolbar, which is added later and so draws
        // above the scroll view.
        scrollLp.setMargins(0, UI.dp(56), 0, 0);
        mainFrame.addView(scrollView, scrollLp);

        text = new TextView(getContext());
        text.setTextColor(Color.BLACK);
        // CENTER already includes horizontal centering, so the text is centred both ways within
        // the TextView.
        text.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER);
        text.setPadding(UI.dp(8), UI.dp(8), UI.dp(8), UI.dp(8));
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        scrollLayout.addView(text);

        toolbar = new AppBar(container.getContext());
        toolbar.setBack();
        toolbar.setTitle("Текст песни");
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mainFrame.addView(toolbar);

        return mainFrame;
    }

    @Override
    public void onCreatePage(Bundle arguments) {
        // An id of -1 is the marker for no lyrics and shows the not-found text without a request.
        // A missing key reads as 0 and is sent to the API.
        final int id = arguments.getInt("id");
        if (id == -1) {
            text.setText("Текст не найден");
        } else {
            text.setText("Загрузка...");
            // The network call runs on its own thread; the "Загрузка..." text stays until the
            // result is posted back.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    VKParams params = new VKParams("audio.getLyrics");
                    params.put("lyrics_id", id);
                    // This default stays when the call or the read of "text" throws, because the
                    // catch ignores the error.
                    String lyrics = "Текст не найден";

                    try {
                        lyrics = VKAPI.getInstance().api(params).getString("text");
                    } catch (Throwable ignored) {
                    }

                    final String finalText = lyrics;
                    // The view may only be changed on the UI thread.
                    Helper.runOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            TextPage.this.text.setText(finalText);
                        }
                    });
                }
            }).start();
        }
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

    /**
     * Packs the lyrics id into the arguments, where onCreatePage reads it back under the key "id".
     */
    public static TextPage newInstance(int id) {
        Bundle bundle = new Bundle();
        bundle.putInt("id", id);
        TextPage textPage = new TextPage();
        textPage.setArguments(bundle);
        return textPage;
    }
}
