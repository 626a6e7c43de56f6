/*
 * Fresco image view that center-crops a chat photo over a light grey placeholder.
 */
package join.condi.audios.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;

import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.view.SimpleDraweeView;

import join.condi.audios.Helper;

public class ChatPhoto extends SimpleDraweeView {

    public ChatPhoto(Context context) {
        super(context);
        getHierarchy().setActualImageScaleType(ScalingUtils.ScaleType.CENTER_CROP);
        getHierarchy().setPlaceholderImage(new ColorDrawable(Color.parseColor("#E0E0E0")));
    }

    /**
     * Starts the load and returns the height Helper.resize gives for the photo at width 200.
     * Sizing the view with that height is left to the caller.
     */
    public int setImage(String src, int widthPhoto, int heightPhoto) {
        int height = Helper.resize(widthPhoto, heightPhoto, 200);
        setImageURI(Uri.parse(src));
        return height;
    }

}
