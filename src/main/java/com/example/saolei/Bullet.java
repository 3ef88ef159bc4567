/*
 * Moves a round bullet a fixed step on each update in one of four directions. Once it leaves a
 * 640-by-640 area, the bullet turns itself inactive. draw paints player bullets yellow and all
 * others white, and setActive lets outside code end a bullet early.
 */
package com.example.saolei;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

public class Bullet {
    private float x, y;
    private Direction direction;
    private int speed;
    private boolean isPlayerBullet;
    private boolean isActive;
    private int size = 8;
    private int damage;

    public Bullet(float x, float y, Direction direction, int speed, int damage, boolean isPlayerBullet) {
        this.x = x;
        this.y = y;
        this.direction = direction;
        this.speed = speed;
        this.damage = damage;
        this.isPlayerBullet = isPlayerBullet;
        this.isActive = true;
    }

    /**
     * speed is pixels per call, so a bullet at y = 10 moving UP with speed 6 goes to 4, then to
     * -2, where the bounds check deactivates it.
     */
    public void update() {
        // Move bullet in current direction
        switch (direction) {
            case UP:
                y -= speed;
                break;
            case DOWN:
                y += speed;
                break;
            case LEFT:
                x -= speed;
                break;
            case RIGHT:
                x += speed;
                break;
        }

        // Check if bullet is out of bounds
        if (x < 0 || x > 640 || y < 0 || y > 640) {
            isActive = false;
        }
    }

    public void draw(Canvas canvas, Paint paint) {
        paint.setColor(isPlayerBullet ? Color.YELLOW : Color.WHITE);
        paint.setStyle(Paint.Style.FILL);
        // size is the radius, so the drawn bullet is 16 pixels across.
        canvas.drawCircle(x, y, size, paint);
    }

    // Getters and setters
    public float getX() { return x; }
    public float getY() { return y; }
    public Direction getDirection() { return direction; }
    public int getDamage() { return damage; }
    public boolean isPlayerBullet() { return isPlayerBullet; }
    public boolean isActive() { return isActive; }
    public void setActive(boolean active) { isActive = active; }
}
