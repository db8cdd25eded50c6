// Stand-in for the Xprinter SDK's TSC label command builder (net.posprinter.utils.DataForSendToPrinterTSC):
// each method returns one TSPL command line as bytes.
package net.posprinter.utils;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

public class DataForSendToPrinterTSC {

    public static byte[] sizeBydot(int width, int height) {
        return line("SIZE " + width + " dot," + height + " dot");
    }

    public static byte[] gapBymm(double gap, double offset) {
        return line("GAP " + num(gap) + " mm," + num(offset) + " mm");
    }

    public static byte[] cls() {
        return line("CLS");
    }

    public static byte[] direction(int direction) {
        return line("DIRECTION " + direction);
    }

    public static byte[] print(int copies) {
        return line("PRINT " + copies);
    }

    public static byte[] text(int x, int y, String font, int rotation, int xMul, int yMul, String content) {
        return line("TEXT " + x + "," + y + ",\"" + font + "\"," + rotation + "," + xMul + "," + yMul
                + ",\"" + content + "\"");
    }

    /**
     * BITMAP x,y,width in bytes,height,mode,raster. TSPL prints the 0 bits, so the raster is the
     * inverse of the dark-pixel map.
     */
    public static byte[] bitmap(int x, int y, int mode, Bitmap bitmap, BitmapToByteData.BmpType type) {
        byte[] raster = BitmapToByteData.toRaster(bitmap, type);
        for (int i = 0; i < raster.length; i++) raster[i] = (byte) ~raster[i];
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] head = ("BITMAP " + x + "," + y + "," + (bitmap.getWidth() + 7) / 8 + ","
                + bitmap.getHeight() + "," + mode + ",").getBytes(StandardCharsets.US_ASCII);
        out.write(head, 0, head.length);
        out.write(raster, 0, raster.length);
        out.write('\r');
        out.write('\n');
        return out.toByteArray();
    }

    private static String num(double value) {
        return value == Math.rint(value) ? String.valueOf((long) value) : String.valueOf(value);
    }

    private static byte[] line(String command) {
        return (command + "\r\n").getBytes(StandardCharsets.UTF_8);
    }
}
