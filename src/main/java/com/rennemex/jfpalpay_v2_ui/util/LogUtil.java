/*
 * Formats the arguments with String.format and logs the text at debug level under one fixed tag.
 */
package com.rennemex.jfpalpay_v2_ui.util;

import android.util.Log;

public final class LogUtil {
	private LogUtil() {
	}

	public static void debug(String format, Object... args) {
		Log.d("RenneMexPay", String.format(format, args));
	}
}
