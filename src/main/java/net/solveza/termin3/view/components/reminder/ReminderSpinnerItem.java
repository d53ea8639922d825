/*
 * Serializable holder for one reminder option: a before-type key, short and detailed descriptions,
 * and image and color values kept as Integer. Equality and hashing depend only on beforeType. Two
 * items with the same beforeType therefore count as the same entry in collections, whatever their
 * descriptions, image or color.
 */
package net.solveza.termin3.view.components.reminder;

import java.io.Serializable;

public class ReminderSpinnerItem implements Serializable {

    /**
     * Identity of the item; equals and hashCode read only this field.
     */
    private String beforeType;

    private String beforeTypeDescription;

    private String beforeTypeDetailDescription;

    private Integer beforeTypeImage;

    private Integer reminderColor;

    public ReminderSpinnerItem(String beforeType, String beforeTypeDescription, String beforeTypeDetailDescription, Integer beforeTypeImage, Integer reminderColor) {
        this.beforeType = beforeType;
        this.beforeTypeDescription = beforeTypeDescription;
        this.beforeTypeDetailDescription = beforeTypeDetailDescription;
        this.beforeTypeImage = beforeTypeImage;
        this.reminderColor = reminderColor;
    }

    public String getBeforeType() {
        return beforeType;
    }

    public void setBeforeType(String beforeType) {
        this.beforeType = beforeType;
    }

    public String getBeforeTypeDescription() {
        return beforeTypeDescription;
    }

    public void setBeforeTypeDescription(String beforeTypeDescription) {
        this.beforeTypeDescription = beforeTypeDescription;
    }

    public String getBeforeTypeDetailDescription() {
        return beforeTypeDetailDescription;
    }

    public void setBeforeTypeDetailDescription(String beforeTypeDetailDescription) {
        this.beforeTypeDetailDescription = beforeTypeDetailDescription;
    }

    public Integer getBeforeTypeImage() {
        return beforeTypeImage;
    }

    public void setBeforeTypeImage(Integer beforeTypeImage) {
        this.beforeTypeImage = beforeTypeImage;
    }

    public Integer getReminderColor() {
        return reminderColor;
    }

    public void setReminderColor(Integer reminderColor) {
        this.reminderColor = reminderColor;
    }

    @Override
    public boolean equals(Object other) {
        // The && is evaluated before ?:, so both beforeType values must be non-null and the other
        // object a ReminderSpinnerItem before the strings are compared. Every other case returns
        // false, including any item whose beforeType is null.
        return (other instanceof ReminderSpinnerItem) &&
                ((getBeforeType() != null) && (((ReminderSpinnerItem)other).getBeforeType() != null)) ?
                (getBeforeType().equals(((ReminderSpinnerItem)other).getBeforeType())) : false;
    }

    @Override
    public int hashCode() {
        // A null beforeType hashes to 0. Equal items share the same string, so their hashes agree.
        return (getBeforeType() == null) ? 0 : getBeforeType().hashCode();
    }
}
