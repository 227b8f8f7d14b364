/*
 * Static Base64 helpers over Android's codec: decode reads the default alphabet, and encode writes
 * one line without wrapping.
 */
package com.rennemex.jfpalpay_v2_ui.util;

import android.util.Base64;

public final class Base64Util {
	private Base64Util() {
	}

	public static byte[] decode(String text) {
		return Base64.decode(text, Base64.DEFAULT);
	}

	public static String encode(byte[] data) {
		return Base64.encodeToString(data, Base64.NO_WRAP);
	}
}
