/*
 * Comparator that orders tracks by date, newest first. Dates 5 and 3 compare as -1, so 5 comes
 * first, and equal dates compare as 0.
 */
package join.condi.audios;

import java.util.Comparator;

import join.condi.audios.sdk.objects.AudioObject;

/**
 * Newest first by date.
 */
public class SortDate implements Comparator<AudioObject> {
    @Override
    public int compare(AudioObject a, AudioObject b) {
        return a.date < b.date ? 1 : a.date > b.date ? -1 : 0;
    }
}
