// Stand-in for com.oguzdev.circularfloatingactionmenu.library.FloatingActionButton (the circular
// floating action menu in the app's local variant, not served): the main round button; the caller
// places it.
package com.oguzdev.circularfloatingactionmenu.library;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

/**
 * Builds the round main button with the given background and layout params but does not attach it
 * to any window. The library's own button adds itself when built: to the window manager as a
 * system overlay, otherwise to the activity's content view. Callers of this stub must add the
 * button themselves.
 */
public class FloatingActionButton extends FrameLayout {

    FloatingActionButton(Context context) {
        super(context);
    }

    public static class Builder {

        private final Context context;
        private int backgroundResId;
        private boolean systemOverlay;
        private ViewGroup.LayoutParams layoutParams;

        public Builder(Context context) {
            this.context = context;
        }

        /** A 56 dp button in a window over other apps. */
        public static WindowManager.LayoutParams getDefaultSystemWindowParams(Context context) {
            final int size = (int) (56 * context.getResources().getDisplayMetrics().density);
            final WindowManager.LayoutParams params = new WindowManager.LayoutParams(size, size,
                    WindowManager.LayoutParams.TYPE_PHONE,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                    PixelFormat.TRANSLUCENT);
            params.gravity = Gravity.TOP | Gravity.LEFT;
            return params;
        }

        public Builder setBackgroundDrawable(int resId) {
            backgroundResId = resId;
            return this;
        }

        public Builder setSystemOverlay(boolean systemOverlay) {
            this.systemOverlay = systemOverlay;
            return this;
        }

        public Builder setLayoutParams(ViewGroup.LayoutParams layoutParams) {
            this.layoutParams = layoutParams;
            return this;
        }

        /** Without layout params an overlay button takes the default window params. */
        public FloatingActionButton build() {
            final FloatingActionButton button = new FloatingActionButton(context);
            button.setBackgroundResource(backgroundResId);
            if (layoutParams == null) {
                layoutParams = systemOverlay ? getDefaultSystemWindowParams(context)
                        : new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            }
            button.setLayoutParams(layoutParams);
            return button;
        }
    }
}
