/*
 * Models a service stored in the org database as a document of type "service", with name, color,
 * shortcut and duration in minutes kept in the inherited properties map. The three-argument
 * constructor fills all four values and derives the shortcut from the name through
 * suggestShortcut.
 */
package net.solveza.termin3.model.couchdb.entities;

import com.couchbase.lite.Document;

import net.solveza.termin3.common.Enums;
import net.solveza.termin3.utils.CodeUtil;
import net.solveza.termin3.utils.StringUtil;

public class ServiceEntity extends CommonEntity {

    public static String FIELD_DURATION_MIN = "duration_min";
    public static String FIELD_COLOR = "color";
    public static String FIELD_SHORTCUT = "shortcut";
    public static String FIELD_NAME = "name";

    public ServiceEntity(Document doc) {
        super(doc);
    }

    public ServiceEntity() {
        super(Enums.DatabaseType.ORG);
        setType("service");
    }

    /**
     * The shortcut comes from the name, so "hair cut" stores "HC". A name for which
     * StringUtil.isEmpty holds stores a null shortcut.
     */
    public ServiceEntity (String name, String color, Integer duration){
        super(Enums.DatabaseType.ORG);
        setType("service");
        this.setName(name);
        this.setShortcut(suggestShortcut(name));
        this.setColor(color);
        this.setDurationMin(duration);
    }

    public String getColor() {
        return (String) properties.get(FIELD_COLOR);
    }

    public void setColor(String color) {
        properties.put(FIELD_COLOR, color);
    }

    /**
     * Returns null when unset; there is no default such as the 0 used for reminder offsets.
     */
    public Integer getDurationMin() {
        return (Integer)properties.get(FIELD_DURATION_MIN);
    }

    public void setDurationMin(Integer duration) {
        properties.put(FIELD_DURATION_MIN, duration);
    }

    public String getShortcut() {
        return (String) properties.get(FIELD_SHORTCUT);
    }

    public void setShortcut(String shortcut) {
        properties.put(FIELD_SHORTCUT, shortcut);
    }

    public String getName() {
        return (String) properties.get(FIELD_NAME);
    }

    public void setName(String name) {
        properties.put(FIELD_NAME, name);
    }

    /**
     * Builds up to two capital initials from the first two elements after the input passes through
     * StringUtil.replace2AndMoreSpaces and is split on single spaces. Any later words are ignored:
     * "deep tissue massage" gives "DT", and "massage" gives "M".
     */
    public static String suggestShortcut (String input){
        if (!StringUtil.isEmpty(input)) {
            String[] elements = StringUtil.replace2AndMoreSpaces(input).split(" ");

            if (elements.length > 1){
                // An element for which CodeUtil.isEmpty holds adds nothing, so the result can have
                // fewer than two letters.
                return (CodeUtil.isEmpty(elements[0]) ? "" : elements[0].substring(0,1).toUpperCase())
                        + (CodeUtil.isEmpty(elements[1]) ? "" : elements[1].substring(0,1).toUpperCase());
            } else if (elements.length == 1) {
                return CodeUtil.isEmpty(elements[0]) ? "" : elements[0].substring(0,1).toUpperCase();
            } else {
                // String.split drops trailing empty strings, so input made only of spaces yields
                // an array with no elements.
                return null; //for case "\s" string
            }
        }

        // Input for which StringUtil.isEmpty holds gets no shortcut.
        return null;
    }
}
