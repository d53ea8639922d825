// Stand-in for jp.co.recruit_lifestyle.android.floatingview.FloatingViewManager (FloatingView
// library as the app's local module had it, not served): puts one floating view and a trash area
// into the window manager; dropping the view on the trash removes both.
package jp.co.recruit_lifestyle.android.floatingview;

import android.content.Context;
import android.graphics.PixelFormat;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

public class FloatingViewManager {

    private final Context context;
    private final FloatingViewListener listener;
    private final WindowManager windowManager;
    private final ImageView trashView;
    private final WindowManager.LayoutParams trashParams;
    private int fixedTrashIconId;
    private int actionTrashIconId;
    private int displayMode;
    private boolean overTrash;
    private FloatingView floatingView;

    public FloatingViewManager(Context context, FloatingViewListener listener) {
        this.context = context;
        this.listener = listener;
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        trashView = new ImageView(context);
        trashParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.TRANSLUCENT);
        trashParams.gravity = Gravity.TOP | Gravity.LEFT;
    }

    public void setFixedTrashIconImage(int resId) {
        fixedTrashIconId = resId;
        trashView.setImageResource(resId);
    }

    public void setActionTrashIconImage(int resId) {
        actionTrashIconId = resId;
    }

    /** 2 hides the floating view; 1 and 3 show it. */
    public void setDisplayMode(int displayMode) {
        // The library treats mode 3 as hiding the view while an app is in full screen, but this
        // stub only hides it for mode 2, so mode 3 keeps it visible at all times.
        this.displayMode = displayMode;
        if (floatingView != null) {
            floatingView.setVisibility(displayMode == 2 ? View.GONE : View.VISIBLE);
        }
    }

    public FloatingView createFloatingView(Options options) {
        floatingView = new FloatingView(context, this, options);
        setDisplayMode(displayMode);
        windowManager.addView(floatingView, floatingView.getWindowParams());
        trashView.setVisibility(View.GONE);
        windowManager.addView(trashView, trashParams);
        return floatingView;
    }

    public void removeAllViewToWindow() {
        if (floatingView != null) {
            windowManager.removeViewImmediate(floatingView);
            windowManager.removeViewImmediate(trashView);
            floatingView = null;
        }
    }

    /** The trash appears 32 dp above the middle of the bottom edge. */
    void onMoveStarted() {
        overTrash = false;
        trashView.setImageResource(fixedTrashIconId);
        trashView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        final DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(metrics);
        trashParams.x = (metrics.widthPixels - trashView.getMeasuredWidth()) / 2;
        trashParams.y = metrics.heightPixels - trashView.getMeasuredHeight() - (int) (32 * metrics.density);
        trashView.setVisibility(View.VISIBLE);
        windowManager.updateViewLayout(trashView, trashParams);
        listener.onMoveStarted();
    }

    /** The trash shows its action icon while the centre of the view is over it. */
    void onMoved(View view, int x, int y) {
        final int centreX = x + view.getWidth() / 2;
        final int centreY = y + view.getHeight() / 2;
        final boolean over = centreX >= trashParams.x && centreX <= trashParams.x + trashView.getMeasuredWidth()
                && centreY >= trashParams.y && centreY <= trashParams.y + trashView.getMeasuredHeight();
        if (over != overTrash) {
            overTrash = over;
            trashView.setImageResource(over ? actionTrashIconId : fixedTrashIconId);
        }
    }

    boolean isOverTrash() {
        return overTrash;
    }

    void onDropped() {
        trashView.setVisibility(View.GONE);
        if (overTrash) {
            removeAllViewToWindow();
            listener.onFinishFloatingView();
        }
    }

    public static class Options {
        int overMargin;
        int floatingViewX;
        int floatingViewY;

        /** How far the view may be moved past the screen edges, in pixels. */
        public Options withOverMargin(int overMargin) {
            this.overMargin = overMargin;
            return this;
        }

        public Options withFloatingViewX(int floatingViewX) {
            this.floatingViewX = floatingViewX;
            return this;
        }

        public Options withFloatingViewY(int floatingViewY) {
            this.floatingViewY = floatingViewY;
            return this;
        }
    }
}
