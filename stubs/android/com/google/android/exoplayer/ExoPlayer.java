package com.google.android.exoplayer;

/**
 * Stands in for the ExoPlayer 1.x player interface, with the members VKPlayer uses. The engine
 * behind it is ExoPlayerImpl.
 */
public interface ExoPlayer {
    int STATE_IDLE = 1;
    int STATE_PREPARING = 2;
    int STATE_BUFFERING = 3;
    int STATE_READY = 4;
    int STATE_ENDED = 5;

    interface Listener {
        void onPlayerStateChanged(boolean playWhenReady, int playbackState);

        void onPlayWhenReadyCommitted();

        void onPlayerError(ExoPlaybackException error);
    }

    final class Factory {
        private Factory() {
        }

        /**
         * Listeners hear the player on the looper of the calling thread, or on the main looper
         * when the calling thread has none.
         */
        public static ExoPlayer newInstance(int rendererCount) {
            // rendererCount is ignored in this stub, whereas ExoPlayer 1.x builds the player for
            // that many renderers.
            return new ExoPlayerImpl();
        }
    }

    void prepare(TrackRenderer... renderers);

    void addListener(Listener listener);

    void setPlayWhenReady(boolean playWhenReady);

    boolean getPlayWhenReady();

    boolean isPlayWhenReadyCommitted();

    int getPlaybackState();

    long getCurrentPosition();

    void seekTo(long positionMs);

    void stop();

    void release();
}
