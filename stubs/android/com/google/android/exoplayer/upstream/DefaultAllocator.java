package com.google.android.exoplayer.upstream;

/**
 * Stands in for the ExoPlayer 1.x default buffer allocator; the stand-in engine buffers nothing.
 */
public class DefaultAllocator implements Allocator {
    /**
     * Ignores the size, which ExoPlayer allocates buffers by.
     */
    public DefaultAllocator(int individualAllocationSize) {
    }
}
