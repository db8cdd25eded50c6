package vn.valbetia.shopadmin.task.print.tool;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.nio.ByteBuffer;
import java.util.ArrayList;

public class BitmapToByte {
    // ESC/POS commands.
    public static final byte[] ALIGNMENT_LEFT = {0x1B, 0x61, 0};
    /**
     * GS v 0 with mode 0; the four size bytes and the image data follow.
     */
    public static final byte[] RASTER_BIT_IMAGE_NORMAL = {0x1D, 0x76, 0x30, 0};
    public static final byte[] FULL_COMMAND_PRINT_AND_DELETE_BUFFER = {0x0C};   //print and delete buffer
    public static final byte[] FULL_COMMAND_PRINT_AND_FEED_PAPER = {0x0A};      //line feed
    /**
     * GS V 66 0: feed to the cutting position, then cut.
     */
    public static final byte[] FULL_COMMAND_CUT_PAPER = {0x1D, 0x56, 0x42, 0};
    public static final byte[] FULL_COMMAND_INITIALIZE_PRINTER = {0x1B, 0x40};
    /**
     * ESC p 0 25 25: pulse drawer pin 2, where the last two bytes set the on and off times.
     */
    public static final byte[] FULL_COMMAND_OPEN_DRAWER = {0x1B, 0x70, 0x00, 0x19, 0x19};
    /**
     * Initializes the Bitmap to print
     *
     * @param bitmapToPrint Bitmap to print
     * @param printerPixel Printing width in pixels
     * @param chunkSizePixelHeight Maximum number of rows per chunk
     * @return ArrayList of Byte Arrays
     */
    public ArrayList<byte[]> initBitmapForUSB(Bitmap bitmapToPrint, int printerPixel, int chunkSizePixelHeight) {
        // Returns null for a null bitmap or when the conversion throws a RuntimeException.
        if(bitmapToPrint == null) return null;
    	int imageHeightToPrint;
        byte[] bytesToPrint;

        try {
            bytesToPrint = bitmap2printerData(bitmapToPrint, printerPixel);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        }
        
        // This is the same computation bitmap2printerData uses, so the row count matches the
        // length of the data.
        imageHeightToPrint = getBitmapHeight(bitmapToPrint, printerPixel);

        return printRasterBitImageForUsb(bytesToPrint, printerPixel, imageHeightToPrint, chunkSizePixelHeight);
    }

    public byte[] bitmap2printerData(Bitmap bitmap, int printerWidthPixels) {
        int bitmapHeight = getBitmapHeight(bitmap, printerWidthPixels);
        return bitmap2Bytes(bitmap, printerWidthPixels, bitmapHeight, true);
    }

    public int getBitmapHeight(Bitmap bitmap, int printerWidthPixels) {
        // The height is scaled by the same factor as the width to keep the aspect ratio, then
        // truncated. For example, 1000x1500 at 576 px gives 864 rows.
        double scale = printerWidthPixels / (double) bitmap.getWidth();
        return (int) (scale * bitmap.getHeight());
    }

