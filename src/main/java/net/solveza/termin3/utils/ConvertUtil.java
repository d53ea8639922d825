/*
 * Converts between a duration in whole minutes and text of the form hours:minutes, or bare minutes
 * when under an hour.
 */
package net.solveza.termin3.utils;

public class ConvertUtil {

    @Deprecated
    public static String durationIntToString(Integer duration){
        String durationString = null;

        if(duration!=null){
            int hours = (int) Math.floor(duration / 60);
            int minutes = duration-hours*60;

            // Example: 135 gives hours 2 and minutes 15, so "2:15"; 45 gives "45"; null returns
            // null.
            durationString = (hours > 0) ? hours+":"+minutes : String.valueOf(minutes);
        }

        return durationString;
    }

    @Deprecated
    public static int durationStringToInt(String duration){
        int hours = 0;
        int minutes = 0;
        if (duration.contains(":")) {
            // Example: "2:15" gives 2*60+15 = 135; non-numeric parts throw NumberFormatException.
            hours = Integer.valueOf(duration.substring(0, duration.indexOf(":")));
            minutes = Integer.valueOf(duration.substring(duration.indexOf(":") + 1));
        } else {
            minutes = Integer.valueOf(duration);
        }
        minutes = hours*60+minutes;
        return minutes;
    }

}
