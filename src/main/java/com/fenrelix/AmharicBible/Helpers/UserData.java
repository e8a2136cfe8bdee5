/*
 * Wraps the private "Userdata" SharedPreferences file with typed getters and setters that fall
 * back to per-key defaults. When no context is given, the constructor uses BibleApp.instance, and
 * getSharedPreference repeats that lookup lazily. An instance created before any context exists
 * therefore starts working once one does. Until then, getters return the defaults and put calls do
 * nothing.
 */
package com.fenrelix.AmharicBible.Helpers;

import android.content.Context;
import android.content.SharedPreferences;

import com.fenrelix.AmharicBible.BibleApp;

public final class UserData {
    private final String PREFS_NAME = "Userdata";
    private Context mContext;
    private SharedPreferences sharedPref;

    public UserData(Context context) {
        if (context == null && BibleApp.instance != null) {
            context = BibleApp.instance;
        }
        mContext = context;
        if (mContext != null)
            sharedPref = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        else
            sharedPref = null;
    }

    /**
     * Returns null only while both mContext and BibleApp.instance are null; every caller checks
     * for that.
     */
    private SharedPreferences getSharedPreference() {
        if (sharedPref == null) {
            if (mContext == null && BibleApp.instance != null) {
                mContext = BibleApp.instance;
            }
            if(mContext != null) {
                sharedPref = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            }
        }
        return sharedPref;
    }

    /**
     * Unknown keys read as 0.
     */
    private int intDefault(String key) {
        // For example, "bookId" reads as 40, "chapterId" as 1 and "contentFontSize" as 18 until a
        // value is stored.
        int defValue = 0;
        switch (key) {
            case "bookId":
                defValue = 40;
                break;
            case "chapterId":
                defValue = 1;
                break;
            case "contentFontSize":
                defValue = Constants.DEFAULT_FONT_SIZE;
                break;
        }
        return defValue;
    }

    /**
     * Only these three keys default to true; any other boolean key reads as false.
     */
    private boolean boolDefault(String key) {
        boolean defValue = false;
        switch (key) {
            case "useGeez":
            case "showDownloadDialog":
            case "hideNextPrevious":
                defValue = true;
                break;
        }
        return defValue;
    }

    public int getInt(String key) {
        int defaultValue = this.intDefault(key);
        int value = defaultValue;
        SharedPreferences sharedPreferences = this.getSharedPreference();
        // A missing key skips the read entirely and returns the default.
        if (sharedPreferences != null && sharedPreferences.contains(key)) {
            try {
                value = sharedPreferences.getInt(key, defaultValue);
            } catch (ClassCastException ex) {
                value = defaultValue;
                sharedPreferences.edit().remove(key).apply();
                sharedPreferences.edit().putInt(key, defaultValue).apply();
            }
        }
        return value;
    }

    public boolean getBool(String key) {
        boolean defaultValue = this.boolDefault(key);
        boolean value = defaultValue;
        SharedPreferences sharedPreferences = this.getSharedPreference();
        if (sharedPreferences != null && sharedPreferences.contains(key)) {
            try {
                value = sharedPreferences.getBoolean(key, defaultValue);
            } catch (ClassCastException ex) {
                value = defaultValue;
                sharedPreferences.edit().remove(key).apply();
                sharedPreferences.edit().putBoolean(key, defaultValue).apply();
            }
        }
        return value;
    }


    public String getString(String key) {
        // Strings have no per-key default, so a missing key or a value of another type reads as an
        // empty string.
        String defaultValue = "";
        String value = defaultValue;
        SharedPreferences sharedPreferences = this.getSharedPreference();
        if (sharedPreferences != null && sharedPreferences.contains(key)) {
            try {
                value = sharedPreferences.getString(key, defaultValue);
            } catch (ClassCastException ex) {
                value = defaultValue;
                sharedPreferences.edit().remove(key).apply();
                sharedPreferences.edit().putString(key, defaultValue).apply();
            }
        }
        return value;
    }

    /**
     * Each put writes asynchronously through apply and is silently dropped when no preferences can
     * be reached.
     */
    public void put(String key, int value) {
        SharedPreferences sharedPreferences = this.getSharedPreference();
        if(sharedPreferences != null)
            sharedPreferences.edit().putInt(key, value).apply();
    }

    public void put(String key, boolean value) {
        SharedPreferences sharedPreferences = this.getSharedPreference();
        if(sharedPreferences != null)
            sharedPreferences.edit().putBoolean(key, value).apply();
    }

    public void put(String key, String value) {
        SharedPreferences sharedPreferences = this.getSharedPreference();
        if(sharedPreferences != null)
            sharedPreferences.edit().putString(key, value).apply();
    }
}
