/*
 * Reads an MP3 file's length and its title and artist tags into a small value object. getAudioInfo
 * does all the parsing, and the getters only return what it stored.
 */
package join.condi.audios.audioinfo;

import com.mpatric.mp3agic.ID3v1;
import com.mpatric.mp3agic.Mp3File;

import java.io.File;

/**
 * Length and tags of a stored MP3 file, read with mp3agic. The ID3v2 tag is preferred over the
 * ID3v1 tag.
 */
public class AudioInfo {
    /**
     * title and artist stay null when the file has no tag.
     */
    private long duration;
    private String title, artist;

    /**
     * The second argument is not used. Returns null for a file that cannot be read as MP3.
     */
    public static AudioInfo getAudioInfo(File file, String second) {
        try {
            Mp3File mp3 = new Mp3File(file);
            // ID3v2 tags implement the ID3v1 accessors as well
            ID3v1 tag = mp3.hasId3v2Tag() ? mp3.getId3v2Tag() : mp3.getId3v1Tag();

            AudioInfo info = new AudioInfo();
            // The length comes from the MP3 frames, not the tags, so it is set even for an
            // untagged file.
            info.duration = mp3.getLengthInMilliseconds();
            // Tag fields can themselves be null when a tag lacks them.
            if (tag != null) {
                info.title = tag.getTitle();
                info.artist = tag.getArtist();
            }
            return info;
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * In milliseconds.
     */
    public long getDuration() {
        return duration;
    }

    public String getTitle() {
        return title;
    }

    public String getArtist() {
        return artist;
    }
}
