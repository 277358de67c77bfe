/*
 * Shrinks a bitmap to fit within a box, keeping its aspect ratio, and writes it to a file as a
 * JPEG at the given quality.
 */
package com.baidu.aip.fl.utils;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageUtil {
    /**
     * 等比缩放到 maxWidth x maxHeight 以内, 按 quality 存为 JPEG
     */
    public static void resize(Bitmap bitmap, File outputFile, int maxWidth, int maxHeight, int quality) throws IOException {
        // Capped at 1 so small images are never enlarged; e.g. 1280x720 into 640x480 gives
        // min(0.5, 0.667) = 0.5, so 640x360.
        float scale = Math.min(1f, Math.min((float) maxWidth / bitmap.getWidth(), (float) maxHeight / bitmap.getHeight()));
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale),
                Math.round(bitmap.getHeight() * scale), true);
        FileOutputStream out = new FileOutputStream(outputFile);
        try {
            scaled.compress(Bitmap.CompressFormat.JPEG, quality, out);
        } finally {
            // The file stream is closed even when compress throws.
            out.close();
        }
    }
}
