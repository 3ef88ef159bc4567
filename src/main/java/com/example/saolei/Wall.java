/*
 * One map tile drawn as a fixed 32-pixel square at integer pixel coordinates, with its look chosen
 * by type. destroy ignores every type except destructible, so steel and unknown types are never
 * removed. Once isDestroyed is set, draw skips the tile.
 */
package com.example.saolei;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

public class Wall {
    /**
     * x and y are the top-left corner in pixels. Every draw uses a fixed 32-pixel square from this
     * point and does not read GameConstants.CELL_SIZE.
     */
    private int x, y;
    private int type;
    private boolean isDestroyed;

    public Wall(int x, int y, int type) {
        this.x = x;
        this.y = y;
        this.type = type;
        this.isDestroyed = false;
    }

    public void draw(Canvas canvas, Paint paint) {
        if (isDestroyed) return;

        switch (type) {
            case GameConstants.WALL_DESTRUCTIBLE:
                paint.setColor(Color.rgb(139, 69, 19));
                paint.setStyle(Paint.Style.FILL);
                canvas.drawRect(x, y, x + 32, y + 32, paint);

                // The lighter lines split the brick into four 16-pixel quarters.
                paint.setColor(Color.rgb(160, 82, 45));
                paint.setStrokeWidth(2);
                canvas.drawLine(x, y + 16, x + 32, y + 16, paint);
                canvas.drawLine(x + 16, y, x + 16, y + 32, paint);
                break;
            case GameConstants.WALL_STEEL:
                paint.setColor(Color.rgb(192, 192, 192));
                paint.setStyle(Paint.Style.FILL);
                canvas.drawRect(x, y, x + 32, y + 32, paint);

                // The inner square is inset by 2 pixels, which leaves a darker 2-pixel border from
                // the first fill.
                paint.setColor(Color.rgb(220, 220, 220));
                canvas.drawRect(x + 2, y + 2, x + 32 - 2, y + 32 - 2, paint);

                paint.setColor(Color.rgb(150, 150, 150));
                canvas.drawLine(x, y + 16, x + 32, y + 16, paint);
                canvas.drawLine(x + 16, y, x + 16, y + 32, paint);
                break;
            // Any other type value is drawn as a plain green square.
            default:
                paint.setColor(Color.GREEN);
                paint.setStyle(Paint.Style.FILL);
                canvas.drawRect(x, y, x + 32, y + 32, paint);
                break;
        }
    }

    /**
     * Calls on steel or unknown types do nothing, so a caller can call destroy on any wall that is
     * hit without first checking its type.
     */
    public void destroy() {
        if (type == GameConstants.WALL_DESTRUCTIBLE) {
            isDestroyed = true;
        }
    }

    public boolean isDestroyed() { return isDestroyed; }
    public int getType() { return type; }
    public int getX() { return x; }
    public int getY() { return y; }
}
