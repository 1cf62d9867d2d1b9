/*
 * Static wrapper over the app's default SharedPreferences that stores string values, plus an age
 * check built on the stored age-gate entry. initPreferences must run before any other method, or
 * the static field is still null.
 */
package com.bradaza.tools;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class Preferences{
    
    private static SharedPreferences preferences;

    private static final int PREF_AGEGATE_MAX_AGE=12;    // > 12 = No COPPA

    public static final String PREF_AGEGATE="agate";
    public static final String PREF_SERVER_URL="server_url";

    
    public static void initPreferences(Context ctx) {
        preferences = PreferenceManager.getDefaultSharedPreferences(ctx);
    }
    
    /**
     * With replace false, an existing key keeps its value. apply updates the in-memory store at
     * once and writes to disk asynchronously.
     */
    public static void saveInPreferences(String name,String value,boolean replace) {
        if( !inPreferences(name) || replace) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(name, value);
            editor.apply();
        }
    }
    
    public static String getFromPreferences(String name) {
        // An absent key reads as an empty string.
        return preferences.getString(name, "");
    }
    
    public static boolean inPreferences(String name) {
        return preferences.contains(name);
    }
    
    public static void removeFromPreferences(String name) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove(name);
        editor.apply();
    }

    public static boolean isCoppaEnabled()
    {
        if( !inPreferences( PREF_AGEGATE) ) return false;

        boolean rtn=false;
        String ageString=getFromPreferences(PREF_AGEGATE);  
        try{
            // The stored age must parse as an int: "12" gives true and "13" gives false.
            // Non-numeric text throws, the exception is swallowed, and the result is false.
            int age=Integer.parseInt(ageString);
            if(age<=PREF_AGEGATE_MAX_AGE) rtn=true;
        }
        catch(Exception e){}
        
        return rtn;
    }    
    
}
