/*
 * Debug logging under the tag "DLLog", with String.format-style arguments.
 */
package com.rennemex.jfpalpay_v2_dl.util;

import android.util.Log;

public final class DLLog {
    private DLLog() {
    }

    public static void log(String format, Object... args) {
        Log.d("DLLog", String.format(format, args));
    }
}
