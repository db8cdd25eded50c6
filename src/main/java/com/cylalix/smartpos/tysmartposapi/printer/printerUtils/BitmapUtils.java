package com.cylalix.smartpos.tysmartposapi.printer.printerUtils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

/**
 * Renders text as a bitmap for the 384-dot print head.
 */
public class BitmapUtils {

    public static final int PRINT_WIDTH = 384;
    // characters per line for font size 0..3 (a monospace glyph is half as wide as it is high)
    private static final int[] CHARS_PER_LINE = {16, 24, 32, 48};

    /**
     * @param fontSize 0..3, from large (16 characters a line) to small (48)
     * @param align    0 left, 1 centre, 2 right
     */
    public static Bitmap text2Bitmap(Context context, String text, int fontSize, int align, Typeface typeface) {
        TextPaint paint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setTypeface(typeface);
        paint.setTextSize(2f * PRINT_WIDTH / CHARS_PER_LINE[Math.max(0, Math.min(3, fontSize))]);
        Layout.Alignment alignment = align == 1 ? Layout.Alignment.ALIGN_CENTER
                : align == 2 ? Layout.Alignment.ALIGN_OPPOSITE : Layout.Alignment.ALIGN_NORMAL;
        StaticLayout layout = new StaticLayout(text, paint, PRINT_WIDTH, alignment, 1f, 0f, false);
        Bitmap bitmap = Bitmap.createBitmap(PRINT_WIDTH, Math.max(1, layout.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        layout.draw(canvas);
        return bitmap;
    }
}
