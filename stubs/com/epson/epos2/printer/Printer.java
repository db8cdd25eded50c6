// Stand-in for the Epson ePOS2 SDK's printer (com.epson.epos2.printer.Printer). It connects to a
// "TCP:<address>" target on the raw printing port 9100, turns each add* call into ESC/POS bytes
// in a command buffer (text as UTF-8), and sendData writes that buffer to the printer at once.
package com.epson.epos2.printer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.epson.epos2.Epos2Exception;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class Printer {
    private static final int PORT = 9100;
    private static final int PARAM_DEFAULT = -2;
    private static final int DEFAULT_TIMEOUT_MS = 15000;

    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    private Socket socket;
    private ReceiveListener receiveListener;

    public Printer(int series, int lang, Context context) throws Epos2Exception {
        if (series < 0 || lang < 0) throw new Epos2Exception(Epos2Exception.ERR_PARAM);
    }

    public void connect(String target, int timeout) throws Epos2Exception {
        if (socket != null) throw new Epos2Exception(Epos2Exception.ERR_ILLEGAL);
        if (target == null || !target.startsWith("TCP:")) throw new Epos2Exception(Epos2Exception.ERR_PARAM);
        Socket s = new Socket();
        try {
            s.connect(new InetSocketAddress(target.substring(4), PORT),
                    timeout == PARAM_DEFAULT ? DEFAULT_TIMEOUT_MS : timeout);
        } catch (IOException | IllegalArgumentException e) {
            throw new Epos2Exception(Epos2Exception.ERR_CONNECT, e);
        }
        socket = s;
    }

    public void disconnect() throws Epos2Exception {
        if (socket == null) throw new Epos2Exception(Epos2Exception.ERR_ILLEGAL);
        try {
            socket.close();
        } catch (IOException e) {
            throw new Epos2Exception(Epos2Exception.ERR_DISCONNECT, e);
        } finally {
            socket = null;
        }
    }

    /** Writes the whole command buffer to the printer before returning; the buffer is kept. */
    public void sendData(int timeout) throws Epos2Exception {
        if (socket == null) throw new Epos2Exception(Epos2Exception.ERR_ILLEGAL);
        try {
            OutputStream out = socket.getOutputStream();
            buffer.writeTo(out);
            out.flush();
        } catch (IOException e) {
            throw new Epos2Exception(Epos2Exception.ERR_DISCONNECT, e);
        }
    }

    public void clearCommandBuffer() {
        buffer.reset();
    }

    public void setReceiveEventListener(ReceiveListener listener) {
        receiveListener = listener;
    }

    public void addText(String data) throws Epos2Exception {
        if (data == null) throw new Epos2Exception(Epos2Exception.ERR_PARAM);
        put(data.getBytes(StandardCharsets.UTF_8));
    }

    /** 0 left, 1 center, 2 right: ESC a n. */
    public void addTextAlign(int align) throws Epos2Exception {
        range(align, 0, 2);
        put(0x1B, 0x61, align);
    }

    /** Font A..E: ESC M n. */
    public void addTextFont(int font) throws Epos2Exception {
        range(font, 0, 4);
        put(0x1B, 0x4D, font);
    }

    /** Width and height 1..8 times: GS ! n. */
    public void addTextSize(int width, int height) throws Epos2Exception {
        range(width, 1, 8);
        range(height, 1, 8);
        put(0x1D, 0x21, ((width - 1) << 4) | (height - 1));
    }

    /** Reverse, underline, emphasis (GS B, ESC -, ESC E); colour is not a choice on this printer. */
    public void addTextStyle(int reverse, int ul, int em, int color) throws Epos2Exception {
        range(reverse, 0, 1);
        range(ul, 0, 1);
        range(em, 0, 1);
        put(0x1D, 0x42, reverse, 0x1B, 0x2D, ul, 0x1B, 0x45, em);
    }

    /** The language picks how text is encoded; this printer takes UTF-8 text for every language. */
    public void addTextLang(int lang) throws Epos2Exception {
        range(lang, 0, 7);
    }

    /** Feeds n lines: ESC d n. */
    public void addFeedLine(int line) throws Epos2Exception {
        range(line, 0, 255);
        put(0x1B, 0x64, line);
    }

    /** Line spacing in dots: ESC 3 n. */
    public void addLineSpace(int space) throws Epos2Exception {
        range(space, 0, 255);
        put(0x1B, 0x33, space);
    }

    /** 0 cut without feeding (GS V 1), 1 feed to the cutter and cut (GS V 66 0). */
    public void addCut(int type) throws Epos2Exception {
        range(type, 0, 1);
        if (type == 0) put(0x1D, 0x56, 0x01);
        else put(0x1D, 0x56, 0x42, 0x00);
    }

    public void addCommand(byte[] data) throws Epos2Exception {
        if (data == null) throw new Epos2Exception(Epos2Exception.ERR_PARAM);
        put(data);
    }

    /** Page-mode print area: ESC W x y dx dy, each two bytes low first. */
    public void addPageArea(int x, int y, int width, int height) throws Epos2Exception {
        range(x, 0, 65535);
        range(y, 0, 65535);
        range(width, 1, 65535);
        range(height, 1, 65535);
        put(0x1B, 0x57, x & 0xFF, x >> 8, y & 0xFF, y >> 8,
                width & 0xFF, width >> 8, height & 0xFF, height >> 8);
    }

    /**
     * CODE39 (type 6) only: GS H hri, GS f font, GS w width, GS h height, GS k 4 data NUL.
     */
    public void addBarcode(String data, int type, int hri, int font, int width, int height)
            throws Epos2Exception {
        if (data == null || data.isEmpty()) throw new Epos2Exception(Epos2Exception.ERR_PARAM);
        if (type != 6) throw new Epos2Exception(Epos2Exception.ERR_UNSUPPORTED);
        range(hri, 0, 3);
        range(font, 0, 1);
        range(width, 2, 6);
        range(height, 1, 255);
        put(0x1D, 0x48, hri, 0x1D, 0x66, font, 0x1D, 0x77, width, 0x1D, 0x68, height, 0x1D, 0x6B, 4);
        put(data.getBytes(StandardCharsets.US_ASCII));
        put(0x00);
    }

    /**
     * The area (x, y, width, height) of the bitmap as a GS v 0 raster, monochrome: a pixel prints
     * when its luminance is below the middle grey, shifted by brightness (1.0 keeps it).
     */
    public void addImage(Bitmap data, int x, int y, int width, int height, int color, int mode,
                         int halftone, double brightness, int compress) throws Epos2Exception {
        if (data == null || x < 0 || y < 0 || width < 1 || height < 1
                || x + width > data.getWidth() || y + height > data.getHeight()) {
            throw new Epos2Exception(Epos2Exception.ERR_PARAM);
        }
        double level = 128 * (brightness == PARAM_DEFAULT ? 1.0 : brightness);
        int rowBytes = (width + 7) / 8;
        byte[] raster = new byte[rowBytes * height];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int p = data.getPixel(x + col, y + row);
                double lum = 0.299 * Color.red(p) + 0.587 * Color.green(p) + 0.114 * Color.blue(p);
                if (Color.alpha(p) > 0 && lum < level) {
                    raster[row * rowBytes + col / 8] |= (byte) (0x80 >> (col % 8));
                }
            }
        }
        put(0x1D, 0x76, 0x30, 0x00, rowBytes & 0xFF, rowBytes >> 8, height & 0xFF, height >> 8);
        put(raster);
    }

    private static void range(int value, int min, int max) throws Epos2Exception {
        if (value < min || value > max) throw new Epos2Exception(Epos2Exception.ERR_PARAM);
    }

    private void put(byte[] bytes) {
        buffer.write(bytes, 0, bytes.length);
    }

    private void put(int... bytes) {
        for (int b : bytes) buffer.write(b);
    }
}
