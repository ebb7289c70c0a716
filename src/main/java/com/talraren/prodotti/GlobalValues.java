/*
 * Each getter loads from the preferences file lazily, on the first call that has a non-null
 * context while the cached value is unset. Each setter updates memory first and writes through
 * only when a context is given. Because the cache is checked before the preferences, a value set
 * in this process overrides the stored one.
 */
package com.talraren.prodotti;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Process-wide static state. Country, locale and the sound flag are cached in memory and persisted
 * in "talraren.prefs". The scanned code lives in memory only.
 */
public class GlobalValues {

    /**
     * This value is never written to preferences. It is cleared only by passing null to
     * setScannedCode.
     */
    private static String gScannedCode = null;

    private static boolean gPlaySound = true;

    private static final String TALRAREN_PREFERENCES = "talraren.prefs";
    private static final String PREF_COUNTRY = "country";
    private static final String PREF_LOCALE = "locale";
    private static final String PREF_SOUND = "sounds";

    private static String gCountry = null;
    private static String gLocale = null;
    /**
     * This stays true until the first load or an explicit set. Clearing it in setPlaySound stops a
     * later getPlaySound from replacing the new value with the stored one, even when the value was
     * set without a context.
     */
    private static boolean gInitSound = true;

    public static void setScannedCode(String code) {
        gScannedCode = code;
    }

    public static String getScannedCode() {
        return gScannedCode;
    }

    public static void setPlaySound(Context ctx, boolean value) {
        gPlaySound = value;
        if(ctx != null) {
            SharedPreferences prefs = ctx.getSharedPreferences(TALRAREN_PREFERENCES,Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(PREF_SOUND, gPlaySound);
            editor.apply();
        }
        gInitSound = false;
    }

    public static boolean getPlaySound(Context ctx) {
        // With a null context, this returns the default true and leaves the flag set, so a later
        // call with a context still loads the stored value.
        if(gInitSound && ctx != null) {
            gInitSound = false;
            SharedPreferences prefs = ctx.getSharedPreferences(TALRAREN_PREFERENCES,Context.MODE_PRIVATE);
            gPlaySound = prefs.getBoolean(PREF_SOUND, true);
        }
        return gPlaySound;
    }

    // Imposta country e locale
    public static void setCountryAndLocale(Context ctx, String country, String locale) {

        // Both values are reset first, so passing null or empty clears that cached value.
        gCountry = null;
        gLocale = null;
        if(country != null && !country.isEmpty()) {
            gCountry = country;
        }
        if(locale != null && !locale.isEmpty()) {
            gLocale = locale;
        }

        // The values are saved only when both are valid. If either is missing, the stored pair
        // stays the same while memory holds null. For example, setCountryAndLocale(ctx, "IT", "")
        // writes nothing, and a later getLocale(ctx) reloads the previously saved locale.
        if(gCountry != null && gLocale != null && ctx != null) {
            SharedPreferences prefs = ctx.getSharedPreferences(TALRAREN_PREFERENCES, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(PREF_COUNTRY, gCountry);
            editor.putString(PREF_LOCALE, gLocale);
            editor.apply();
        }
    }

    // Ritorna il country della countrySetting.
    public static String getCountry(Context ctx) {
        // While the cache is null, every call with a context reads the preferences again, and it
        // keeps doing so as long as the key is absent.
        if(gCountry == null && ctx != null) {
            SharedPreferences prefs = ctx.getSharedPreferences(TALRAREN_PREFERENCES,Context.MODE_PRIVATE);
            gCountry = prefs.getString(PREF_COUNTRY, null);
        }
        return gCountry;
    }

    // Ritorna la locale della countrySetting
    public static String getLocale(Context ctx) {
        if(gLocale == null && ctx != null) {
            SharedPreferences prefs = ctx.getSharedPreferences(TALRAREN_PREFERENCES,Context.MODE_PRIVATE);
            gLocale = prefs.getString(PREF_LOCALE, null);
        }
        return gLocale;
    }


}
