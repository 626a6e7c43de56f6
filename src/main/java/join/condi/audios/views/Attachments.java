/*
 * Turns a post's text and attachment list into views and hands them one by one to an OnAddView
 * callback. The text comes first, truncated to 280 characters with an expand link, followed by a
 * single FlowLayout of thumbnails. ComposePhotos works out each thumbnail's size and break flags
 * from the media list. Photos become Fresco image views, and videos become an inflated preview
 * card with title, duration and view count. Tapping either opens its VK page through an
 * ACTION_VIEW intent, and items that are neither PhotoObject nor VideoObject get no view.
 */
package join.condi.audios.views;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeController;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import java.util.ArrayList;

import join.condi.audios.Helper;
import join.condi.audios.R;
import join.condi.audios.UI;
import join.condi.audios.sdk.objects.PhotoObject;
import join.condi.audios.sdk.objects.ThumbAttachment;
import join.condi.audios.sdk.objects.VideoObject;

public class Attachments {

    public static void newInstance(String text, final ArrayList media, OnAddView addView, Context context) {
        if (!TextUtils.isEmpty(text)) createText(context, text, addView);

        if (media == null || addView == null) return;
        if (media.size() == 0) return;


        final ArrayList<PhotoObject> photosVK = new ArrayList<>();
        for (Object photo: media) {
            if (photo instanceof PhotoObject) photosVK.add((PhotoObject) photo);
        }

        View.OnClickListener onClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = (int) v.getTag();
                PhotoObject photoVK = photosVK.get(position);
                v.getContext().startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse("http://vk.com/photo" + photoVK.owner_id + "_" + photoVK.id)));
            }
        };

        // The same maximum serves as both the width and height bound for the layout pass, and
        // later as the decode width.
        int tSize = ComposePhotos.getMaxThumbsWidth();
        ArrayList<ThumbAttachment> thumbs = ComposePhotos.processThumbs(tSize, tSize, media);

        FlowLayout photoContainer = new FlowLayout(context);


        int padding = UI.dp(3);


        for (int i = 0; i < thumbs.size(); i++) {
            ThumbAttachment attachment = thumbs.get(i);
            Object item = attachment.getThis();

            // The 3dp padding goes into the FlowLayout params constructor. Width and height are
            // then replaced by the thumbnail's computed size, converted with UI.px.
            FlowLayout.LayoutParams lp = new FlowLayout.LayoutParams(padding, padding);

            lp.width = UI.px(attachment.getWidth());
            lp.height = UI.px(attachment.getHeight());

            // Both flags are copied from the ComposePhotos layout pass so FlowLayout places the
            // cell the way that pass planned it.
            lp.breakAfter = attachment.breakAfter();
            lp.floating = attachment.floating();

            if (item instanceof PhotoObject) {
                SimpleDraweeView imageView = new SimpleDraweeView(context);
                // indexOf returns the first match, so the tag must come from the same list the
                // click listener reads.
                imageView.setTag(photosVK.indexOf(item));

                imageView.getHierarchy().setActualImageScaleType(ScalingUtils.ScaleType.CENTER_CROP);

                int width = tSize;
                // The resize options ask Fresco to decode at tSize wide and at a height that
                // Helper.resize computes from the photo's own dimensions, rather than at full
                // size, while CENTER_CROP fills the cell.
                int height = Helper.resize(((PhotoObject) item).getWidth(), ((PhotoObject) item).getHeight(), tSize);

                ImageRequest request = ImageRequestBuilder.newBuilderWithSource(attachment.getThumbURL()).setResizeOptions(new ResizeOptions(width, height)).build();

                // Passing the view's current controller lets Fresco reuse it instead of building a
                // new one from scratch.
                PipelineDraweeController controller = (PipelineDraweeController) Fresco.newDraweeControllerBuilder().setOldController(imageView.getController()).setImageRequest(request).build();

                imageView.setController(controller);
                imageView.setBackgroundColor(Color.parseColor("#EEEEEE"));
                imageView.setOnClickListener(onClick);

                photoContainer.addView(imageView, lp);
            }
            else if (item instanceof VideoObject) {
                final VideoObject videoItem = (VideoObject) item;
                // Inflated without a parent. The preview and its info overlay are both sized to
                // the cell, so the overlay covers the whole thumbnail.
                View video = LayoutInflater.from(context).inflate(R.layout.attach_video_single, null, false);
                video.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        v.getContext().startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse("http://vk.com/video" + videoItem.ownerId + "_" + videoItem.id)));
                    }
                });

                video.setLayoutParams(new RelativeLayout.LayoutParams(lp.width, lp.height));

                ((SimpleDraweeView) video.findViewById(R.id.video_preview)).setImageURI(attachment.getThumbURL());

                video.findViewById(R.id.video_preview).setLayoutParams(new RelativeLayout.LayoutParams(lp.width, lp.height));
                video.findViewById(R.id.video_single_info).setLayoutParams(new RelativeLayout.LayoutParams(lp.width, lp.height));

                ((TextView) video.findViewById(R.id.attach_title)).setText(videoItem.title);
                ((TextView) video.findViewById(R.id.attach_duration)).setText(Helper.duration(videoItem.duration));
                ((TextView) video.findViewById(R.id.attach_subtitle)).setText(Helper.declOfNum(videoItem.views, new String[]{"просмотр","просмотра", "просмотров"}));

                photoContainer.addView(video, lp);
            }
        }

        // The container wraps its content and is centred horizontally in its parent.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER_HORIZONTAL;
        photoContainer.setLayoutParams(lp);

        addView.addView(photoContainer);

    }

    /**
     * Always adds the text view. Text longer than 280 characters also gets a bold expand link
     * below it, while text of exactly 280 characters gets none.
     */
    private static void createText(Context context, final String text, OnAddView onViewListener) {
        final TextView textView = new TextView(context);

        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        int padding = UI.dp(12);
        textView.setPadding(padding, 0, padding, padding);

        textView.setText(Helper.truncate(text, 280));
        // Web URLs in the text become clickable links.
        textView.setAutoLinkMask(Linkify.WEB_URLS);
        onViewListener.addView(textView);

        if (text.length() > 280) {
            TextView readMore = new TextView(context);
            textView.setAutoLinkMask(Linkify.WEB_URLS);
            readMore.setText("Показать полностью...");
            readMore.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            readMore.setTypeface(null, Typeface.BOLD);
            readMore.setPadding(padding, 0, padding, padding);
            // Clicking the link hides it and replaces the truncated text with the full string
            // captured in the closure; the expansion cannot be undone.
            readMore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    v.setVisibility(View.GONE);
                    textView.setText(text);
                }
            });

            onViewListener.addView(readMore);
        }
    }

    /**
     * Receives each produced view in the order it is created, leaving the caller to decide where
     * the view goes.
     */
    public interface OnAddView {
        void addView(View view);
    }
}
