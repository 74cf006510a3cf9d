package com.galnodor.otalib.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Reads what the app keeps in its default SharedPreferences, such as "AESKey".
 */
public class EasySP {
    private static SharedPreferences mSp;

    public static void init(Context context) {
        // This is the file that PreferenceManager's default preferences use, where the tests put
        // "AESKey".
        mSp = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    public static String getString(String key, String defValue) {
        return mSp == null ? defValue : mSp.getString(key, defValue);
    }
}
