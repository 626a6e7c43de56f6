package com.google.android.exoplayer.upstream;

/**
 * Stands in for the ExoPlayer 1.x transfer listener type; nothing is reported to it.
 */
public interface TransferListener {
}
