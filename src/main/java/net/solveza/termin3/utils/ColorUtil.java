package net.solveza.termin3.utils;

import android.graphics.Color;

public class ColorUtil {

    /**
     * Returns an ARGB int with alpha replaced by percent. Non-'#' colors are passed to
     * Color.parseColor unchanged and keep their own alpha.
     */
    public static int parseColorSetOpacity(String color, float percent){

        // Exceptions for bad percent
        if (percent > 1.0f || percent < 0.0f) {
            throw new IllegalArgumentException("Opacity percent must be between 0 and 1");
        }

        // Colors #rrggbb or #aarrggbb
        if(color.charAt(0) == '#'){

            // calculate - we know what percent is
            int numAlpha = (int)(255f * percent);

            // set alpha
            StringBuffer buf = new StringBuffer(color);
            if (color.length() == 7){
                // Left-padded to two digits as below, so an alpha under 16 stays one pair.
                String hex = Integer.toHexString(numAlpha).toUpperCase();
                buf.insert(1, ("00" + hex).substring(hex.length()));
                color = buf.toString();
            } else if (color.length() == 9){
                String hex = Integer.toHexString(numAlpha).toUpperCase();
                // Left-pads to two digits, e.g. "A" becomes "0A", and overwrites the existing
                // alpha pair.
                String newHex = ("00" + hex).substring(hex.length());
                buf.replace(1, 3, newHex);
                color = buf.toString();
            } else{
                throw new IllegalArgumentException("Unknown color");
            }
        }

        // Try to parse string to color
        return Color.parseColor(color);
    }

    public static String getString(int color) {
        // Hex of the full ARGB int with no padding, e.g. opaque red gives "#ffff0000", and an
        // alpha of zero drops leading digits.
        String unsignedHex = "#"+Integer.toHexString(color);
        return unsignedHex;
    }

}
