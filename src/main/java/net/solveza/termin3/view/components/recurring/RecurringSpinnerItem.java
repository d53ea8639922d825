/*
 * Serializable holder for one recurring-frequency choice: a code, short and detailed descriptions,
 * and image and color values kept as Integer. Equality and hashing depend only on the frequency
 * code. Items with the same code therefore match in collections and list lookups even when their
 * descriptions, image or color differ. All fields are String or Integer, so instances can be
 * serialized without extra handling.
 */
package net.solveza.termin3.view.components.recurring;

import java.io.Serializable;

public class RecurringSpinnerItem implements Serializable {

    /**
     * Identity of the item; equals and hashCode read only this field.
     */
    private String recurringFrequencyCode;

    private String recurringFrequencyDescription;

    private String recurringFrequencyDetailDescription;

    private Integer recurringFrequencyImage;

    private Integer recurringColor;

    public RecurringSpinnerItem(String recurringFrequencyCode, String recurringFrequencyDescription, String recurringFrequencyDetailDescription, Integer recurringFrequencyImage, Integer recurringColor) {
        this.recurringFrequencyCode = recurringFrequencyCode;
        this.recurringFrequencyDescription = recurringFrequencyDescription;
        this.recurringFrequencyDetailDescription = recurringFrequencyDetailDescription;
        this.recurringFrequencyImage = recurringFrequencyImage;
        this.recurringColor = recurringColor;
    }

    public String getRecurringFrequencyCode() {
        return recurringFrequencyCode;
    }

    public void setRecurringFrequencyCode(String recurringFrequencyCode) {
        this.recurringFrequencyCode = recurringFrequencyCode;
    }

    public String getRecurringFrequencyDescription() {
        return recurringFrequencyDescription;
    }

    public void setRecurringFrequencyDescription(String recurringFrequencyDescription) {
        this.recurringFrequencyDescription = recurringFrequencyDescription;
    }

    public String getRecurringFrequencyDetailDescription() {
        return recurringFrequencyDetailDescription;
    }

    public void setRecurringFrequencyDetailDescription(String recurringFrequencyDetailDescription) {
        this.recurringFrequencyDetailDescription = recurringFrequencyDetailDescription;
    }

    public Integer getRecurringFrequencyImage() {
        return recurringFrequencyImage;
    }

    public void setRecurringFrequencyImage(Integer recurringFrequencyImage) {
        this.recurringFrequencyImage = recurringFrequencyImage;
    }

    public Integer getRecurringColor() {
        return recurringColor;
    }

    public void setRecurringColor(Integer recurringColor) {
        this.recurringColor = recurringColor;
    }

    @Override
    public boolean equals(Object other) {
        // The && binds tighter than ?:, so the condition is the whole conjunction: the other
        // object is a RecurringSpinnerItem and both codes are non-null. Only then are the codes
        // compared with String.equals; in every other case the result is false. For example, codes
        // "W" and "W" match, while a null code on either side never matches.
        return (other instanceof RecurringSpinnerItem) &&
                ((getRecurringFrequencyCode() != null) && (((RecurringSpinnerItem)other).getRecurringFrequencyCode() != null)) ?
                (getRecurringFrequencyCode().equals(((RecurringSpinnerItem)other).getRecurringFrequencyCode())) : false;
    }

    @Override
    public int hashCode() {
        // A null code hashes to 0. Equal items always share the same code string, so they also get
        // the same hash.
        return (getRecurringFrequencyCode() == null) ? 0 : getRecurringFrequencyCode().hashCode();
    }
}
