/*
 * Adds an ordered list of validators to an EditText. Validating runs them through the static
 * validate, which MaterialAutoCompleteTextView shares. The first failure sets the field's error to
 * that validator's message and stops; if all pass, the error is cleared.
 */
package net.solveza.termin3.view.components.materialedittext;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.solveza.termin3.view.components.materialedittext.validation.METValidator;

/**
 * EditText with validators; a failing validator's message is shown as the field's error.
 */
public class MaterialEditText extends AppCompatEditText {

    private List<METValidator> validators = new ArrayList<>();

    public MaterialEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MaterialEditText addValidator(METValidator validator) {
        validators.add(validator);
        return this;
    }

    /**
     * Runs the added validators in order; shows the first failing message, or clears the error.
     */
    public boolean validate() {
        return validate(this, validators);
    }

    /**
     * Checks with this validator alone, ignoring the added ones, but still sets or clears the
     * error.
     */
    public boolean validateWith(METValidator validator) {
        return validate(this, Collections.singletonList(validator));
    }

    static boolean validate(EditText editText, List<METValidator> validators) {
        CharSequence text = editText.getText();
        // Computed once and passed to every validator. With no validators, the error is cleared
        // and true is returned.
        boolean isEmpty = text.length() == 0;
        for (METValidator validator : validators) {
            if (!validator.isValid(text, isEmpty)) {
                editText.setError(validator.getErrorMessage());
                return false;
            }
        }
        editText.setError(null);
        return true;
    }
}
