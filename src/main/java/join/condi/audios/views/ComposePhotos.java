/*
 * processThumbs keeps only the ThumbAttachment items from a mixed list and splits them into rows.
 * layoutRow writes each tile's size back into its attachment through setViewSize. The returned
 * list holds those same objects in their original order.
 */
package join.condi.audios.views;

import android.util.DisplayMetrics;

import java.util.ArrayList;
import java.util.List;

import join.condi.audios.Application;
import join.condi.audios.sdk.objects.ThumbAttachment;

/**
 * Sizes the photo and video tiles of a post, in dp (UI.px turns them into pixels). One tile fills
 * the width at its own ratio. More tiles form full-width rows of up to three: the first row takes
 * what is left over after rows of three (so 4 tiles give 1 + 3, 5 give 2 + 3), and the tiles of
 * a row share its width by their ratios at one common height.
 */
public class ComposePhotos {
    /**
     * The gap FlowLayout puts between tiles (Attachments uses UI.dp(3)).
     */
    private static final int SPACING = 3;

    /**
     * The screen's shorter side in dp, less a small margin.
     */
    public static int getMaxThumbsWidth() {
        DisplayMetrics metrics = Application.context.getResources().getDisplayMetrics();
        // Pixels divided by density give dp. For example, 1080×1920 at density 3.0 gives 360, less
        // 8, so 352.
        return (int) (Math.min(metrics.widthPixels, metrics.heightPixels) / metrics.density) - 8;
    }

    public static ArrayList<ThumbAttachment> processThumbs(int maxWidth, int maxHeight, ArrayList media) {
        ArrayList<ThumbAttachment> thumbs = new ArrayList<>();
        for (Object item : media) {
            if (item instanceof ThumbAttachment) thumbs.add((ThumbAttachment) item);
        }
        int count = thumbs.size();
        // An empty list is returned as is, and no row is laid out.
        if (count == 0) return thumbs;

        // Several rows share the height cap so that the whole block stays compact.
        int rowMaxHeight = count <= 3 ? maxHeight : maxHeight * 2 / 3;
        int start = 0;
        // For example, 7 tiles give 7 % 3 = 1, so the rows are 1, 3 and 3. With 6 tiles both rows
        // hold 3.
        int rowSize = count % 3 == 0 ? 3 : count % 3;
        while (start < count) {
            // subList is a view of thumbs, so setViewSize changes the same objects that are
            // returned.
            layoutRow(thumbs.subList(start, start + rowSize), maxWidth, rowMaxHeight);
            start += rowSize;
            // What follows the first row is a multiple of three, so the last subList ends exactly
            // at count.
            rowSize = 3;
        }
        return thumbs;
    }

    /**
     * Gives the row one height, at which the tiles' ratios fill the width (capped by maxHeight,
     * the tiles then crop), and widths in proportion to the ratios; the last tile takes the
     * rounding rest so the row is exactly maxWidth wide.
     */
    private static void layoutRow(List<ThumbAttachment> row, int maxWidth, int maxHeight) {
        int free = maxWidth - SPACING * (row.size() - 1);
        float ratios = 0;
        for (ThumbAttachment thumb : row) ratios += thumb.getRatio();
        // Since width = free × ratio / ratios and height = free / ratios, every tile gets width =
        // height × ratio at the uncapped height. For example, ratios 1.5 and 1 with maxWidth 352
        // give free 349, height 139, and widths 209 and 140.
        int height = (int) Math.min(free / ratios, maxHeight);
        int used = 0;
        for (int i = 0; i < row.size(); i++) {
            boolean last = i == row.size() - 1;
            int width = last ? free - used : (int) (free * row.get(i).getRatio() / ratios);
            used += width;
            // Only the last tile gets true as the third argument.
            row.get(i).setViewSize(width, height, last, false);
        }
    }
}
