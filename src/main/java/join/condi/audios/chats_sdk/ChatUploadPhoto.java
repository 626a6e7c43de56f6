/*
 * Uploads a photo as a chat message on a new thread, streaming the file to ChatsAPI's uploadPhoto
 * call. send reports onStart, then onProgress whenever the whole percentage sent changes, then
 * onFinish with the parsed message or null. All three callbacks are posted to the UI thread, so
 * they may touch views, and they arrive in that order.
 */
package join.condi.audios.chats_sdk;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

import join.condi.audios.Helper;
import join.condi.audios.chats_sdk.chat_model.ChatMessage;
import join.condi.audios.sdk.VKParams;

import org.json.JSONObject;

/**
 * Sends a photo message: the file is the raw request body of uploadPhoto, the message settings go
 * into the query string. Callbacks arrive on the UI thread.
 */
public class ChatUploadPhoto {
    /**
     * Callback for one upload. onFinish is always the last call, on success and on failure alike.
     */
    public interface OnSendPhoto {
        void onStart();

        void onFinish(ChatMessage message);

        void onProgress(int percent);
    }

    /**
     * caption is sent as the message text. The other options have the same meaning as in
     * sendMessage.
     */
    public static void send(final String path, final String caption, final int chatId, final boolean anon, final int textSize, final int timeDelete, final OnSendPhoto cb) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Helper.runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        cb.onStart();
                    }
                });
                ChatMessage message = null;
                try {
                    File file = new File(path);
                    long length = file.length();
                    InputStream is = new FileInputStream(file);
                    VKParams params = ChatsAPI.message("uploadPhoto", caption, chatId, anon, textSize, timeDelete);
                    // true puts the parameters in the query string, so the body carries only the
                    // photo bytes.
                    HttpURLConnection connection = ChatsAPI.instance().open(params, true);
                    // A fixed length makes the connection stream the body, so the written share is
                    // the sent share.
                    connection.setFixedLengthStreamingMode((int) length);
                    OutputStream os = connection.getOutputStream();
                    byte[] buffer = new byte[8192];
                    long sent = 0;
                    // Starts at -1, so the first chunk always reports, even at 0 percent.
                    int percent = -1;
                    for (int n; (n = is.read(buffer)) != -1; ) {
                        os.write(buffer, 0, n);
                        sent += n;
                        // percent is the whole share sent: 8192 of 100000 bytes gives 8. A
                        // callback is posted only when that number changes.
                        if (sent * 100 / length != percent) {
                            percent = (int) (sent * 100 / length);
                            final int fPercent = percent;
                            Helper.runOnUIThread(new Runnable() {
                                @Override
                                public void run() {
                                    cb.onProgress(fPercent);
                                }
                            });
                        }
                    }
                    is.close();
                    os.close();
                    // The answer is read only after the body has been fully written and closed.
                    // ChatsAPI.response unwraps the envelope.
                    message = new ChatMessage((JSONObject) ChatsAPI.instance().response(connection));
                } catch (Throwable e) {
                    // A null or unreadable path, a failed upload or an error answer end here.
                    Log.e("ChatUploadPhoto", String.valueOf(e));
                }
                final ChatMessage fMessage = message;
                // message is still null when anything above threw.
                Helper.runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        cb.onFinish(fMessage);
                    }
                });
            }
        }).start();
    }
}
