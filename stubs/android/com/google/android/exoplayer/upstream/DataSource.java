/*
 * open takes a Uri here, not ExoPlayer's DataSpec.
 */
package com.google.android.exoplayer.upstream;

import android.net.Uri;

import java.io.IOException;

/**
 * Stands in for the ExoPlayer 1.x data source: a stream of the media's bytes.
 */
public interface DataSource {
    /**
     * Returns the media's length in bytes, or -1 when it is not known.
     */
    long open(Uri uri) throws IOException;

    /**
     * Returns the number of bytes read, or -1 at the end.
     */
    int read(byte[] buffer, int offset, int length) throws IOException;

    void close() throws IOException;
}
