package com.google.android.exoplayer.extractor;

import android.net.Uri;

import com.google.android.exoplayer.SampleSource;
import com.google.android.exoplayer.upstream.Allocator;
import com.google.android.exoplayer.upstream.DataSource;

import java.io.IOException;

/**
 * Stands in for the ExoPlayer 1.x extractor source. It extracts no samples: it reads the media up
 * to its first MPEG-1 Layer III frame header and takes the length from that frame's bitrate.
 */
public class ExtractorSampleSource implements SampleSource {
    /**
     * MPEG-1 Layer III bitrates in kbit/s (bits per millisecond) by the header's bitrate index.
     */
    private static final int[] BITRATES = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};

    private final Uri uri;
    private final DataSource dataSource;
    private final byte[] buffer = new byte[4096];
    private int position, limit;
    private long count;

    public ExtractorSampleSource(Uri uri, DataSource dataSource, Allocator allocator, int requestedBufferSize) {
        this.uri = uri;
        // The allocator and requested buffer size are ignored, whereas ExoPlayer 1.x uses them to
        // buffer extracted samples.
        this.dataSource = dataSource;
    }

    /**
     * The length is the byte count after any ID3v2 tag times 8 over the first frame's bitrate.
     */
    @Override
    public long open() throws IOException {
        long length = dataSource.open(uri);
        try {
            long tag = 0;
            int word = 0;
            int[] head = new int[10];
            for (int b; (b = next()) >= 0; ) {
                word = word << 8 | b;
                if (count <= 10) head[(int) count - 1] = b;
                // An ID3v2 header: "ID3", version, flags and the tag size in four 7-bit bytes, plus
                // a 10-byte footer when flag 0x10 is set
                if (count == 10 && head[0] == 'I' && head[1] == 'D' && head[2] == '3')
                    tag = 10 + (head[6] << 21 | head[7] << 14 | head[8] << 7 | head[9]) + ((head[5] & 0x10) != 0 ? 10 : 0);
                // A frame header after the tag: 11 sync bits, version MPEG-1, layer III, then the
                // bitrate index in the high half of the third byte
                int index = word >>> 12 & 0xF;
                if (count >= tag + 4 && (word & 0xFFFE0000) == 0xFFFA0000 && index > 0 && index < 15) {
                    if (length < 0) {
                        while (next() >= 0) ;
                        length = count;
                    }
                    return (length - tag) * 8 / BITRATES[index];
                }
            }
            throw new IOException("No MPEG audio frame in " + uri);
        } finally {
            dataSource.close();
        }
    }

    private int next() throws IOException {
        while (position == limit) {
            limit = dataSource.read(buffer, 0, buffer.length);
            position = 0;
            if (limit < 0) {
                limit = 0;
                return -1;
            }
        }
        count++;
        return buffer[position++] & 0xFF;
    }
}
