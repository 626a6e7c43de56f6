/*
 * Pairs a directory path with a display title, and uses the last path segment when the title is
 * empty, so "/music/rock" gives "rock".
 */
package join.condi.audios.sdk.objects;

import android.text.TextUtils;

public class DirObject {
    public String dir;
    public String title;
    public DirObject(String _dir, String _title) {
        dir = _dir;
        title = _title;
        if(TextUtils.isEmpty(title)) {
            try {
                String[] parts = dir.split("/");
                title = parts[parts.length - 1];
            } catch (Throwable e) {

            }
        }
    }
}
