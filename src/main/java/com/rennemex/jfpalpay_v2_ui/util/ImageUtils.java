package com.rennemex.jfpalpay_v2_ui.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public final class ImageUtils {
	private static final int QR_SIZE = 400;

	private ImageUtils() {
	}

	/** The QR code of content, or null when it cannot be encoded. */
	public static Bitmap createQrCode(String content) {
		try {
			BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, QR_SIZE, QR_SIZE);
			int[] pixels = new int[QR_SIZE * QR_SIZE];
			for (int y = 0; y < QR_SIZE; y++) {
				for (int x = 0; x < QR_SIZE; x++) {
					pixels[y * QR_SIZE + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
				}
			}
			return Bitmap.createBitmap(pixels, QR_SIZE, QR_SIZE, Bitmap.Config.ARGB_8888);
		} catch (WriterException | IllegalArgumentException e) {
			return null;
		}
	}

	/**
	 * Draws the view into a bitmap; a width or height below 1 takes the view's measured one, a null
	 * config ARGB_8888. Null when the view has no size.
	 */
	public static Bitmap createBitmapFromView(View view, Bitmap.Config config, int width, int height) {
		int w = width > 0 ? width : view.getMeasuredWidth();
		int h = height > 0 ? height : view.getMeasuredHeight();
		if (w <= 0 || h <= 0) {
			return null;
		}
		Bitmap bitmap = Bitmap.createBitmap(w, h, config == null ? Bitmap.Config.ARGB_8888 : config);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	/** Saves the bitmap as name.png in the app's folder dir; its path, or the error. */
	public static String saveBitmap(Context context, Bitmap bitmap, String name, String dir) {
		File file = new File(context.getExternalFilesDir(dir), name + ".png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			return file.getAbsolutePath();
		} catch (IOException e) {
			return e.getMessage();
		}
	}
}
