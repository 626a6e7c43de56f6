/*
 * Both constructors run init, which feeds every intercepted touch to a GestureDetector. The
 * detector calls click on a single tap, and click maps the touch point to the child under it and
 * its adapter position before calling the listener. removeTouch and setTouch turn the reports off
 * and on while the detector keeps running.
 */
package join.condi.audios.views;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * RecyclerView that reports taps on its rows with their adapter position. Taps are only watched,
 * never consumed, so rows keep their own clicks, long clicks and drags.
 */
public class RecyclerListView extends RecyclerView {
    private OnItemClickListener onItemClickListener;
    private boolean touch = true;
    /**
     * The default is false, so a tap is reported only after the double-tap timeout.
     */
    private boolean instantClick = false;

    public RecyclerListView(Context context) {
        super(context);
        init(context);
    }

    public RecyclerListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        final GestureDetector detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                if (instantClick) click(e);
                return false;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // Fires only once the double-tap timeout has passed with no second tap, which
                // delays the report.
                if (!instantClick) click(e);
                return false;
            }
        });
        addOnItemTouchListener(new SimpleOnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                detector.onTouchEvent(e);
                // Returning false means the list never takes the gesture away from its rows.
                return false;
            }
        });
    }

    private void click(MotionEvent e) {
        if (!touch || onItemClickListener == null) return;
        View child = findChildViewUnder(e.getX(), e.getY());
        // A tap on empty space, for example below the last row, finds no child and reports
        // nothing.
        if (child == null) return;
        int position = getChildAdapterPosition(child);
        // A row can have no adapter position, for example while it is being removed; such taps are
        // dropped.
        if (position != NO_POSITION) onItemClickListener.onItemClick(child, position);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        onItemClickListener = listener;
    }

    public void removeTouch() {
        touch = false;
    }

    public void setTouch() {
        touch = true;
    }

    /**
     * true fires on the tap itself; false (the default) waits until it is sure no double tap follows.
     */
    public void setInstantClick(boolean instantClick) {
        this.instantClick = instantClick;
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }
}
