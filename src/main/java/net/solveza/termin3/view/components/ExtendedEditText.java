/*
 * Adds no behaviour to AppCompatEditText; its only constructor is the one layout inflation calls.
 */
package net.solveza.termin3.view.components;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;

/**
 * Edit text of ImageAndExtendedEditTextAndButton.
 */
public class ExtendedEditText extends AppCompatEditText {

    public ExtendedEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
