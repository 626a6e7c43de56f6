package com.google.android.exoplayer;

import java.io.IOException;

/**
 * Stands in for the ExoPlayer 1.x media source supertype.
 */
public interface SampleSource {
    /**
     * Reads the media's header and returns its length in milliseconds.
     */
    long open() throws IOException;
}
