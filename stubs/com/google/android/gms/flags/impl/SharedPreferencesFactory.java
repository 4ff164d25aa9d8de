// Stand-in for Google Play services' SharedPreferencesFactory (not served here): hands on to the app's
// own default shared preferences.
package com.google.android.gms.flags.impl;

import android.content.Context;
import android.content.SharedPreferences;

public final class SharedPreferencesFactory {
    private SharedPreferencesFactory() {}

    public static SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }
}
