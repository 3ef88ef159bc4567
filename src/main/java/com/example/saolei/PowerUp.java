/*
 * A collectible map item that draws as a coloured circle with a symbol chosen by its type. It
 * tests overlap with a square by the distance between centres, and on pickup applies its effect to
 * a PlayerTank and deactivates itself. isActive gates both drawing and collision, so an item that
 * has been applied neither shows nor collides again.
 */
package com.example.saolei;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

public class PowerUp {
    private float x, y;
    private int type;
    private boolean isActive;
    /**
     * size equals one grid cell, so the item fills the same square as a tank.
     */
    private float size;
    /**
     * Recorded at construction and exposed only through getSpawnTime.
     */
    private long spawnTime;

    public PowerUp(float x, float y, int type) {
        this.x = x;
        this.y = y;
        this.type = type;
        this.isActive = true;
        this.size = GameConstants.CELL_SIZE;
        this.spawnTime = System.currentTimeMillis();
    }

    public void draw(Canvas canvas, Paint paint) {
        if (!isActive) return;

        paint.setStyle(Paint.Style.FILL);

        switch (type) {
            case GameConstants.POWERUP_SPEED:
                paint.setColor(Color.CYAN);
                break;
            case GameConstants.POWERUP_BOMB:
                paint.setColor(Color.BLACK);
                break;
            case GameConstants.POWERUP_LIFE:
                paint.setColor(Color.RED);
                break;
            case GameConstants.POWERUP_SHIELD:
                paint.setColor(Color.MAGENTA);
                break;
            case GameConstants.POWERUP_DOUBLE:
                paint.setColor(Color.GREEN);
                break;
            default:
                paint.setColor(Color.YELLOW);
        }

        // The radius is 4 pixels less than half a cell, which leaves a margin inside the square.
        canvas.drawCircle(x + size / 2, y + size / 2, size / 2 - 4, paint);

        paint.setColor(Color.WHITE);
        paint.setTextSize(size / 3);
        paint.setTextAlign(Paint.Align.CENTER);

        // An unknown type gets a yellow circle with empty text, so no symbol is drawn on it.
        String text = "";
        switch (type) {
            case GameConstants.POWERUP_SPEED:
                text = "S";
                break;
            case GameConstants.POWERUP_BOMB:
                text = "B";
                break;
            case GameConstants.POWERUP_LIFE:
                text = "♥";
                break;
            case GameConstants.POWERUP_SHIELD:
                text = "D";
                break;
            case GameConstants.POWERUP_DOUBLE:
                text = "2";
                break;
        }

        // Placing the baseline at two thirds of the height roughly centres the size/3 text
        // vertically in the circle.
        canvas.drawText(text, x + size / 2, y + size * 2 / 3, paint);
    }

    /**
     * Treats both objects as circles whose diameter equals their size, and reports overlap when
     * the centres are closer than the sum of the radii. Take a 32-pixel item at (0,0) and a
     * 32-pixel tank at (20,20): the centres are (16,16) and (36,36), about 28.3 apart, which is
     * under 32, so it is a hit. At (24,24) the distance is about 33.9, so it is not a hit.
     */
    public boolean checkCollision(float otherX, float otherY, float otherSize) {
        if (!isActive) return false;

        float centerX = x + size / 2;
        float centerY = y + size / 2;
        float otherCenterX = otherX + otherSize / 2;
        float otherCenterY = otherY + otherSize / 2;

        float distance = (float) Math.sqrt(
            Math.pow(centerX - otherCenterX, 2) +
            Math.pow(centerY - otherCenterY, 2)
        );

        return distance < (size / 2 + otherSize / 2);
    }

    /**
     * Only types 0, 3 and 4 change the tank in this method. Types 1 (a bomb) and 2 (a life) are
     * counted by GameView, which holds bombs and lives.
     */
    public void applyEffect(PlayerTank player) {
        switch (type) {
            case GameConstants.POWERUP_SPEED:
                // The speed boost sets a fixed value of 5 instead of scaling the current speed,
                // and nothing in this class resets it.
                player.setSpeed(5f);
                break;
            case GameConstants.POWERUP_BOMB:
                break;
            case GameConstants.POWERUP_LIFE:
                break;
            case GameConstants.POWERUP_SHIELD:
                player.setShield(5000);
                break;
            case GameConstants.POWERUP_DOUBLE:
                player.setDoubleBullet(true);
                break;
        }
        // Once the item is deactivated, later checkCollision calls return false and draw skips it.
        isActive = false;
    }

    public int getType() { return type; }
    public boolean isActive() { return isActive; }
    public void setActive(boolean active) { isActive = active; }
    public long getSpawnTime() { return spawnTime; }
}
