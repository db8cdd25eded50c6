/*
 * Collects touch strokes into one Path, which stays in place until clearSig resets it. Each redraw
 * fills the view with white and strokes the whole path in black over it.
 */
package com.galvevik.sdk.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * The signature pad: draws the finger's path in black on white. Its drawing is the signature
 * image sent to the server.
 */
public class SignatureView extends View {
    private final Path path = new Path();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public SignatureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(5f);
    }

    /** Wipes the pad. */
    public void clearSig() {
        // invalidate is needed because reset alone leaves the old strokes on screen until some
        // other redraw.
        path.reset();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.WHITE);
        canvas.drawPath(path, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // moveTo starts a new subpath, so the new stroke is not joined to the end of the
                // previous one.
                path.moveTo(x, y);
                // a tap leaves a dot
                path.lineTo(x + 0.1f, y);
                break;
            case MotionEvent.ACTION_MOVE:
                // A MOVE event can batch several earlier points; adding them keeps fast strokes
                // from turning into straight chords.
                for (int i = 0; i < event.getHistorySize(); i++) {
                    path.lineTo(event.getHistoricalX(i), event.getHistoricalY(i));
                }
                path.lineTo(x, y);
                break;
            default:
                // Returning true for DOWN is what brings the later MOVE events; UP and other
                // actions add nothing and skip the redraw.
                return false;
        }
        invalidate();
        return true;
    }
}
