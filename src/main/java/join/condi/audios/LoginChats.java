/*
 * Headless activity that trades the stored VK session for a chats token. onCreate shows a spinner
 * and builds an auth request from the VK token and user id. It sends the request on a background
 * thread, then returns to the UI thread to set the result and finish.
 */
package join.condi.audios;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.ProgressBar;

import join.condi.audios.chats_sdk.ChatsAPI;
import join.condi.audios.sdk.VKParams;

/**
 * Signs in to the chats backend with the stored VK session. The result is RESULT_OK with the
 * chats token as the access_token extra, or RESULT_CANCELED.
 */
public class LoginChats extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A bare progress bar is the whole screen while the request runs.
        setContentView(new ProgressBar(this));

        // The VK token is private to VKAPI, so it is read from the "sdk" preferences VKAPI writes.
        SharedPreferences preferences = getSharedPreferences("sdk", Context.MODE_PRIVATE);
        final VKParams params = new VKParams("auth");
        params.put("vk_token", String.valueOf(preferences.getString("access_token", null)));
        // 0 when no user id is stored.
        params.put("user_id", preferences.getInt("user_id", 0));
        // The network call runs off the main thread. A failure of any kind, including a response
        // without access_token, leaves token null.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String token = null;
                try {
                    token = ChatsAPI.instance().send(params).getString("access_token");
                } catch (Throwable ignore) {}
                final String fToken = token;
                // setResult and finish must run on the UI thread, and they do so however the
                // request ended.
                Helper.runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        if (fToken != null) {
                            setResult(RESULT_OK, new Intent().putExtra("access_token", fToken));
                        } else {
                            setResult(RESULT_CANCELED);
                        }
                        finish();
                    }
                });
            }
        }).start();
    }
}
