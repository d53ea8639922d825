/*
 * Lays items out in a line and tracks a snapped first position that moves in steps of seven items,
 * so a scroll ends with a whole week aligned to the start edge. Every scrollToPosition and
 * smoothScrollToPosition records its target as that position. The fling, move and window queries
 * all compute from the recorded position rather than from the children's actual offsets, except
 * that getPositionForMove also reads the first child. SnappyRecyclerView asks for
 * getPositionForFling after a fling and getPositionForMove after a drag ends, then smooth-scrolls
 * there, which records the new position in turn.
 */
package net.solveza.termin3.view.components.datescroller;

import android.content.Context;
import android.graphics.PointF;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;

import net.solveza.termin3.utils.LogUtil;

public class SnappyLinearLayoutManager
        extends LinearLayoutManager
        implements ISnappyLayoutManager
{
    /**
     * The time the smooth scroller takes to travel one inch; calculateSpeedPerPixel divides it by
     * densityDpi, so 150 / 480 gives about 0.31 ms per pixel.
     */
    private static final float MILLISECONDS_PER_INCH = 150f;
            // lower - faster
    private static final String TAG                  = LogUtil.calculateTag(SnappyLinearLayoutManager.class);
    private static final int DAYS_IN_WEEK            = 7;

    /**
     * Starts at 0 and holds the last requested scroll target, set at once even while an animation
     * is still running.
     */
    private int positionSnappedFirst;

    public SnappyLinearLayoutManager(Context context, int orientation,
                                     boolean reverseLayout)
    {
        super(context, orientation, reverseLayout);
    }

    @Override
    public void scrollToPosition(int position) {
        super.scrollToPosition(position);
        saveSnappedPosition(position);
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView,
                                       RecyclerView.State state, int position)
    {
        // SNAP_TO_START on both axes makes the target item end aligned to the left or top edge
        // instead of merely coming into view.
        RecyclerView.SmoothScroller smoothScroller =
                new LinearSmoothScroller(recyclerView.getContext()) {
                    // use with LinearLayout
                    @Override
                    protected int getHorizontalSnapPreference() {
                        return SNAP_TO_START;
                    }

                    // use with LinearLayout
                    @Override
                    protected int getVerticalSnapPreference() {
                        return SNAP_TO_START;
                    }

                    @Override
                    public PointF computeScrollVectorForPosition(int targetPosition) {
                        return SnappyLinearLayoutManager.this
                                .computeScrollVectorForPosition(targetPosition);
                    }

                    @Override
                    protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                        return MILLISECONDS_PER_INCH/displayMetrics.densityDpi;
                    }
                };
        smoothScroller.setTargetPosition(position);
        startSmoothScroll(smoothScroller);
        saveSnappedPosition(position);
    }

    private void saveSnappedPosition(int position) {
        positionSnappedFirst = position;
        Log.d(TAG, String.format("New snapped first position: %d", positionSnappedFirst));
    }

    /**
     * With no children attached, the answer is 0.
     */
    @Override
    public int getPositionForFling(int velocityX, int velocityY) {
        int   position;

        if (getChildCount() == 0) {
            position = 0;
        } else
        if (getOrientation() == HORIZONTAL) {
            position = calcPosForVelocity(velocityX);
        } else {
            position = calcPosForVelocity(velocityY);
        }
        return position;
    }

    /**
     * Steps one week from the snapped position: with it at 3, a negative velocity gives max(-4, 0)
     * = 0 and a positive one gives 10.
     */
    private int calcPosForVelocity(int velocity) {
        if (velocity < 0) {
            // to left
            return Math.max(this.positionSnappedFirst - DAYS_IN_WEEK, 0);
        } else {
            // to right
            return this.positionSnappedFirst + DAYS_IN_WEEK;
        }
    }

    @Override
    public int getPositionForMove() {
        int pos;
        int delta;
        int result;

        if (getChildCount() == 0) {
            result = 0;
        } else {
            // The first attached child counts as passed once more than half of it is off the start
            // edge, so the next position is used instead.
            View firstChild = getChildAt(0);
            pos = getPosition(firstChild);
            if (getOrientation() == HORIZONTAL) {
                if (firstChild.getRight() < firstChild.getMeasuredWidth()/2) {
                    pos++;
                }
            } else if (getOrientation() == VERTICAL) {
                if (firstChild.getBottom() < firstChild.getMeasuredHeight()/2) {
                    pos++;
                }
            }

            // round to the nearest whole week from the snapped position
            delta = Math.round(Math.abs(pos - positionSnappedFirst) / (float)DAYS_IN_WEEK);
            // Keeps the sign of the distance: with the snapped position at 14, pos 24 gives
            // round(10/7) = 1 and so 21, pos 25 gives round(11/7) = 2 and so 28, and pos 10 gives
            // 7.
            result = positionSnappedFirst
                     + (int)Math.signum(pos - positionSnappedFirst) * DAYS_IN_WEEK * delta;
        }
        return result;
    }

    @Override
    public int getPositionSnappedFirst() {
        return positionSnappedFirst;
    }

    @Override
    public int getPositionSnappedLast() {
        // The snapped window is seven items wide: a first position of 14 gives a last of 20 and a
        // center of 17.
        return positionSnappedFirst + DAYS_IN_WEEK - 1;
    }

    @Override
    public int getPositionSnappedCenter() {
        return (getPositionSnappedFirst() + getPositionSnappedLast()) / 2;
    }
}
