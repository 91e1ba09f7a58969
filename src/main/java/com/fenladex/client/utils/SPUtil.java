package com.fenladex.client.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * One SharedPreferences file of the given name; values are kept as text.
 */
public class SPUtil {
    private final SharedPreferences sp;

    public SPUtil(Context context, String name) {
        sp = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public void put(String key, Object value) {
        // Every value is stored as text, so put("x", 1) reads back "1". apply writes to disk
        // later, but reads see the value at once.
        sp.edit().putString(key, String.valueOf(value)).apply();
    }

    public Object get(String key, Object defaultValue) {
        // Always returns a String. A null default comes back as "null".
        return sp.getString(key, String.valueOf(defaultValue));
    }
}