    /**
     * This method divides the image data into chunks and builds the print commands for them.
     *
     * @param bytesToPrint Bitmap to be sent as Bytes
     */
    private ArrayList<byte[]> printRasterBitImageForUsb(byte[] bytesToPrint, int printerWidthPixel,
    		int imageHeight, int chunkSizePixelHeight) {
    	ArrayList<byte[]> listCommand = new ArrayList<byte[]>();
        int offset = 0;
        int numberChunks = 1;
        // There is one chunk per full chunkSizePixelHeight plus one for the rest. For example,
        // 2500 rows in chunks of 1000 give 3 chunks of 1000, 1000 and 500 rows.
        if (imageHeight > chunkSizePixelHeight) {
            numberChunks += ((imageHeight - 1) / chunkSizePixelHeight);
        }

        int bytesPerLine = bytesOfWidth(printerWidthPixel);

        for (int i = 0; i < numberChunks; i++) {

            int rowsInThisChunk;

            if (imageHeight > chunkSizePixelHeight * (i + 1)) {
                rowsInThisChunk = chunkSizePixelHeight;
            } else {
                rowsInThisChunk = imageHeight - chunkSizePixelHeight * i;
            }

            int bytesInThisChunk = bytesPerLine * rowsInThisChunk;

            byte[] chunkBytes = new byte[bytesInThisChunk];

            System.arraycopy(bytesToPrint, offset, chunkBytes, 0, bytesInThisChunk);
            // Only the last chunk is shorter, so the source offset always advances by a full
            // chunk.
            offset = offset + (bytesPerLine * chunkSizePixelHeight);

            // The size is 3 alignment bytes, 4 command bytes, 4 size bytes, the data, and 1
            // trailing print byte.
            ByteBuffer buf = ByteBuffer.allocate(ALIGNMENT_LEFT.length
                    + RASTER_BIT_IMAGE_NORMAL.length + 4 + bytesInThisChunk
                    + FULL_COMMAND_PRINT_AND_DELETE_BUFFER.length);

            buf.put(ALIGNMENT_LEFT);
            buf.put(RASTER_BIT_IMAGE_NORMAL);

            // Width in bytes, then height in rows, each as low byte then high byte. For 576 px and
            // 1662 rows: 72, 0, 126, 6.
            buf.put((byte) (bytesPerLine % 256));
            buf.put((byte) (bytesPerLine / 256));
            buf.put((byte) (rowsInThisChunk % 256));
            buf.put((byte) (rowsInThisChunk / 256));

            buf.put(chunkBytes);

            buf.put(FULL_COMMAND_PRINT_AND_DELETE_BUFFER);

            listCommand.add(buf.array().clone());
        }
        // Feed a line, cut the paper
        listCommand.add(FULL_COMMAND_PRINT_AND_FEED_PAPER);
        listCommand.add(FULL_COMMAND_CUT_PAPER);
        listCommand.add(FULL_COMMAND_PRINT_AND_DELETE_BUFFER);
        return listCommand;
    }

    public int bytesOfWidth(int printerWidthPixels) {
        // Rounds up to whole bytes: 576 px gives 72 and 580 px gives 73.
        return printerWidthPixels / 8
                + ((printerWidthPixels % 8 != 0) ? 1 : 0);
    }

    /**
     * Get the bits of the image.
     *
     * @param bitmapSrc             Bitmap to be read
     * @param printerWidthPixels    Printing width
     * @param targetHeight          Printing height
     * @param filter                Filter while scaling
     * @return Bits of the image
     */
    private byte[] bitmap2Bytes(Bitmap bitmapSrc, int printerWidthPixels,
    								int targetHeight, boolean filter) {
        Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmapSrc, printerWidthPixels, targetHeight, filter);

        Bitmap bitmap = Bitmap.createBitmap(
                scaledBitmap.getWidth(),
                scaledBitmap.getHeight(),
                Bitmap.Config.RGB_565);
        Paint paint = new Paint();
        // Dithering is off so the threshold below sees the drawn colours without added noise.
        paint.setDither(false);
        Paint whitePaint = new Paint();
        whitePaint.setColor(Color.WHITE);
        Canvas canvas = new Canvas();
        canvas.setBitmap(bitmap);
        // The white background is painted first so transparent areas of the source come out white
        // in the RGB_565 copy, which has no alpha.
        canvas.drawRect(0, 0, printerWidthPixels, targetHeight, whitePaint);
        canvas.drawBitmap(scaledBitmap, 0, 0, paint);
        // createScaledBitmap may return the source itself when no scaling is needed, and the
        // caller's bitmap must not be recycled.
        if (scaledBitmap.hashCode() != bitmapSrc.hashCode()) {
            scaledBitmap.recycle();
        }

        byte[] data = pixels2Bits(bitmap, printerWidthPixels, targetHeight);
        if (bitmapSrc.hashCode() != bitmap.hashCode()) {
            bitmap.recycle();
        }

