// Stand-in for com.oguzdev.circularfloatingactionmenu.library.FloatingActionMenu (the circular
// floating action menu in the app's local variant, not served): opening puts each sub-action view
// in a window of its own on a quarter circle around the view it is attached to; closing removes
// them. Only the system-overlay form is made.
package com.oguzdev.circularfloatingactionmenu.library;

import android.content.Context;
import android.graphics.PixelFormat;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.List;

public class FloatingActionMenu {

    private final View mainActionView;
    private final List<View> subActionViews;
    private final List<WindowManager.LayoutParams> subActionParams;
    private final WindowManager windowManager;
    private final int radius;
    private boolean open;

    private FloatingActionMenu(Builder builder) {
        mainActionView = builder.mainActionView;
        subActionViews = builder.subActionViews;
        subActionParams = builder.subActionParams;
        windowManager = (WindowManager) builder.context.getSystemService(Context.WINDOW_SERVICE);
        radius = (int) (80 * builder.context.getResources().getDisplayMetrics().density);
    }

    public boolean isOpen() {
        return open;
    }

    public void toggle(boolean animated) {
        if (open) {
            close(animated);
        } else {
            open(animated);
        }
    }

    /**
     * The arc runs from the horizontal to the vertical, both pointing from the main view towards
     * the middle of the screen, so the buttons stay on screen at any edge.
     */
    private void open(boolean animated) {
        final int[] location = new int[2];
        mainActionView.getLocationOnScreen(location);
        final int centreX = location[0] + mainActionView.getWidth() / 2;
        final int centreY = location[1] + mainActionView.getHeight() / 2;
        final DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(metrics);
        final int horizontal = centreX > metrics.widthPixels / 2 ? -1 : 1;
        final int vertical = centreY > metrics.heightPixels / 2 ? -1 : 1;

        for (int i = 0; i < subActionViews.size(); i++) {
            final double angle = Math.toRadians(90.0 * i / Math.max(1, subActionViews.size() - 1));
            final WindowManager.LayoutParams params = subActionParams.get(i);
            params.x = centreX + (int) (horizontal * radius * Math.cos(angle)) - params.width / 2;
            params.y = centreY + (int) (vertical * radius * Math.sin(angle)) - params.height / 2;
            final View view = subActionViews.get(i);
            if (animated) {
                view.setAlpha(0f);
                view.animate().alpha(1f);
            }
            windowManager.addView(view, params);
        }
        open = true;
    }

    /** Closing is not animated. */
    public void close(boolean animated) {
        for (View view : subActionViews) {
            windowManager.removeViewImmediate(view);
        }
        open = false;
    }

    public static class Builder {

        private final Context context;
        private View mainActionView;
        private final List<View> subActionViews = new ArrayList<>();
        private final List<WindowManager.LayoutParams> subActionParams = new ArrayList<>();

        /**
         * systemOverlay is ignored, so sub-actions always get overlay windows; the library puts
         * them in the activity's view when it is false.
         */
        public Builder(Context context, boolean systemOverlay) {
            this.context = context;
        }

        public Builder attachTo(View mainActionView) {
            this.mainActionView = mainActionView;
            return this;
        }

        public Builder addSubActionView(View subActionView, int width, int height) {
            final WindowManager.LayoutParams params = new WindowManager.LayoutParams(width, height,
                    WindowManager.LayoutParams.TYPE_PHONE,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                    PixelFormat.TRANSLUCENT);
            params.gravity = Gravity.TOP | Gravity.LEFT;
            subActionViews.add(subActionView);
            subActionParams.add(params);
            return this;
        }

        public FloatingActionMenu build() {
            return new FloatingActionMenu(this);
        }
    }
}
