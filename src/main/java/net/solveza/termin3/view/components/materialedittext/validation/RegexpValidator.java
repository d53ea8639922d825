/*
 * Accepts a text only when all of it matches a regular expression compiled once at construction.
 */
package net.solveza.termin3.view.components.materialedittext.validation;

import android.support.annotation.NonNull;

import java.util.regex.Pattern;

/**
 * Valid when the whole text matches the regular expression.
 */
public class RegexpValidator extends METValidator {

    private Pattern pattern;

    public RegexpValidator(@NonNull String errorMessage, @NonNull String regex) {
        super(errorMessage);
        // An invalid expression throws PatternSyntaxException here, not during validation.
        pattern = Pattern.compile(regex);
    }

    @Override
    public boolean isValid(@NonNull CharSequence text, boolean isEmpty) {
        // matches() needs the whole text: "\\d+" rejects "a1". isEmpty is ignored, so empty text
        // passes only if the pattern accepts it.
        return pattern.matcher(text).matches();
    }
}
