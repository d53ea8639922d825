/*
 * Turns touches on a RecyclerView into tap and long-press callbacks that carry the touched row's
 * view and adapter position. The RecyclerView offers each touch to onInterceptTouchEvent, which
 * feeds it to a GestureDetector. The detector's callbacks find the child under the touch point and
 * call the listener. Interception always answers false, so the RecyclerView still scrolls, and the
 * other two hooks do nothing.
 */
package net.solveza.termin3.view.custom;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Reports taps and long presses on RecyclerView rows with the row's adapter position. Touches are
 * never consumed, so scrolling keeps working.
 */
public class RecyclerItemTouchListener implements RecyclerView.OnItemTouchListener {

    /**
     * Called without a null check, so it must be non-null once a tap or long press lands on a row.
     */
    private OnItemClickListener listener;
    private GestureDetector gestureDetector;

    public RecyclerItemTouchListener(Context context, final RecyclerView recyclerView, OnItemClickListener listener) {
        this.listener = listener;
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
                // findChildViewUnder gives null when the touch falls outside every row.
                // getChildAdapterPosition gives NO_POSITION for a child no longer bound to the
                // adapter. In both cases no callback is made.
                int position = child == null ? RecyclerView.NO_POSITION : recyclerView.getChildAdapterPosition(child);
                if (position != RecyclerView.NO_POSITION) {
                    RecyclerItemTouchListener.this.listener.OnItemClick(child, position);
                }
                // Returning true only tells the detector the tap was handled; the touch itself is
                // still not consumed.
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
                int position = child == null ? RecyclerView.NO_POSITION : recyclerView.getChildAdapterPosition(child);
                if (position != RecyclerView.NO_POSITION) {
                    RecyclerItemTouchListener.this.listener.OnItemLongClick(child, position);
                }
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        // The detector needs every event from ACTION_DOWN on to time the long press and to tell a
        // tap from a scroll.
        gestureDetector.onTouchEvent(e);
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }

    public interface OnItemClickListener {
        void OnItemClick(View view, int position);

        void OnItemLongClick(View view, int position);
    }
}