        return data;
    }

    /**
     * Get the bits of the image
     *
     * @param bitmap                Bitmap to be read
     * @param printerWidthPixels    Printing width
     * @param targetHeight          Printing height
     * @return Bits of the image
     */
    private byte[] pixels2Bits(Bitmap bitmap, int printerWidthPixels, int targetHeight) {
        int byteIndex = 0;
        byte[] array = new byte[bytesOfWidth(printerWidthPixels) * targetHeight];
        for (int y = 0; y < targetHeight; y++) {
            int bitIndex = 0;
            for (int x = 0; x < printerWidthPixels; x++) {
                int pixel = bitmap.getPixel(x, y);
                int redValue = ((pixel >> 16) & 0xff);
                int greenValue = ((pixel >> 8) & 0xff);
                int blueValue = (pixel & 0xff);
                // A pixel counts as dark when any channel is below 226, so only near-white pixels
                // print blank.
                boolean dark = (redValue < 226) || (greenValue < 226)
                        || (blueValue < 226);
                // Dark pixels are printed (bit 1), light ones are left blank (bit 0).
                int bit = dark ? 1 : 0;
                // Rows are packed most significant bit first, so pixel column 0 lands in bit 7.
                // The array starts zeroed, so adding the shifted bit sets it. byte2Int keeps a
                // byte with bit 7 already set from counting as negative before the add.
                array[byteIndex] = (byte) (byte2Int(array[byteIndex]) + (bit << (7 - bitIndex)));
                if (bitIndex == 7) {
                    byteIndex++;
                    bitIndex = 0;
                } else {
                    bitIndex++;
                }
            }
            // A width that is not a multiple of 8 leaves a partly filled last byte. Moving to the
            // next byte makes each row start on a byte boundary, matching bytesOfWidth.
            if (bitIndex != 0) {
                byteIndex++;
            }
        }
        // This recycles the bitmap it reads, so callers must not use it afterwards.
        if (bitmap != null) {
            bitmap.recycle();
        }
        return array;
    }

    private static int byte2Int(byte b) {
        return (b >= 0) ? b : (256 + b);
    }

    /**
     * Initializes the Bitmap to print
     *
     * @param bitmapToPrint Bitmap to print
     * @param printerPixel Printing width in pixels
     * @return Raster image command
     */
    public byte[] initBitmapNotCutPaper(Bitmap bitmapToPrint, int printerPixel) {
        if(bitmapToPrint == null) return null;
    	int imageHeightToPrint;
        byte[] bytesToPrint;
        
        try {
            bytesToPrint = bitmap2printerData(bitmapToPrint, printerPixel);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        }
        
        imageHeightToPrint = getBitmapHeight(bitmapToPrint, printerPixel);

        return printRasterBitImageNotCut(bytesToPrint, printerPixel, imageHeightToPrint);
    }

    /**
     * This method divides the image data into chunks of at most 1662 rows and builds a raster
     * command for each; the commands of all chunks are returned one after another.
     *
     * @param bytesToPrint Bitmap to be sent as Bytes
     */
    private byte[] printRasterBitImageNotCut(byte[] bytesToPrint, int printerWidthPixel,
                                    int imageHeight) {
        int offset = 0;
        int numberChunks = 1;
        // This uses the same chunking as the USB path with a fixed 1662 rows, so 2000 rows give
        // chunks of 1662 and 338.
        if (imageHeight > 1662) {
            numberChunks += ((imageHeight - 1) / 1662);
        }

        int bytesPerLine = bytesOfWidth(printerWidthPixel);
        ByteBuffer buf = ByteBuffer.allocate(numberChunks * (ALIGNMENT_LEFT.length
                + RASTER_BIT_IMAGE_NORMAL.length + 4) + bytesPerLine * imageHeight);

        for (int i = 0; i < numberChunks; i++) {

            int rowsInThisChunk;

            if (imageHeight > 1662 * (i + 1)) {
                rowsInThisChunk = 1662;
            } else {
                rowsInThisChunk = imageHeight - 1662 * i;
            }

            int bytesInThisChunk = bytesPerLine * rowsInThisChunk;

            byte[] chunkBytes = new byte[bytesInThisChunk];

            System.arraycopy(bytesToPrint, offset, chunkBytes, 0, bytesInThisChunk);
            offset = offset + (bytesPerLine * 1662);

            // Unlike the USB path, no trailing print byte is added here.
            buf.put(ALIGNMENT_LEFT);
            buf.put(RASTER_BIT_IMAGE_NORMAL);

            buf.put((byte) (bytesPerLine % 256));
            buf.put((byte) (bytesPerLine / 256));
            buf.put((byte) (rowsInThisChunk % 256));
            buf.put((byte) (rowsInThisChunk / 256));

            buf.put(chunkBytes);
        }
        return buf.array();
    }

}
