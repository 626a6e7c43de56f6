/*
 * Answers whether an artist name is on a bundled block list. isBlock normalises the name and looks
 * it up in a set that getNames loads from a raw resource once, on first use.
 */
package join.condi.audios;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.HashSet;

/**
 * Artists whose tracks are withheld at the rights holders' request. The names ship in
 * res/raw/block_artists.txt, one a line, and are read once.
 */
public class BlockArtists {

    /**
     * Null until the first lookup. Afterwards it holds the loaded set, which is empty or partial
     * if reading failed.
     */
    private static HashSet<String> names;

    /**
     * True when the text equals a listed name, ignoring case and surrounding spaces.
     */
    public static boolean isBlock(String text) {
        return text != null && getNames().contains(text.trim().toLowerCase());
    }

    /**
     * Synchronized so that concurrent first calls load the file only once. A failure is swallowed
     * and never retried, because names is already non-null by then.
     */
    private static synchronized HashSet<String> getNames() {
        if (names == null) {
            names = new HashSet<>();
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(
                        Application.context.getResources().openRawResource(R.raw.block_artists), "UTF-8"));
                String line;
                while ((line = reader.readLine()) != null) {
                    // Blank lines are skipped. Entries are stored trimmed and lower-cased to match
                    // isBlock's normalisation, so " Foo " in the file matches "FOO" as input.
                    if (line.trim().length() != 0) {
                        names.add(line.trim().toLowerCase());
                    }
                }
                reader.close();
            } catch (Throwable ignored) {
            }
        }
        return names;
    }
}
