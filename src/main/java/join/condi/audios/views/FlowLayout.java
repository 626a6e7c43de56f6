/*
 * onMeasure does two jobs: it measures each child at its params' exact size and records where the
 * child goes in the params' private x and y. onLayout only reads those positions back, so it
 * relies on a measure pass having run first. GONE children take no space in either pass.
 */
package join.condi.audios.views;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays its children out left to right at the exact pixel sizes of their LayoutParams, with the
 * spacing the params give. A row ends after a child marked breakAfter, or when the next child no
 * longer fits the width. A row is as tall as its tallest child.
 */
public class FlowLayout extends ViewGroup {

    public FlowLayout(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With an UNSPECIFIED width, rows never wrap on width; only breakAfter ends them.
        int maxWidth = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE : MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        int x = 0, y = 0, rowHeight = 0, width = 0, spacing = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) continue;
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            child.measure(MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY));
            // The x != 0 test means a child wider than the row still gets a row of its own, rather
            // than being pushed down forever.
            if (x != 0 && x + lp.width > maxWidth) {
                // The gap below a row is the verticalSpacing of the last child placed in that row.
                y += rowHeight + spacing;
                x = 0;
                rowHeight = 0;
            }
            lp.x = x;
            lp.y = y;
            // Width counts up to the child's right edge, so trailing horizontal spacing adds
            // nothing.
            width = Math.max(width, x + lp.width);
            rowHeight = Math.max(rowHeight, lp.height);
            spacing = lp.verticalSpacing;
            // x now includes the gap after this child, so the wrap test for the next child counts
            // that gap too.
            x += lp.width + lp.horizontalSpacing;
            if (lp.breakAfter) {
                y += rowHeight + spacing;
                x = 0;
                rowHeight = 0;
            }
        }
        // A breakAfter on the last child leaves a trailing spacing that is not part of the height.
        int height = x == 0 && y != 0 ? y - spacing : y + rowHeight;
        // resolveSize keeps the result within what the parent's specs allow.
        setMeasuredDimension(resolveSize(width + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(height + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) continue;
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            int left = getPaddingLeft() + lp.x;
            int top = getPaddingTop() + lp.y;
            child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
        }
    }

    /**
     * Width and height start at 0, so the caller must set pixel sizes before the child is added.
     */
    public static class LayoutParams extends ViewGroup.LayoutParams {
        public final int horizontalSpacing;
        public final int verticalSpacing;
        /**
         * Ends the row after this child.
         */
        public boolean breakAfter;
        /**
         * Marks a tile that sits beside a taller one; placement is the same row flow either way.
         */
        public boolean floating;
        /**
         * Written only by onMeasure and read by onLayout.
         */
        private int x, y;

        public LayoutParams(int horizontalSpacing, int verticalSpacing) {
            super(0, 0);
            this.horizontalSpacing = horizontalSpacing;
            this.verticalSpacing = verticalSpacing;
        }
    }
}
