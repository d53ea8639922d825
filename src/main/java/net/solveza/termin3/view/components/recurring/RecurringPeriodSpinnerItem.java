/*
 * Plain mutable holder for one recurring-period choice: a key, a description text, and image and
 * color values kept as Integer. It does not override equals or hashCode, so two instances count as
 * equal only when they are the same object. Lookups by content have to compare keys explicitly.
 */
package net.solveza.termin3.view.components.recurring;

public class RecurringPeriodSpinnerItem {

    private String key;
    private String recurringPeriodDescription;
    /**
     * Integer rather than int, so this value may be null when no image is set.
     */
    private Integer recurringPeriodImage;
    private Integer recurringPeriodColor;

    /**
     * The recurringColor argument is stored in recurringPeriodColor; callers pass the values
     * positionally in this order.
     */
    public RecurringPeriodSpinnerItem(String key, String recurringPeriodDescription, Integer recurringPeriodImage, Integer recurringColor) {
        this.key = key;
        this.recurringPeriodDescription = recurringPeriodDescription;
        this.recurringPeriodImage = recurringPeriodImage;
        this.recurringPeriodColor = recurringColor;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getRecurringPeriodDescription() {

        return recurringPeriodDescription;
    }

    public void setRecurringPeriodDescription(String recurringPeriodDescription) {
        this.recurringPeriodDescription = recurringPeriodDescription;
    }

    public Integer getRecurringPeriodImage() {
        return recurringPeriodImage;
    }

    public void setRecurringPeriodImage(Integer recurringPeriodImage) {
        this.recurringPeriodImage = recurringPeriodImage;
    }

    public Integer getRecurringPeriodColor() {
        return recurringPeriodColor;
    }

    public void setRecurringPeriodColor(Integer recurringPeriodColor) {
        this.recurringPeriodColor = recurringPeriodColor;
    }
}
