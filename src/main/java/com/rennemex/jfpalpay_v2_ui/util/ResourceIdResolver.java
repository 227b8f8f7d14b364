/*
 * Static helpers for the pay screens. They read screen pixels from DisplayMetrics, convert dp to
 * rounded pixels, look up drawables by name, pass background and layout-listener calls straight to
 * the view APIs, and open the system Bluetooth settings.
 */
package com.rennemex.jfpalpay_v2_ui.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Screen, size and resource helpers of the pay screens.
 */
public final class ResourceIdResolver {
	private ResourceIdResolver() {
	}

	/**
	 * {width, height, gap base}: the gap base is 20dp, half of it between pay type buttons.
	 */
	public static int[] getScreenSize(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		// The third entry is rounded by dp2px, so at density 2.0 the array ends with 40.
		return new int[]{dm.widthPixels, dm.heightPixels, dp2px(context, 20)};
	}

	/** The view's y on the screen. */
	public static float getViewOffset(View view) {
		int[] location = new int[2];
		view.getLocationOnScreen(location);
		// Index 1 of the location array is the top edge in screen pixels; index 0, the x value, is
		// dropped.
		return location[1];
	}

	public static int dp2px(Context context, float dp) {
		// Adding 0.5 before truncating rounds a positive value to the nearest pixel. For example,
		// 3dp at density 1.5 gives 4.5 + 0.5 = 5.0, which becomes 5.
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	public static int getDrawableId(Context context, String name) {
		// getIdentifier returns 0 when the package has no drawable with that name, so callers must
		// check for 0 before using the id.
		return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
	}

	public static void setBackground(View view, Drawable drawable) {
		view.setBackground(drawable);
	}

	public static void applyColorDrawable(View view, ColorDrawable drawable) {
		setBackground(view, drawable);
	}

	public static void removeOnGlobalLayoutListener(ViewTreeObserver observer,
			ViewTreeObserver.OnGlobalLayoutListener listener) {
		observer.removeOnGlobalLayoutListener(listener);
	}

	/** 打开蓝牙配对设置 */
	public static void openBluetoothSettings(Activity activity) {
		activity.startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS));
	}
}
