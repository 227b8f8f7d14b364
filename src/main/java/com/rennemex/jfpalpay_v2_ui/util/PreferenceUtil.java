/*
 * Keeps the SDK's settings in a single private SharedPreferences file. get and put each pick the
 * typed accessor through instanceof checks for Boolean, Integer, Long and Float, and treat
 * anything else as a String.
 */
package com.rennemex.jfpalpay_v2_ui.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's saved settings; a value's type is that of the default it is read with.
 */
public final class PreferenceUtil {
	private static final String FILE = "rennemex_pay_sdk";

	private PreferenceUtil() {
	}

	private static SharedPreferences preferences(Context context) {
		return context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
	}

	/**
	 * A default that matches none of the four types reaches the String cast. A null default reads
	 * as null when the key is absent, and a Double default throws ClassCastException there.
	 */
	public static Object get(Context context, String key, Object defaultValue) {
		SharedPreferences sp = preferences(context);
		if (defaultValue instanceof Boolean) {
			return sp.getBoolean(key, (Boolean) defaultValue);
		} else if (defaultValue instanceof Integer) {
			return sp.getInt(key, (Integer) defaultValue);
		} else if (defaultValue instanceof Long) {
			return sp.getLong(key, (Long) defaultValue);
		} else if (defaultValue instanceof Float) {
			return sp.getFloat(key, (Float) defaultValue);
		}
		return sp.getString(key, (String) defaultValue);
	}

	public static void put(Context context, String key, Object value) {
		SharedPreferences.Editor editor = preferences(context).edit();
		if (value instanceof Boolean) {
			editor.putBoolean(key, (Boolean) value);
		} else if (value instanceof Integer) {
			editor.putInt(key, (Integer) value);
		} else if (value instanceof Long) {
			editor.putLong(key, (Long) value);
		} else if (value instanceof Float) {
			editor.putFloat(key, (Float) value);
		} else {
			// A null value also lands here, and putString with null removes the key.
			editor.putString(key, (String) value);
		}
		// apply updates the in-memory values at once, so a following get sees the value, and it
		// writes to disk in the background.
		editor.apply();
	}
}
