/*
 * A recycler view that snaps when its layout manager implements ISnappyLayoutManager. A fling
 * becomes a smooth scroll to the position from getPositionForFling, and a drag released without a
 * fling smooth-scrolls to getPositionForMove. The registered SnappyRecyclerViewListener learns the
 * direction of each snapped fling, and otherwise the default fling is used.
 */
package net.solveza.termin3.view.components.datescroller;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import net.solveza.termin3.utils.LogUtil;

public final class SnappyRecyclerView
        extends RecyclerView
{
    /**
     * The platform's minimum fling speed, scaled for this context's display; slower velocities on
     * an axis are treated as zero.
     */
    private int                     mMinFlingVelocity;
    private SnappyRecyclerViewListener listener;
    private static final String TAG = LogUtil.calculateTag(SnappyRecyclerView.class);

    public SnappyRecyclerView(Context context) {
        this(context, null);
    }

    public SnappyRecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SnappyRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        ViewConfiguration vc;

        vc = ViewConfiguration.get(context);
        mMinFlingVelocity = vc.getScaledMinimumFlingVelocity();
    }

    @Override
    public boolean fling(int velocityX, int velocityY) {
        LinearLayoutManager  lm = (LinearLayoutManager) getLayoutManager();
        boolean              ret;

        // ignore velocities below the fling threshold
        if (Math.abs(velocityX) < mMinFlingVelocity) {
            velocityX = 0;
        }
        if (Math.abs(velocityY) < mMinFlingVelocity) {
            velocityY = 0;
        }

        // Returning false when both axes are zeroed tells the caller that no fling started.
        if (velocityX == 0 && velocityY == 0)
        {
            ret = false;
        } else {

            Log.d(TAG, "fling");


            // The smooth scroll replaces the momentum fling. The listener gets +1 for a positive
            // velocity on the layout's axis and -1 otherwise.
            if (lm instanceof ISnappyLayoutManager) {
                // here snapping occures
                super.smoothScrollToPosition(
                        ((ISnappyLayoutManager) getLayoutManager()).getPositionForFling(velocityX, velocityY)
                        );
                if (null != listener) {
                    if (lm.getOrientation() == HORIZONTAL) {
                        listener.onFling(velocityX > 0 ? 1 : -1);}
                    if (lm.getOrientation() == VERTICAL) {
                        listener.onFling(velocityY > 0 ? 1 : -1);}
                }
                ret = true;
            } else {
                ret = super.fling(velocityX, velocityY);
            }

        }
        return ret;
    }



    @Override
    public boolean onTouchEvent(MotionEvent e) {
        boolean      ret;
        LayoutManager lm;

        ret = super.onTouchEvent(e);
        lm  = getLayoutManager();
        if (lm instanceof ISnappyLayoutManager) {
            if ((e.getAction() == MotionEvent.ACTION_UP)
                    || (e.getAction() == MotionEvent.ACTION_CANCEL) )
            {
                // A fling started during super.onTouchEvent leaves the view settling rather than
                // idle, so this snap runs only for a release that did not fling.
                if (getScrollState() == SCROLL_STATE_IDLE) {
                    // here snapping occures
                    smoothScrollToPosition(((ISnappyLayoutManager) lm).getPositionForMove());}
             }
        }
        return ret;
    }

    public void setSnappyRecyclerViewListener(SnappyRecyclerViewListener listener) {
        this.listener = listener;
    }

    public interface SnappyRecyclerViewListener {
        void onFling(final int direction);
    }
}
