/*
 * Abstract hook that lets subclasses decide how a character sequence's length is counted.
 */
package net.solveza.termin3.view.components.materialedittext.validation;

public abstract class METLengthChecker {
    public abstract int getLength(CharSequence seq);
}
