// Stand-in for com.oguzdev.circularfloatingactionmenu.library.SubActionButton (the circular
// floating action menu in the app's local variant, not served): a round 40 dp button around a
// content view.
package com.oguzdev.circularfloatingactionmenu.library;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.FrameLayout;

public class SubActionButton extends FrameLayout {

    SubActionButton(Context context) {
        super(context);
    }

    public static class Builder {

        private final Context context;
        private View contentView;
        private int theme;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setContentView(View contentView) {
            this.contentView = contentView;
            return this;
        }

        /** Theme 4 is the app's primary colour; any other is the light button. */
        public Builder setTheme(int theme) {
            this.theme = theme;
            return this;
        }

        public SubActionButton build() {
            final float dp = context.getResources().getDisplayMetrics().density;
            final SubActionButton button = new SubActionButton(context);
            final GradientDrawable background = new GradientDrawable();
            background.setShape(GradientDrawable.OVAL);
            background.setColor(theme == 4 ? 0xFF0091EA : 0xFFFAFAFA);
            button.setBackground(background);
            button.setLayoutParams(new FrameLayout.LayoutParams((int) (40 * dp), (int) (40 * dp)));

            final FrameLayout.LayoutParams contentParams = new FrameLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            final int margin = (int) (8 * dp);
            contentParams.setMargins(margin, margin, margin, margin);
            button.addView(contentView, contentParams);
            return button;
        }
    }
}
