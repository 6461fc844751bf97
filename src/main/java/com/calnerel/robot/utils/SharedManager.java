/*
 * Wraps the default SharedPreferences with one put and one get. Each picks the typed accessor from
 * the runtime class name of the value or default passed in. Callers therefore choose the stored
 * type by the Java type of what they pass, as SMSUtils does with String session ids.
 */
package com.calnerel.robot.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class SharedManager {
    public static void putSharedPreferences(Context context,String key,Object value){
        // value must not be null, because its class is read first.
        String className=value.getClass().getSimpleName();
        SharedPreferences sharedPreferences= PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor=sharedPreferences.edit();
        // Only Integer, Boolean, String, Float and Long are stored; any other type, such as
        // Double, writes nothing, although commit still runs.
        if("Integer".equals(className)){
            editor.putInt(key, (int) value);
        }else if("Boolean".equals(className)){
            editor.putBoolean(key, (boolean) value);
        }else if("String".equals(className)){
            editor.putString(key, (String) value);
        }else if("Float".equals(className))
        {
            editor.putFloat(key, (float) value);
        }else if("Long".equals(className)){
            editor.putLong(key, (long) value);
        }
        // commit writes synchronously; its success flag is discarded.
        editor.commit();
    }

    public static Object getSharedPreferences(Context context,String key,Object defaultValue){
        // The default decides which getter runs, so passing "0" reads a String; if the key holds
        // another type, the SharedPreferences getter throws ClassCastException.
        String className=defaultValue.getClass().getSimpleName();
        SharedPreferences sharedPreferences= PreferenceManager.getDefaultSharedPreferences(context);
        if("Integer".equals(className)){
            return sharedPreferences.getInt(key,(int)defaultValue);
        }else if("Boolean".equals(className)){
            return sharedPreferences.getBoolean(key,(boolean)defaultValue);
        }else if("String".equals(className)){
            return sharedPreferences.getString(key,(String)defaultValue);
        }else if("Float".equals(className))
        {
            return sharedPreferences.getFloat(key,(float)defaultValue);
        }else if("Long".equals(className)){
            return sharedPreferences.getLong(key,(long)defaultValue);
        }else
        {
            // An unsupported default type returns null without reading the key.
            return null;
        }
    }

}
