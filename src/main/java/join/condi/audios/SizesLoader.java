/*
 * Binds the size and bitrate text of a track row. display shows known values at once. Otherwise it
 * clears the labels and queues a HEAD request on a shared serial queue. The worker stores the
 * length in the AudioObject, then posts back to the UI thread to redraw only if the label still
 * belongs to that track.
 */
package join.condi.audios;

import android.text.TextUtils;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.net.URL;

import join.condi.audios.sdk.objects.AudioObject;

/**
 * Fills a row's size and bitrate labels. A track whose size is unknown gets it from the
 * Content-Length of its url, asked on a worker thread and kept in audio.size. The size label is
 * tagged with the track's itemId, so a row recycled for another track meanwhile is left alone.
 */
public class SizesLoader {

    /**
     * One static queue serves every loader, so the lookups run one after another in the order they
     * were requested.
     */
    private static final DispatchQueue queue = new DispatchQueue("SizesLoader");

    public void display(final AudioObject audio, final TextView size, final TextView bitrate) {
        final String itemId = audio.getItemId();
        size.setTag(itemId);
        if (audio.size != 0) {
            show(audio, size, bitrate);
            return;
        }
        // Cleared first, so a recycled row never shows the previous track's figures while the
        // lookup waits.
        size.setText("");
        bitrate.setText("");
        if (TextUtils.isEmpty(audio.url)) {
            return;
        }
        queue.postRunnable(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(audio.url).openConnection();
                    // HEAD returns only headers, so the length is read without downloading the
                    // track.
                    connection.setRequestMethod("HEAD");
                    long length = connection.getContentLength();
                    connection.disconnect();
                    // getContentLength gives -1 when the header is absent. Then nothing is stored,
                    // the labels stay empty, and the next display of the track tries again.
                    if (length > 0) {
                        audio.size = length;
                        Helper.runOnUIThread(new Runnable() {
                            @Override
                            public void run() {
                                if (itemId.equals(size.getTag())) {
                                    show(audio, size, bitrate);
                                }
                            }
                        });
                    }
                } catch (Throwable ignored) {
                }
            }
        });
    }

    private void show(AudioObject audio, TextView size, TextView bitrate) {
        size.setText(Helper.size(audio.size));
        bitrate.setText(Helper.bitrate(audio.duration, audio.size) + " kbps");
    }
}
