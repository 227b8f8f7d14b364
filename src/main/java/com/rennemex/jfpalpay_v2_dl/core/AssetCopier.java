/*
 * Copies one packaged asset into a file in 8 KB chunks, overwriting any existing file. Both
 * streams close through try-with-resources, even when a read or write fails, and the IOException
 * reaches the caller.
 */
package com.rennemex.jfpalpay_v2_dl.core;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class AssetCopier {
    private AssetCopier() {
    }

    /**
     * Copies the asset to dir/name, replacing what is there.
     */
    public static void copy(Context context, String asset, String dir, String name) throws IOException {
        try (InputStream in = context.getAssets().open(asset);
             OutputStream out = new FileOutputStream(new File(dir, name))) {
            byte[] buf = new byte[8192];
            int len;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
        }
    }
}
