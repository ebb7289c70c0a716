/*
 * Keeps the sound flag, country and locale in static fields backed by a private SharedPreferences
 * file. The setters update the field and write the preference. The getters read the preference
 * only on first use, or while the cached value is still null, and otherwise return the cached
 * copy. The country name is the exception and is read from preferences on every call.
 */
package com.telrizo.talraren;

import android.content.Context;
import android.content.SharedPreferences;

public class GlobalValues {
    private static final String TALRAREN_PREFERENCES = "talraren.prefs";
    private static final String PREF_COUNTRY = "country";
    private static final String PREF_LOCALE = "locale";
    private static final String PREF_SOUND = "sounds";
    private static final String PREF_COUNTRY_NAME = "country_name";
    /**
     * Stays true until the sound flag has been loaded or set once; after that getPlaySound returns
     * gPlaySound without reading preferences.
     */
    private static boolean gInitSound = true;
    private static boolean gPlaySound = true;
    private static String gCountry;
    private static String gLocale;

    public static void setPlaySound(Context ctx, boolean playSound) {
        gPlaySound = playSound;
        if (ctx != null) {
            SharedPreferences prefs = ctx.getSharedPreferences(TALRAREN_PREFERENCES, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(PREF_SOUND, gPlaySound);
            editor.apply();
        }
        gInitSound = false;
    }

    public static boolean getPlaySound(Context ctx) {
        if (gInitSound && (ctx != null)) {
            gInitSound = false;
            SharedPreferences prefs = ctx.getSharedPreferences(TALRAREN_PREFERENCES, Context.MODE_PRIVATE);
            // Defaults to true when no sound setting has been saved yet.
            gPlaySound = prefs.getBoolean(PREF_SOUND, true);
        }
        return gPlaySound;
    }

    public static void setCountryAndLocale(Context ctx, String country, String locale, String countryName){
        // Both cached codes are cleared first, so passing a null country or locale leaves that
        // field null and skips saving. The next getter call then reloads it from preferences,
        // which still hold the earlier values.
        gCountry = null;
        gLocale = null;
        if(country != null) gCountry = country;
        if(locale != null) gLocale = locale;
        if ((gCountry != null) && (gLocale != null) && (ctx != null)) {
            SharedPreferences prefs = ctx.getSharedPreferences(TALRAREN_PREFERENCES, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(PREF_COUNTRY, gCountry);
            editor.putString(PREF_LOCALE, gLocale);
            if (countryName != null){
                editor.putString(PREF_COUNTRY_NAME, countryName);
            }
            editor.apply();
        }
    }

    public static String getCountry(Context ctx){
        if ((gCountry == null) && (ctx != null)) {
            SharedPreferences prefs = ctx.getSharedPreferences(TALRAREN_PREFERENCES, Context.MODE_PRIVATE);
            gCountry = prefs.getString(PREF_COUNTRY, null);
        }
        return gCountry;
    }

    public static String getLocale(Context ctx){
        if ((gLocale == null) && (ctx != null)) {
            SharedPreferences prefs = ctx.getSharedPreferences(TALRAREN_PREFERENCES, Context.MODE_PRIVATE);
            gLocale = prefs.getString(PREF_LOCALE, null);
        }
        return gLocale;
    }

    public static String getCountryName(Context ctx){
        if (ctx == null) return "";
        SharedPreferences prefs = ctx.getSharedPreferences(TALRAREN_PREFERENCES, Context.MODE_PRIVATE);
        return prefs.getString(PREF_COUNTRY_NAME, "");
    }
}
