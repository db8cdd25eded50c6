// Stand-in for the Xprinter SDK's bitmap converter (net.posprinter.utils.BitmapToByteData): a
// bitmap to a one-bit raster, MSB = leftmost pixel, each row padded to whole bytes.
package net.posprinter.utils;

import android.graphics.Bitmap;
import android.graphics.Color;

public class BitmapToByteData {
    public enum BmpType {
        /** Floyd-Steinberg error diffusion on the luminance. */
        Dithering
    }

    /** Bit 1 where the pixel comes out dark; transparent pixels count as white. */
    static byte[] toRaster(Bitmap bitmap, BmpType type) {
        int w = bitmap.getWidth(), h = bitmap.getHeight(), rowBytes = (w + 7) / 8;
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        float[] lum = new float[w * h];
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            lum[i] = Color.alpha(p) == 0 ? 255f
                    : 0.299f * Color.red(p) + 0.587f * Color.green(p) + 0.114f * Color.blue(p);
        }
        byte[] raster = new byte[rowBytes * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int i = y * w + x;
                boolean dark = lum[i] < 128;
                float err = lum[i] - (dark ? 0 : 255);
                if (dark) raster[y * rowBytes + x / 8] |= (byte) (0x80 >> (x % 8));
                if (x + 1 < w) lum[i + 1] += err * 7 / 16;
                if (y + 1 < h) {
                    if (x > 0) lum[i + w - 1] += err * 3 / 16;
                    lum[i + w] += err * 5 / 16;
                    if (x + 1 < w) lum[i + w + 1] += err / 16;
                }
            }
        }
        return raster;
    }
}
