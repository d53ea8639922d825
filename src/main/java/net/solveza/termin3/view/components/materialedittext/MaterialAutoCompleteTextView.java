/*
 * Extends the autocomplete field with the validation of MaterialEditText and a tappable right-hand
 * icon. Validators are kept in adding order and run through the shared static validate.
 * setIconRight2 installs a tinted icon as the right compound drawable. onTouchEvent hands taps on
 * that icon to the listener instead of the text field.
 */
package net.solveza.termin3.view.components.materialedittext;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.annotation.DrawableRes;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatAutoCompleteTextView;
import android.util.AttributeSet;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

import net.solveza.termin3.R;
import net.solveza.termin3.view.components.materialedittext.validation.METValidator;

/**
 * AutoCompleteTextView with validators (as MaterialEditText) and a second, clickable icon at its
 * right end.
 */
public class MaterialAutoCompleteTextView extends AppCompatAutoCompleteTextView {

    /**
     * Tint of the right icon per state: 0 neutral, 1 scheduled, 2 sent, 3 failed, 4 not set or
     * canceled.
     */
    private static final int[] ICON_RIGHT2_STATE_COLORS = {0, R.color.primary_color, R.color.green, R.color.red, R.color.gray800};

    private List<METValidator> validators = new ArrayList<>();
    private IconRight2Listener iconRight2Listener;

    public MaterialAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Returns this so calls can be chained.
     */
    public MaterialAutoCompleteTextView addValidator(METValidator validator) {
        validators.add(validator);
        return this;
    }

    /**
     * Uses the same rules as MaterialEditText: the first failing message becomes the error, and
     * passing clears it.
     */
    public boolean validate() {
        return MaterialEditText.validate(this, validators);
    }

    /**
     * state indexes ICON_RIGHT2_STATE_COLORS and must be 0 to 4. State 0 keeps the drawable's own
     * colours. Any left, top or bottom compound drawable is removed.
     */
    public void setIconRight2(@DrawableRes int iconRes, int state) {
        // mutate gives this icon its own state, so the tint does not recolour other users of the
        // drawable.
        Drawable icon = ContextCompat.getDrawable(getContext(), iconRes).mutate();
        if (ICON_RIGHT2_STATE_COLORS[state] != 0) {
            icon.setColorFilter(ContextCompat.getColor(getContext(), ICON_RIGHT2_STATE_COLORS[state]), PorterDuff.Mode.SRC_ATOP);
        }
        setCompoundDrawablesWithIntrinsicBounds(null, null, icon, null);
    }

    public void setIconRight2Listener(IconRight2Listener iconRight2Listener) {
        this.iconRight2Listener = iconRight2Listener;
    }

    /**
     * A touch on the right icon is consumed; lifting the finger there calls the listener.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Drawable icon = getCompoundDrawables()[2];
        // The hit zone is the icon's width inside the right padding. For example, width 600,
        // padding 20 and icon 48 give x of 532 or more. Without a listener, every touch reaches
        // normal text handling.
        if (icon != null && iconRight2Listener != null
                && event.getX() >= getWidth() - getPaddingRight() - icon.getBounds().width()) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                iconRight2Listener.onClicked(getContext());
            }
            // Consuming the down event as well keeps the following up event coming to this view,
            // and keeps the tap from moving the cursor.
            return true;
        }
        return super.onTouchEvent(event);
    }

    public interface IconRight2Listener {
        void onClicked(Context context);
    }
}
