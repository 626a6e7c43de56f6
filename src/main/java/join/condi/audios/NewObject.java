/*
 * Turns a post into card data for the new-releases strip. parse checks the post, takes the cover
 * from the first photo attachment and derives a title. It returns null whenever a card cannot be
 * built.
 */
package join.condi.audios;

import android.text.TextUtils;

import join.condi.audios.sdk.objects.AudioObject;
import join.condi.audios.sdk.objects.PhotoObject;
import join.condi.audios.sdk.objects.PostObject;

/**
 * New-release card: a post of the releases community with its cover photo and tracks. Tapping
 * the card opens the post, which lists the tracks.
 */
public class NewObject {
    public PostObject post;
    /**
     * URL of the cover's "x" size, which every parsed PhotoObject has.
     */
    public String cover;
    public String title;

    /**
     * Returns null for a post that has no tracks or no photo. The title is the first line of the
     * post's text, or "artist - title" of its first track when the text is empty.
     */
    public static NewObject parse(PostObject post) {
        if (post == null || !post.isMusic()) {
            return null;
        }
        NewObject obj = new NewObject();
        obj.post = post;
        // Only the first photo in attachment order is used, even when the post has several.
        for (Object media : post.attachments.media) {
            if (media instanceof PhotoObject) {
                obj.cover = ((PhotoObject) media).images.get("x").url;
                break;
            }
        }
        if (obj.cover == null) {
            return null;
        }
        // For the text "Album\nTracklist" the title is "Album". A text whose first line is blank
        // falls through to the track name below.
        obj.title = TextUtils.isEmpty(post.text) ? "" : post.text.split("\n")[0].trim();
        if (obj.title.length() == 0) {
            // The first track gives the fallback title: artist A with title B gives "A - B".
            AudioObject audio = post.attachments.music.get(0);
            obj.title = audio.artist + " - " + audio.title;
        }
        return obj;
    }
}
