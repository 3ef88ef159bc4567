/*
 * Holds one base's pixel position and draws it as a 32-pixel square, the same as CELL_SIZE. It
 * draws either the intact look or the destroyed look. Once destroy is called the destroyed look
 * stays, because nothing in the class clears the flag.
 */
package com.example.saolei;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

public class Base {
    private int x, y;
    private boolean isDestroyed;

    public Base(int x, int y) {
        this.x = x;
        this.y = y;
        this.isDestroyed = false;
    }

    public void draw(Canvas canvas, Paint paint) {
        // Each branch sets its own color and style, so the drawing never depends on settings an
        // earlier draw left on the caller's Paint.
        if (isDestroyed) {
            // Draw destroyed base
            paint.setColor(Color.RED);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawRect(x, y, x + 32, y + 32, paint);

            // Draw X mark
            paint.setColor(Color.BLACK);
            paint.setTextSize(16);
            paint.setTextAlign(Paint.Align.CENTER);
            // With center alignment, the glyph's middle sits at x + 16, the square's center, and y
            // + 24 is its text baseline.
            canvas.drawText("X", x + 16, y + 24, paint);
        } else {
            // Draw base
            paint.setColor(Color.YELLOW);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawRect(x, y, x + 32, y + 32, paint);

            // Draw border
            paint.setColor(Color.RED);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(3);
            // The border is inset by 4 on each side, so with x = 0 the stroked outline runs from 4
            // to 28.
            canvas.drawRect(x + 4, y + 4, x + 32 - 4, y + 32 - 4, paint);

            // Draw flag
            paint.setColor(Color.BLACK);
            paint.setTextSize(16);
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText("⚑", x + 16, y + 24, paint);
        }
    }

    public void destroy() {
        isDestroyed = true;
    }

    // Getters
    public boolean isDestroyed() { return isDestroyed; }
    public int getX() { return x; }
    public int getY() { return y; }
}
