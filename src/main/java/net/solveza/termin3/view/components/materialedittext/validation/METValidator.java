package net.solveza.termin3.view.components.materialedittext.validation;

import android.support.annotation.NonNull;

/**
 * A check of a text field's content with the message shown as the field's error when it fails.
 */
public abstract class METValidator {

    protected String errorMessage;

    public METValidator(@NonNull String errorMessage) {
        this.errorMessage = errorMessage;
    }

    /**
     * Takes effect at the next failed check, because the message is read when a check fails.
     */
    public void setErrorMessage(@NonNull String errorMessage) {
        this.errorMessage = errorMessage;
    }

    @NonNull
    public String getErrorMessage() {
        return this.errorMessage;
    }

    /**
     * @param text    the field's text
     * @param isEmpty whether the text is empty
     */
    public abstract boolean isValid(@NonNull CharSequence text, boolean isEmpty);
}
