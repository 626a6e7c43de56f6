/*
 * Layout contract for photo and video attachments: aspect ratio, thumbnail URI, assigned display
 * size and flow flags.
 */
package join.condi.audios.sdk.objects;

import android.net.Uri;

public interface ThumbAttachment {

    float getRatio();

    Uri getThumbURL();

    void setViewSize(float width, float height, boolean breakAfter, boolean floating);

    int getWidth();

    boolean breakAfter();

    boolean floating();

    int getHeight();

    Object getThis();

    int getWidth(char size);

}
