package net.solveza.termin3.view.components.tabs;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.solveza.termin3.R;

/**
 * Tab strip for a ViewPager: one tab per page titled by the adapter's getPageTitle, an underline
 * that follows the pager, and a tap on a tab selects its page. Text and underline are white on
 * the primary colour unless the layout gives the view another background.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    private final TabStrip tabStrip;
    private boolean distributeEvenly;

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        // Lets the strip stretch to full width when the tabs are narrower, which evenly weighted
        // tabs need.
        setFillViewport(true);
        // A background set in the layout is kept.
        if (getBackground() == null) {
            setBackgroundResource(R.color.primary_color);
        }
        tabStrip = new TabStrip(context);
        addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    /**
     * True gives every tab the same width; must be set before setViewPager.
     */
    public void setDistributeEvenly(boolean distributeEvenly) {
        this.distributeEvenly = distributeEvenly;
    }

    /**
     * Builds the tabs from the pager's adapter, which must be set already.
     */
    public void setViewPager(final ViewPager viewPager) {
        // Rebuilds from scratch, so calling it again replaces the tabs instead of adding to them.
        tabStrip.removeAllViews();
        PagerAdapter adapter = viewPager.getAdapter();
        // 16 dp in pixels.
        int padding = Math.round(16 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < adapter.getCount(); i++) {
            TextView tab = new TextView(getContext());
            tab.setText(adapter.getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            tab.setTypeface(Typeface.DEFAULT_BOLD);
            tab.setAllCaps(true);
            tab.setTextColor(Color.WHITE);
            tab.setPadding(padding, padding, padding, padding);
            if (distributeEvenly) {
                // Width 0 with weight 1 shares the strip equally among the tabs.
                tab.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
            }
            final int position = i;
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewPager.setCurrentItem(position);
                }
            });
            tabStrip.addView(tab);
        }

        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                tabStrip.onPageScrolled(position, positionOffset);
                View tab = tabStrip.getChildAt(position);
                if (tab != null) {
                    // Keeps the strip scrolled along with the pager. A tab at left 200 with width
                    // 120, halfway through (0.5), scrolls to 260.
                    smoothScrollTo(tab.getLeft() + Math.round(positionOffset * tab.getWidth()), 0);
                }
            }
        });
        // Places the underline on the current page before any scroll event arrives.
        tabStrip.onPageScrolled(viewPager.getCurrentItem(), 0);
    }

    /**
     * The row of tabs; draws the underline below the selected tab, moving towards the next one
     * while the pager is dragged.
     */
    private static class TabStrip extends LinearLayout {

        private final Paint indicatorPaint = new Paint();
        private final int indicatorHeight;
        private int selectedPosition;
        private float selectionOffset;

        TabStrip(Context context) {
            super(context);
            // LinearLayout skips onDraw by default, which would hide the underline.
            setWillNotDraw(false);
            indicatorPaint.setColor(Color.WHITE);
            // 3 dp in pixels.
            indicatorHeight = Math.round(3 * getResources().getDisplayMetrics().density);
        }

        void onPageScrolled(int position, float positionOffset) {
            selectedPosition = position;
            selectionOffset = positionOffset;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            View selected = getChildAt(selectedPosition);
            // Nothing is drawn when there are no tabs yet or the position is past the last tab.
            if (selected == null) {
                return;
            }
            float left = selected.getLeft();
            float right = selected.getRight();
            View next = getChildAt(selectedPosition + 1);
            // Interpolates both edges. Selected at 0..100, next at 100..260 and offset 0.25 give
            // an underline from 25 to 140.
            if (next != null && selectionOffset > 0) {
                left += selectionOffset * (next.getLeft() - left);
                right += selectionOffset * (next.getRight() - right);
            }
            canvas.drawRect(left, getHeight() - indicatorHeight, right, getHeight(), indicatorPaint);
        }
    }
}
