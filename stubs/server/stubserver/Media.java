// Stands in for the audio file and image hosts: builds silent MP3 files and one-colour PNGs.
package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

final class Media {
    /** An ID3v2.3 tag (TIT2, TPE1) and silent MPEG-1 Layer III frames, 32 kbps, 44.1 kHz, mono. */
    static byte[] mp3(String title, String artist, int seconds) throws IOException {
        ByteArrayOutputStream frames = new ByteArrayOutputStream();
        frame(frames, "TIT2", title);
        frame(frames, "TPE1", artist);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int size = frames.size();
        out.write(new byte[]{'I', 'D', '3', 3, 0, 0,
                (byte) (size >> 21 & 0x7f), (byte) (size >> 14 & 0x7f), (byte) (size >> 7 & 0x7f), (byte) (size & 0x7f)});
        frames.writeTo(out);
        // A frame holds 1152 samples and 144 * 32000 / 44100 = 104.49 bytes: the padding bit adds
        // the 105th byte whenever the remainder accumulated so far reaches a whole byte.
        long count = ((long) seconds * 44100 + 1151) / 1152;
        int rest = 0;
        for (long i = 0; i < count; i++) {
            rest += 144 * 32000 % 44100;
            boolean pad = rest >= 44100;
            if (pad) rest -= 44100;
            byte[] f = new byte[pad ? 105 : 104];
            f[0] = (byte) 0xFF;
            f[1] = (byte) 0xFB;                   // MPEG-1, Layer III, no CRC
            f[2] = (byte) (pad ? 0x12 : 0x10);    // 32 kbps, 44.1 kHz, padding bit
            f[3] = (byte) 0xC0;                   // mono; zero side info and data: silence
            out.write(f);
        }
        return out.toByteArray();
    }

    private static void frame(ByteArrayOutputStream out, String id, String text) throws IOException {
        byte[] body = ("\uFEFF" + text).getBytes(StandardCharsets.UTF_16LE);
        DataOutputStream d = new DataOutputStream(out);
        d.writeBytes(id);
        d.writeInt(body.length + 1);
        d.writeShort(0);
        d.writeByte(1);                           // UTF-16 with BOM
        d.write(body);
    }

    /** A 64x64 PNG filled with one colour taken from the name's hash. */
    static byte[] png(String name) throws IOException {
        int rgb = name.hashCode() & 0xFFFFFF;
        ByteArrayOutputStream pixels = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(pixels)) {
            for (int y = 0; y < 64; y++) {
                z.write(0);                       // filter: none
                for (int x = 0; x < 64; x++) z.write(new byte[]{(byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb});
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
        chunk(out, "IHDR", new byte[]{0, 0, 0, 64, 0, 0, 0, 64, 8, 2, 0, 0, 0});
        chunk(out, "IDAT", pixels.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        DataOutputStream d = new DataOutputStream(out);
        d.writeInt(data.length);
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        d.write(t);
        d.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        d.writeInt((int) crc.getValue());
    }
}
