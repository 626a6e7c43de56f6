package com.google.android.exoplayer;

/**
 * Stands in for the ExoPlayer 1.x playback error; its text names the cause, which VKPlayer reads.
 */
public class ExoPlaybackException extends Exception {
    /**
     * Only the cause-taking constructor exists in this stub.
     */
    public ExoPlaybackException(Throwable cause) {
        super(cause);
    }
}
