package com.google.android.exoplayer;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stands in for the ExoPlayer 1.x engine; it decodes and outputs nothing. prepare() opens the
 * media on a worker thread, and listeners then hear BUFFERING and READY, or an error, on the
 * player's looper. The position runs with the clock while playWhenReady is set, and ENDED comes
 * when it passes the media's length.
 */
final class ExoPlayerImpl implements ExoPlayer {
    private final Handler handler;
    private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Moved on by prepare() and stop(), so that the results of an older preparation are dropped.
     */
    private volatile int session;
    private volatile int state = STATE_IDLE;
    private boolean playWhenReady;
    private long duration;
    /**
     * The position in milliseconds at the uptime "since".
     */
    private long position, since;

    private final Runnable end = new Runnable() {
        @Override
        public void run() {
            long left = duration - getCurrentPosition();
            if (left > 0) handler.postDelayed(this, left);
            else setState(STATE_ENDED);
        }
    };

    ExoPlayerImpl() {
        Looper looper = Looper.myLooper();
        handler = new Handler(looper != null ? looper : Looper.getMainLooper());
    }

    @Override
    public void prepare(final TrackRenderer... renderers) {
        final int current = ++session;
        state = STATE_PREPARING;
        new Thread(new Runnable() {
            @Override
            public void run() {
                report(current, STATE_BUFFERING, 0, null);
                try {
                    // Only the first renderer is prepared and the rest are ignored, whereas
                    // ExoPlayer 1.x prepares every renderer it is given.
                    report(current, STATE_READY, renderers[0].prepareMedia(), null);
                } catch (Throwable e) {
                    report(current, STATE_IDLE, 0, e);
                }
            }
        }).start();
    }

    private void report(final int from, final int newState, final long length, final Throwable error) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (from != session) return;
                if (error == null) {
                    duration = length;
                    setState(newState);
                    return;
                }
                state = newState;
                for (Listener listener : listeners) listener.onPlayerError(new ExoPlaybackException(error));
            }
        });
    }

    private void setState(int newState) {
        hold();
        state = newState;
        schedule();
        for (Listener listener : listeners) listener.onPlayerStateChanged(playWhenReady, newState);
    }

    /**
     * Fixes the running position, before a change to what drives it.
     */
    private void hold() {
        position = getCurrentPosition();
        since = SystemClock.uptimeMillis();
    }

    /**
     * Posts the end check for the time the running position reaches the media's length.
     */
    private void schedule() {
        handler.removeCallbacks(end);
        if (state == STATE_READY && playWhenReady) handler.postDelayed(end, duration - position);
    }

    @Override
    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    /**
     * Listeners hear the change at once, as in ExoPlayer 1.x.
     */
    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        if (this.playWhenReady == playWhenReady) return;
        hold();
        this.playWhenReady = playWhenReady;
        // onPlayWhenReadyCommitted is never called by this stub, whereas ExoPlayer 1.x calls it
        // once its playback thread has taken the change.
        setState(state);
    }

    @Override
    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    /**
     * A change of playWhenReady takes effect at once here, so it is always committed.
     */
    @Override
    public boolean isPlayWhenReadyCommitted() {
        return true;
    }

    @Override
    public int getPlaybackState() {
        return state;
    }

    @Override
    public long getCurrentPosition() {
        if (state != STATE_READY || !playWhenReady) return position;
        return Math.min(position + SystemClock.uptimeMillis() - since, duration);
    }

    @Override
    public void seekTo(long positionMs) {
        position = positionMs;
        since = SystemClock.uptimeMillis();
        schedule();
    }

    @Override
    public void stop() {
        session++;
        hold();
        state = STATE_IDLE;
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void release() {
        stop();
        listeners.clear();
    }
}
