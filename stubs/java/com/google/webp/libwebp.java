// Stand-in for libwebp's Java binding (com.google.webp.libwebp, the SWIG wrapper over libwebp's encoder), which ImageUtils calls only below API 23: hands the pixels on to Android's own WebP encoder (Bitmap.compress WEBP).
package com.google.webp;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

/**
 * The one encoder entry point the app calls.
 */
public class libwebp {

    /**
     * Encodes width x height RGBA pixels (4 bytes each, rows stride bytes apart) as a lossless WebP
     * file and returns its bytes. The pixels are in the layout Bitmap.copyPixelsToBuffer writes
     * for ARGB_8888.
     */
    public static byte[] WebPEncodeLosslessRGBA(byte[] rgba, int width, int height, int stride) {
        ByteBuffer pixels = ByteBuffer.allocate(width * height * 4);
        for (int row = 0; row < height; row++) {
            pixels.put(rgba, row * stride, width * 4);
        }
        pixels.rewind();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.copyPixelsFromBuffer(pixels);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Quality 100 is Android's lossless WebP (from API 29; the older encoders write their best lossy).
        bitmap.compress(Bitmap.CompressFormat.WEBP, 100, out);
        bitmap.recycle();
        return out.toByteArray();
    }
}
