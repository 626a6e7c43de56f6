/*
 * Fresco image view drawn as a circle, showing an AvatarDrawable placeholder until a remote photo
 * loads or in place of one. Each setter first clears the current image so an earlier photo does
 * not stay visible. It then installs a matching placeholder and loads a URI only when there is
 * one.
 */
package join.condi.audios.views;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;

import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.view.SimpleDraweeView;

import join.condi.audios.sdk.objects.OwnerObject;

public class AvatarView extends SimpleDraweeView {
    public AvatarView(Context context) {
        super(context);
        init();
    }

    public AvatarView(Context context, GenericDraweeHierarchy hierarchy) {
        super(context, hierarchy);
        init();
    }

    public AvatarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public AvatarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AvatarView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    /**
     * A null owner leaves the image cleared and the previous placeholder in place. An owner
     * without isPhoto shows only its generated placeholder.
     */
    public void set(OwnerObject owner) {
        setImageURI("");
        if (owner == null) return;
        getHierarchy().setPlaceholderImage(new AvatarDrawable(owner));
        if (owner.isPhoto) {
            setImageURI(owner.getUri());
        }
    }

    public void setPhoto(String title, String photo) {
        setImageURI("");
        AvatarDrawable avatarDrawable = new AvatarDrawable();
        avatarDrawable.setInfo(1, title, "", false);
        getHierarchy().setPlaceholderImage(avatarDrawable);
        setImageURI(Uri.parse(photo));
    }

    /**
     * Shows a "?" placeholder and loads no image.
     */
    public void setAnon() {
        setImageURI("");
        AvatarDrawable avatarDrawable = new AvatarDrawable();
        avatarDrawable.setInfo(2, "?", "", false);
        getHierarchy().setPlaceholderImage(avatarDrawable);
    }

    private void init() {
        RoundingParams roundingParams = RoundingParams.fromCornersRadius(5f);
        // Circle rounding takes precedence over the 5f corner radius.
        roundingParams.setRoundAsCircle(true);

        getHierarchy().setRoundingParams(roundingParams);
        AvatarDrawable avatarDrawable = new AvatarDrawable();
        avatarDrawable.setInfo(0, "V", "K", false);
        getHierarchy().setPlaceholderImage(avatarDrawable);
    }
}
