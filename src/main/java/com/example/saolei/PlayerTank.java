/*
 * Holds the player's tank position, facing, speed and power-up flags, and turns control input into
 * movement, bullets and drawing. move and shoot call back into GameView: canMoveTo decides whether
 * a step is allowed, and addBullet receives each new bullet. Shield, double bullet and speed are
 * set from outside, for example by PowerUp.applyEffect, and are read here on each draw, shot or
 * hit. Health starts at 1, so any hit that gets past the shield ends the tank.
 */
package com.example.saolei;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

public class PlayerTank {
    /**
     * x and y are the top-left corner of the square tank in canvas pixels, and size is the length
     * of its side.
     */
    private float x, y;
    private Direction direction;
    private float speed;
    private int health;
    private boolean isAlive;
    private boolean hasShield;
    /**
     * Absolute end time of the shield, on the System.currentTimeMillis() clock. The shield counts
     * only while hasShield is set and the clock is still before this value.
     */
    private long shieldEndTime;
    private boolean hasDoubleBullet;
    private int size;

    public PlayerTank(float startX, float startY) {
        this.x = startX;
        this.y = startY;
        this.direction = Direction.UP;
        this.speed = GameConstants.PLAYER_SPEED;
        this.health = 1;
        this.isAlive = true;
        this.hasShield = false;
        this.hasDoubleBullet = false;
        this.size = GameConstants.CELL_SIZE;
    }

    /**
     * The facing changes even when the step is blocked, so pushing toward a wall turns the tank in
     * place. The whole step of speed pixels is applied or none of it is. For example, with speed 3
     * at x=100 moving LEFT, canMoveTo is asked about x=97, and if it refuses, x stays at 100.
     */
    public void move(Direction dir, GameView gameView) {
        this.direction = dir;

        float newX = x;
        float newY = y;

        switch (direction) {
            case UP:
                newY -= speed;
                break;
            case DOWN:
                newY += speed;
                break;
            case LEFT:
                newX -= speed;
                break;
            case RIGHT:
                newX += speed;
                break;
        }

        if (gameView.canMoveTo(newX, newY, size, size)) {
            x = newX;
            y = newY;
        }
    }

    public void shoot(GameView gameView) {
        // The bullet starts at the tank's centre. The switch then moves only the forward
        // coordinate to 8 pixels past the front edge. For size 32 at (100, 200) facing UP, this
        // gives a bullet at (116, 192).
        float bulletX = x + size / 2;
        float bulletY = y + size / 2;

        switch (direction) {
            case UP:
                bulletY = y - 8;
                break;
            case DOWN:
                bulletY = y + size + 8;
                break;
            case LEFT:
                bulletX = x - 8;
                break;
            case RIGHT:
                bulletX = x + size + 8;
                break;
        }

        Bullet bullet = new Bullet(bulletX, bulletY, direction, GameConstants.BULLET_SPEED,
                GameConstants.PLAYER_BULLET_DAMAGE, true);
        gameView.addBullet(bullet);

        if (hasDoubleBullet) {
            // The second bullet is shifted sideways, keeping the first bullet's forward position
            float halfSize = size / 2;

            if (direction == Direction.UP || direction == Direction.DOWN) {
                bulletX = x + halfSize + 10;
            } else if (direction == Direction.LEFT || direction == Direction.RIGHT) {
                bulletY = y + halfSize + 10;
            }

            Bullet bullet2 = new Bullet(bulletX, bulletY, direction, GameConstants.BULLET_SPEED,
                    GameConstants.PLAYER_BULLET_DAMAGE, true);
            gameView.addBullet(bullet2);
        }
    }

    public void draw(Canvas canvas, Paint paint) {
        if (!isAlive) return;

        // Translating to the centre and rotating lets the shapes below be drawn once, pointing up
        // around the origin. restore must run before the shield ring, which uses untranslated
        // coordinates.
        canvas.save();
        canvas.translate(x + size / 2, y + size / 2);

        switch (direction) {
            case UP:
                canvas.rotate(0);
                break;
            case DOWN:
                canvas.rotate(180);
                break;
            case LEFT:
                canvas.rotate(-90);
                break;
            case RIGHT:
                canvas.rotate(90);
                break;
        }

        int halfSize = size / 2;

        paint.setColor(Color.rgb(80, 80, 80));
        canvas.drawRect(-halfSize, -halfSize, -halfSize + 8, halfSize, paint);
        canvas.drawRect(halfSize - 8, -halfSize, halfSize, halfSize, paint);

        paint.setColor(Color.BLACK);
        // Tread marks are black strips 4 pixels tall, repeated every 6 pixels down both side
        // tracks.
        for (int i = -halfSize + 2; i < halfSize - 2; i += 6) {
            canvas.drawRect(-halfSize, i, -halfSize + 8, i + 4, paint);
            canvas.drawRect(halfSize - 8, i, halfSize, i + 4, paint);
        }

        paint.setColor(Color.GREEN);
        canvas.drawRect(-halfSize + 8, -halfSize + 4, halfSize - 8, halfSize - 4, paint);

        paint.setColor(Color.rgb(100, 200, 100));
        // The barrel starts 6 pixels beyond the top edge, so after the rotation it sticks out on
        // the side the tank faces.
        canvas.drawRect(-halfSize + 12, -halfSize - 6, halfSize - 12, -halfSize + 8, paint);

        paint.setColor(Color.rgb(150, 150, 150));
        canvas.drawCircle(0, -halfSize + 12, 6, paint);

        paint.setColor(Color.rgb(50, 150, 50));
        canvas.drawRect(-halfSize + 14, -halfSize + 10, halfSize - 14, halfSize - 6, paint);

        canvas.restore();

        // The ring is drawn around the tank's centre with a radius 4 pixels larger than half the
        // tank, and only until shieldEndTime passes.
        if (hasShield && System.currentTimeMillis() < shieldEndTime) {
            paint.setColor(Color.CYAN);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(3);
            paint.setAlpha(255);
            canvas.drawCircle(x + size / 2, y + size / 2, size / 2 + 4, paint);
        }
    }

    public void takeDamage(int damage) {
        // While the shield is running, damage is ignored entirely. Otherwise health drops, and
        // with a starting health of 1, any damage of 1 or more kills the tank.
        if (hasShield && System.currentTimeMillis() < shieldEndTime) {
            return;
        }
        health -= damage;
        if (health <= 0) {
            isAlive = false;
        }
    }

    public void setShield(long durationMs) {
        this.hasShield = true;
        // A new call replaces the end time instead of adding to it. Picking up a second shield
        // with 2 seconds left resets the shield to durationMs from now.
        this.shieldEndTime = System.currentTimeMillis() + durationMs;
    }

    public void setDoubleBullet(boolean enabled) {
        this.hasDoubleBullet = enabled;
    }

    public void setSpeed(float newSpeed) {
        this.speed = newSpeed;
    }

    public float getX() { return x; }
    public float getY() { return y; }
    public Direction getDirection() { return direction; }
    public boolean isAlive() { return isAlive; }
    public int getSize() { return size; }
}
