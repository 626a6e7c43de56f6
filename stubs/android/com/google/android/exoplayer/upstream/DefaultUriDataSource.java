package com.google.android.exoplayer.upstream;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Stands in for the ExoPlayer 1.x URI data source: an HTTP(S) GET with the given user agent, or a
 * file for a file:// URI or a plain path.
 */
public class DefaultUriDataSource implements DataSource {
    private final String userAgent;
    private InputStream stream;

    /**
     * Context and listener are dropped; ExoPlayer reports each transfer to the listener.
     */
    public DefaultUriDataSource(Context context, TransferListener listener, String userAgent) {
        this.userAgent = userAgent;
    }

    @Override
    public long open(Uri uri) throws IOException {
        if ("http".equals(uri.getScheme()) || "https".equals(uri.getScheme())) {
            HttpURLConnection connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
            connection.setRequestProperty("User-Agent", userAgent);
            // An error status throws here, a missing file as FileNotFoundException
            stream = connection.getInputStream();
            return connection.getContentLength();
        }

        // Other schemes become file paths; ExoPlayer also reads asset and content URIs.
        File file = new File(uri.getPath());
        stream = new FileInputStream(file);
        return file.length();
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        return stream.read(buffer, offset, length);
    }

    @Override
    public void close() throws IOException {
        if (stream != null) stream.close();
        stream = null;
    }
}
