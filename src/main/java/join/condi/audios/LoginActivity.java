/*
 * Signs the user in through an OAuth implicit-token page shown in a WebView and hands the result
 * back to the calling activity. onCreate picks the start URL, loadPage configures and loads the
 * WebView, and OAuthWebViewClient checks each navigation for the blank redirect URL. When it sees
 * that URL, it extracts access_token and user_id and either sets RESULT_OK with them as extras or
 * sets RESULT_CANCELED, then finishes. The WebView stays hidden behind the progress view until a
 * page finishes without an error.
 */
package join.condi.audios;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Locale;

import join.condi.audios.sdk.VKAPI;

public class LoginActivity extends Activity {


    private Bundle bundle;
    private View mProgress;
    private WebView mWebView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        setLoading(false);
        mProgress = findViewById(R.id.progress);
        mWebView = findViewById(R.id.copyUrl);


        // Missing extras become an empty bundle, so loadPage can read the optional "url" without a
        // null check.
        bundle = getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle();
        loadPage();
    }

    private void setLoading(boolean isLoading) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void loadPage() {
        try {


            // A "url" extra replaces the built authorize URL, while a system property can replace
            // only its base endpoint. The redirect_uri here must match the prefix that processUrl
            // checks for.
            String urlToLoad = bundle.getString("url", null);
            if (urlToLoad == null) {
                urlToLoad = String.format(Locale.US, System.getProperty("vk.oauth", "https://oauth.vk.com/authorize") + "?client_id=%s&scope=%s&redirect_uri=%s&display=android&v=%s&response_type=token&revoke=%d",
                        VKAPI.appId, VKAPI.loginScopes
                        , "https://oauth.vk.com/blank.html", "5.52", 0);


            }

            mWebView.setWebViewClient(new OAuthWebViewClient());
            mWebView.getSettings().setJavaScriptEnabled(true);
            mWebView.loadUrl(urlToLoad);
            mWebView.setBackgroundColor(Color.TRANSPARENT);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                mWebView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
            }
            mWebView.setVerticalScrollBarEnabled(false);
            mWebView.setVisibility(View.INVISIBLE);
            mWebView.setOverScrollMode(View.OVER_SCROLL_NEVER);


            mProgress.setVisibility(View.VISIBLE);
        } catch (Exception ex) {

            // Any setup failure ends the activity with RESULT_CANCELED and no data.
            setResult(RESULT_CANCELED);
            finish();
        }
    }


    private class OAuthWebViewClient extends WebViewClient {
        /**
         * Cleared on a load error so that onPageFinished keeps the failed page hidden, and set
         * again when shouldOverrideUrlLoading lets a new URL load.
         */
        boolean canShowPage = true;

        /**
         * Acts only on the redirect URL. The token must be followed by '&' to match, and user_id
         * must be a non-empty run of digits, otherwise the result is cancelled. Returns true when
         * the activity is finishing.
         */
        boolean processUrl(String url) {
            if (url.startsWith("https://oauth.vk.com/blank.html")) {
                String access_token = Helper.extractPattern(url, "access_token=(.*?)&");
                String user_id = Helper.extractPattern(url, "user_id=(\\d*)");
                if (user_id != null && user_id.length() != 0 && access_token != null &&
                        access_token.length() != 0) {
                    Intent data = new Intent();
                    data.putExtra("access_token", access_token);
                    data.putExtra("user_id", Integer.valueOf(user_id));
                    setResult(RESULT_OK, data);
                } else {
                    setResult(RESULT_CANCELED, new Intent());
                }
                finish();
                return true;
            }
            return false;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (processUrl(url)) {
                return true;
            } else {
                canShowPage = true;
                return false;
            }

        }

        /**
         * The redirect is also checked when a page starts, which covers loads that do not pass
         * through shouldOverrideUrlLoading, such as the first loadUrl.
         */
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            processUrl(url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            setLoading(true);
            if (canShowPage) {
                if (mProgress != null) {
                    mProgress.setVisibility(View.GONE);
                }
                view.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, final String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            canShowPage = false;

            // Retry runs loadPage again and Cancel finishes the activity. Any exception from
            // showing the dialog is ignored.
            AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext())
                    .setMessage(description)
                    .setPositiveButton("Загрузить снова", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            loadPage();
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });

            try {
                builder.show();
            } catch (Exception ignored) {
            }
        }

    }
}
