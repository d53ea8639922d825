/*
 * Wraps a ScrollView so that touch scrolling can be switched off and a listener hears once per
 * scroll burst, when movement stops. Each scroll change reposts a 150 ms runnable. The first
 * change of a burst records the starting offset. When no change arrives for 150 ms, the runnable
 * ends the burst and reports both the final and the starting position. Disabling scrolling only
 * blocks touches; programmatic scrolls still reach onScrollChanged and are still reported.
 */
package net.solveza.termin3.view.components.terminpanel;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * ScrollView whose scrolling can be switched off (while a termin item is dragged) and which
 * reports the scroll position once scrolling has come to rest.
 */
public class ScrollViewLockable extends ScrollView {

    /**
     * Time without scroll changes after which the scroll counts as finished.
     */
    private static final int SCROLL_FINISHED_DELAY_MS = 150;

    /**
     * Defaults to true; when false both touch hooks return false without calling super.
     */
    private boolean scrollingEnabled = true;
    private ScrollViewListener scrollViewListener;
    /**
     * Offset before the first change of the current burst, reported as oldx/oldy.
     */
    private int scrollStartX, scrollStartY;
    /**
     * True from the first change of a burst until the runnable fires, so later changes in the same
     * burst keep the recorded start.
     */
    private boolean scrollPending;

    /**
     * Example: changes at 0, 100 and 200 ms make this run once, at 350 ms, reporting the offset
     * held before the change at 0 ms.
     */
    private final Runnable scrollFinished = new Runnable() {
        @Override
        public void run() {
            // Cleared before notifying, so a scroll the listener triggers begins a fresh burst.
            // With no listener only the flag is reset.
            scrollPending = false;
            if (scrollViewListener != null) {
                scrollViewListener.onScrollFinished(getScrollX(), getScrollY(), scrollStartX, scrollStartY);
            }
        }
    };

    public ScrollViewLockable(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollingEnabled(boolean enabled) {
        scrollingEnabled = enabled;
    }

    public void setScrollViewListener(ScrollViewListener scrollViewListener) {
        this.scrollViewListener = scrollViewListener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // The short-circuit skips super, so ScrollView never starts its own drag and the gesture
        // stays with the children.
        return scrollingEnabled && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return scrollingEnabled && super.onTouchEvent(ev);
    }

    @Override
    protected void onScrollChanged(int x, int y, int oldx, int oldy) {
        super.onScrollChanged(x, y, oldx, oldy);
        if (!scrollPending) {
            scrollPending = true;
            scrollStartX = oldx;
            scrollStartY = oldy;
        }
        // Removing the pending post before reposting is what debounces the burst into a single
        // report.
        removeCallbacks(scrollFinished);
        postDelayed(scrollFinished, SCROLL_FINISHED_DELAY_MS);
    }

    public interface ScrollViewListener {
        void onScrollFinished(int x, int y, int oldx, int oldy);
    }
}
