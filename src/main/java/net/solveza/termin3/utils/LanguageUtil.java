/*
 * Turns locale codes of the form language_COUNTRY_variant into Locale objects. It also applies a
 * chosen locale to a context's resource configuration, so strings loaded through those resources
 * use that locale.
 */
package net.solveza.termin3.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;

import java.util.Locale;

public class LanguageUtil {

    public static void reloadResourceLocale(Context context, Locale locale) {
        Resources res = context.getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();
        conf.locale = locale;
        // The locale is applied together with the current display metrics, so later resource
        // lookups through this Resources use it.
        res.updateConfiguration(conf, dm);
    }

    public static Locale getLocaleFromString(String locale){
        // Serbian defaults to the Latin script
        if("sr".equals(locale)){
            // Example: "sr" becomes "sr_RS_Latn", which later splits into language sr, country RS
            // and variant Latn.
            locale += "_RS_Latn";
        }

        if (locale == null) {
            return null;
        }
        locale = locale.trim();
        // Any casing of "default", after trimming, returns the device locale.
        if (locale.toLowerCase().equals("default")) {
            return Locale.getDefault();
        }
        int languageIndex = locale.indexOf('_');
        String language;
        int countryIndex;
        String country;
        String variant;
        if (languageIndex == -1) {
            // No _ separator, so language is the whole string
            return new Locale(locale, "");
        } else {
            language = locale.substring(0, languageIndex);
            countryIndex = locale.indexOf('_', languageIndex + 1);
            if (countryIndex == -1) {
                // No second _ separator, so country is the rest of the string
                country = locale.substring(languageIndex + 1);
                return new Locale(language, country);
            } else {
                country = locale.substring(languageIndex + 1, countryIndex);
                // Everything after the second underscore is kept as the variant, even if it
                // contains more underscores.
                variant = locale.substring(countryIndex + 1);
                return new Locale(language, country, variant);
            }
        }
    }
}
