package com.google.android.exoplayer;

import java.io.IOException;

/**
 * Stands in for the ExoPlayer 1.x audio renderer; it decodes nothing and only reads its source.
 */
public class MediaCodecAudioTrackRenderer extends TrackRenderer {
    private final SampleSource source;

    public MediaCodecAudioTrackRenderer(SampleSource source, MediaCodecSelector selector) {
        // The selector is ignored here, as no codec is ever opened.
        this.source = source;
    }

    @Override
    long prepareMedia() throws IOException {
        return source.open();
    }
}
