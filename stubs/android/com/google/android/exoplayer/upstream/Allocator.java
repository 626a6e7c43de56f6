package com.google.android.exoplayer.upstream;

/**
 * Stands in for the ExoPlayer 1.x buffer allocator type; the stand-in engine buffers nothing.
 */
public interface Allocator {
}
