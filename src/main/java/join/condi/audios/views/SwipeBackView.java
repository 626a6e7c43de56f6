/*
 * Touch handling is a two-stage handoff. onInterceptTouchEvent watches every gesture and returns
 * true once a move qualifies; from then on, onTouchEvent gets the rest of the gesture and moves
 * the content with translationX. setContent must be called first, since it supplies the one child
 * that moves and the listener told after the close animation. One VelocityTracker is created on
 * the first drag, reused afterwards, and cleared on each down.
 */
package join.condi.audios.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import join.condi.audios.AppSettings;

/**
 * Wraps a page so that dragging it to the right closes it. Only a clearly horizontal drag is
 * taken from the children, so lists still scroll. The drag closes the page when it passes a third
 * of the width or ends in a fling to the right; otherwise the page springs back. It works only
 * while AppSettings.backSwipe is on, read when each drag starts.
 */
public class SwipeBackView extends FrameLayout {
    private View content;
    private OnSwipeListener onSwipeListener;
    private final int touchSlop;
    private final int minFling;
    private VelocityTracker velocityTracker;
    private float startX, startY;
    private boolean swipeOn, dragging;

    public SwipeBackView(Context context) {
        super(context);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        // A fling must be four times the system's minimum velocity, in pixels per second.
        minFling = configuration.getScaledMinimumFlingVelocity() * 4;
    }

    public void setContent(View content, OnSwipeListener onSwipeListener) {
        this.content = content;
        this.onSwipeListener = onSwipeListener;
        addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startX = ev.getX();
                startY = ev.getY();
                dragging = false;
                // The setting is read at each down, so a change applies from the next gesture.
                swipeOn = AppSettings.backSwipe && content != null;
                // Clearing drops the velocities left over from the previous gesture.
                if (velocityTracker != null) velocityTracker.clear();
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getX() - startX;
                // Only a rightward move qualifies: dx past the slop and more than twice the
                // vertical move. For example, with slop 24, dx 30 and dy 10 qualifies, but dx 30
                // and dy 20 does not.
                if (swipeOn && dx > touchSlop && dx > Math.abs(ev.getY() - startY) * 2) {
                    dragging = true;
                    // The start is reset at takeover, so the content starts moving from 0 instead
                    // of jumping by the slop.
                    startX = ev.getX();
                }
                break;
        }
        // Once this returns true, the child that held the gesture gets ACTION_CANCEL, and the rest
        // of the gesture comes to onTouchEvent.
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!dragging) return false;
        // The tracker sees only the events after takeover, so the velocity is that of the drag
        // itself.
        if (velocityTracker == null) velocityTracker = VelocityTracker.obtain();
        velocityTracker.addMovement(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                // Dragging back left of the start stops at 0; the page never moves left.
                content.setTranslationX(Math.max(0, ev.getX() - startX));
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                // 1000 gives pixels per second, the same unit as minFling.
                velocityTracker.computeCurrentVelocity(1000);
                // A cancel always springs back. On up, the page closes past a third of the width
                // (360 px on a 1080 px view) or on a fast enough rightward fling.
                boolean close = ev.getActionMasked() == MotionEvent.ACTION_UP
                        && (content.getTranslationX() > getWidth() / 3f || velocityTracker.getXVelocity() > minFling);
                if (close) {
                    content.animate().translationX(getWidth()).setDuration(200).setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // The animator keeps its listener for later animations, so it is
                            // cleared before the listener is told to close the screen.
                            content.animate().setListener(null);
                            if (onSwipeListener != null) onSwipeListener.onCloseScreen();
                        }
                    });
                } else {
                    // Clears any listener left on the animator so that a spring-back never
                    // triggers onCloseScreen.
                    content.animate().translationX(0).setDuration(200).setListener(null);
                }
                break;
        }
        return true;
    }

    public interface OnSwipeListener {
        void onCloseScreen();
    }
}
