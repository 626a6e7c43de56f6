package com.google.android.exoplayer;

/**
 * Stands in for the ExoPlayer 1.x codec selector; no codec is ever chosen.
 */
public class MediaCodecSelector {
    public static final MediaCodecSelector DEFAULT = new MediaCodecSelector();

    private MediaCodecSelector() {
    }
}
