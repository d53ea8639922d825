// Stand-in for jp.co.recruit_lifestyle.android.floatingview.FloatingView (FloatingView library as
// the app's local module had it, not served): a window that holds the caller's views and is
// dragged across the screen; a tap goes to the child, a drag moves the window.
package jp.co.recruit_lifestyle.android.floatingview;

import android.content.Context;
import android.graphics.PixelFormat;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.FrameLayout;

public class FloatingView extends FrameLayout {

    public interface DropListener {
        /** x, y: the window's top left corner on screen after the drop. */
        void droppedAt(int x, int y, boolean inTrash);
    }

    private final FloatingViewManager manager;
    private final WindowManager windowManager;
    private final WindowManager.LayoutParams params;
    private final int overMargin;
    private final int touchSlop;
    private int initX;
    private int initY;
    private DropListener dropListener;
    private boolean moving;
    private float downRawX;
    private float downRawY;
    private int downX;
    private int downY;

    FloatingView(Context context, FloatingViewManager manager, FloatingViewManager.Options options) {
        super(context);
        this.manager = manager;
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        overMargin = options.overMargin;
        initX = options.floatingViewX;
        initY = options.floatingViewY;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                        | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP | Gravity.LEFT;
        params.x = initX;
        params.y = initY;
    }

    WindowManager.LayoutParams getWindowParams() {
        return params;
    }

    public void setDropListener(DropListener dropListener) {
        this.dropListener = dropListener;
    }

    /** The position taken whenever the view is laid out at a new size. */
    public void setInitCoords(int x, int y) {
        initX = x;
        initY = y;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        post(new Runnable() {
            @Override
            public void run() {
                moveTo(initX, initY);
            }
        });
    }

    /** Keeps the view on screen, give or take the over margin. */
    private void moveTo(int x, int y) {
        final DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(metrics);
        params.x = Math.max(-overMargin, Math.min(x, metrics.widthPixels - getWidth() + overMargin));
        params.y = Math.max(-overMargin, Math.min(y, metrics.heightPixels - getHeight() + overMargin));
        windowManager.updateViewLayout(this, params);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return handleTouch(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        handleTouch(event);
        return true;
    }

    /** True while the touch is a drag, which then no longer reaches the children. */
    private boolean handleTouch(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downRawX = event.getRawX();
                downRawY = event.getRawY();
                downX = params.x;
                downY = params.y;
                moving = false;
                break;
            case MotionEvent.ACTION_MOVE:
                final float dx = event.getRawX() - downRawX;
                final float dy = event.getRawY() - downRawY;
                if (!moving && Math.hypot(dx, dy) > touchSlop) {
                    moving = true;
                    manager.onMoveStarted();
                }
                if (moving) {
                    moveTo(downX + (int) dx, downY + (int) dy);
                    manager.onMoved(this, params.x, params.y);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (moving) {
                    moving = false;
                    if (dropListener != null) {
                        dropListener.droppedAt(params.x, params.y, manager.isOverTrash());
                    }
                    manager.onDropped();
                }
                break;
        }
        return moving;
    }
}
