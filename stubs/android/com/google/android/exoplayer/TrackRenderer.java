package com.google.android.exoplayer;

import java.io.IOException;

/**
 * Stands in for the ExoPlayer 1.x renderer supertype: something the player prepares.
 */
public abstract class TrackRenderer {
    /**
     * Opens the media on the calling (worker) thread and returns its length in milliseconds.
     */
    abstract long prepareMedia() throws IOException;
}
