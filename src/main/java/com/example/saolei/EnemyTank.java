package com.example.saolei;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.util.Random;

/**
 * Computer-controlled tank. It moves a fixed distance per update call, but shooting and turning
 * are timed in wall-clock milliseconds. A different update rate therefore changes its speed but
 * not its fire rate.
 */
public class EnemyTank {
    private float x, y;
    private Direction direction;
    private float speed;
    private int size;
    private boolean isAlive;

    private int type; // 0=basic, 1=fast, 2=armored
    private long lastShootTime;
    private long lastDirectionChangeTime;
    private int health;
    private int shootInterval; // milliseconds between shots
    private int directionChangeInterval; // milliseconds between direction changes

    private Random random;

    public EnemyTank(float x, float y, int type) {
        this.x = x;
        this.y = y;
        this.type = type;
        this.direction = Direction.DOWN;
        this.size = GameConstants.CELL_SIZE;
        this.random = new Random();

        // Set parameters based on tank type
        switch (type) {
            // Any type other than 1 or 2 gets the basic tank's stats.
            case 0: // Basic tank
                this.speed = GameConstants.ENEMY_SPEED;
                this.health = 1;
                this.shootInterval = 1500;
                this.directionChangeInterval = 2000;
                break;
            case 1: // Fast tank
                // With ENEMY_SPEED at 0.5, this is 1 pixel per update.
                this.speed = GameConstants.ENEMY_SPEED * 2f;
                this.health = 1;
                this.shootInterval = 1000;
                this.directionChangeInterval = 1500;
                break;
            case 2: // Armored tank
                this.speed = GameConstants.ENEMY_SPEED;
                this.health = 2;
                this.shootInterval = 2000;
                this.directionChangeInterval = 2500;
                break;
            default:
                this.speed = GameConstants.ENEMY_SPEED;
                this.health = 1;
                this.shootInterval = 1500;
                this.directionChangeInterval = 2000;
                break;
        }

        this.isAlive = true;
        // Both timers start at construction, so a new tank waits a full interval before its first
        // shot or periodic turn.
        this.lastShootTime = System.currentTimeMillis();
        this.lastDirectionChangeTime = System.currentTimeMillis();
    }

    public void update(GameView gameView) {
        if (!isAlive) return;

        long currentTime = System.currentTimeMillis();

        // Move in current direction
        float newX = x, newY = y;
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

        // Check if new position is valid
        if (gameView.canMoveTo(newX, newY, size, size, this)) {
            // A blocked step leaves the position unchanged and picks a new heading. Resetting the
            // turn timer keeps the periodic turn below from firing straight after.
            x = newX;
            y = newY;
        } else {
            // Can't move forward, change direction
            changeDirection(gameView);
            lastDirectionChangeTime = currentTime;
        }

        // Periodically change direction (simple AI)
        if (currentTime - lastDirectionChangeTime > directionChangeInterval) {
            // Checked only after the interval has strictly elapsed. The timer resets whether or
            // not the turn happens, so a basic tank turns this way at most once per 2000 ms.
            if (random.nextFloat() < 0.4f) { // 40% chance to change direction
                changeDirection(gameView);
            }
            lastDirectionChangeTime = currentTime;
        }

        // Shooting logic
        if (currentTime - lastShootTime > shootInterval) {
            // The comparison is strict, so a basic tank fires once more than 1500 ms have passed
            // since its last shot.
            shoot(gameView);
            lastShootTime = currentTime;
        }
    }

    private void changeDirection(GameView gameView) {
        // Smart AI: Try to move towards player or base
        float roll = random.nextFloat();
        // A roll below 0.4 targets the player, below 0.7 the base, and otherwise a random point
        // within 250 pixels on each axis. Without a living player, the split is 50/50 between the
        // base and a random point.
        float targetX, targetY;

        // 40% chance to target player, 30% chance to target base, 30% chance to move randomly
        if (gameView.getPlayerTank() != null && gameView.getPlayerTank().isAlive()) {
            if (roll < 0.4f) {
                // Target player
                targetX = gameView.getPlayerTank().getX();
                targetY = gameView.getPlayerTank().getY();
            } else if (roll < 0.7f) {
                // Target base
                targetX = gameView.getBase().getX();
                targetY = gameView.getBase().getY();
            } else {
                // Move randomly
                targetX = this.x + (random.nextFloat() - 0.5f) * 500;
                targetY = this.y + (random.nextFloat() - 0.5f) * 500;
            }
        } else {
            // Player is dead or doesn't exist, target base
            if (roll < 0.5f) {
                targetX = gameView.getBase().getX();
                targetY = gameView.getBase().getY();
            } else {
                // 50% chance to move randomly
                targetX = this.x + (random.nextFloat() - 0.5f) * 500;
                targetY = this.y + (random.nextFloat() - 0.5f) * 500;
            }
        }

        // Get best direction towards target
        Direction bestDirection = getBestDirection(targetX, targetY, gameView);

        if (bestDirection != null) {
            direction = bestDirection;
        } else {
            // Fallback: choose random direction
            Direction[] directions = Direction.values();
            Direction newDirection;
            do {
                newDirection = directions[random.nextInt(directions.length)];
            } while (newDirection == direction);
            direction = newDirection;
        }
    }

    private Direction getBestDirection(float targetX, float targetY, GameView gameView) {
        float dx = targetX - x;
        float dy = targetY - y;

        // Determine preferred directions based on target position
        Direction preferred1, preferred2;

        // The larger gap decides the main axis, and equal gaps choose vertical. A zero gap counts
        // as negative, giving UP or LEFT. For example, dx = 100 and dy = -30 give RIGHT, then UP,
        // then LEFT, then DOWN.
        if (Math.abs(dx) > Math.abs(dy)) {
            // Horizontal movement is preferred
            preferred1 = dx > 0 ? Direction.RIGHT : Direction.LEFT;
            preferred2 = dy > 0 ? Direction.DOWN : Direction.UP;
        } else {
            // Vertical movement is preferred
            preferred1 = dy > 0 ? Direction.DOWN : Direction.UP;
            preferred2 = dx > 0 ? Direction.RIGHT : Direction.LEFT;
        }

        // Try preferred directions first
        if (canMoveInDirection(preferred1, gameView)) {
            return preferred1;
        }
        if (canMoveInDirection(preferred2, gameView)) {
            return preferred2;
        }

        // Try opposite of preferred
        Direction opposite1 = getOppositeDirection(preferred1);
        if (canMoveInDirection(opposite1, gameView)) {
            return opposite1;
        }

        // Try remaining directions
        Direction remaining = getOppositeDirection(preferred2);
        if (canMoveInDirection(remaining, gameView)) {
            return remaining;
        }

        return null; // No way to move
    }

    /**
     * Probes one step at the current speed without moving the tank.
     */
    private boolean canMoveInDirection(Direction dir, GameView gameView) {
        float newX = x, newY = y;
        switch (dir) {
            case UP: newY -= speed; break;
            case DOWN: newY += speed; break;
            case LEFT: newX -= speed; break;
            case RIGHT: newX += speed; break;
        }
        return gameView.canMoveTo(newX, newY, size, size, this);
    }

    private Direction getOppositeDirection(Direction dir) {
        switch (dir) {
            case UP: return Direction.DOWN;
            case DOWN: return Direction.UP;
            case LEFT: return Direction.RIGHT;
            case RIGHT: return Direction.LEFT;
        }
        // Not reached for any of the four constants, but Java requires a return after the switch.
        return dir;
    }

    public void shoot(GameView gameView) {
        // Calculate bullet position based on tank position and direction
        float bulletX = x + size/2;
        // size / 2 is integer division (16). The shot starts 8 pixels beyond the leading edge and
        // is centered on the other axis. For example, a tank at (100, 100) facing UP fires from
        // (116, 92).
        float bulletY = y + size/2;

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

        // Create and add bullet
        Bullet bullet = new Bullet(bulletX, bulletY, direction, GameConstants.BULLET_SPEED,
                GameConstants.ENEMY_BULLET_DAMAGE, false);
        gameView.addBullet(bullet);
    }

    public void draw(Canvas canvas, Paint paint) {
        if (!isAlive) return;

        // Draw tank with different colors based on type
        int[] colors = {Color.RED, Color.MAGENTA, Color.rgb(255, 165, 0)}; // Red, Magenta, Orange
        // The color index is type % 3, so type must be non-negative. Type 3 reuses red.
        paint.setColor(colors[type % colors.length]);
        paint.setStyle(Paint.Style.FILL);

        // Save canvas state and rotate based on direction
        canvas.save();
        // The model is drawn facing up around the tank's center, then rotated clockwise to the
        // current heading. The restore() below undoes this.
        canvas.translate(x + size/2, y + size/2);

        switch (direction) {
            case UP:
                canvas.rotate(0);
                break;
            case RIGHT:
                canvas.rotate(90);
                break;
            case DOWN:
                canvas.rotate(180);
                break;
            case LEFT:
                canvas.rotate(-90);
                break;
        }

        // Draw tank body
        int halfSize = size / 2;
        paint.setColor(Color.BLACK);
        canvas.drawRect(-halfSize, -halfSize, -halfSize + 8, halfSize, paint); // Left track
        canvas.drawRect(halfSize - 8, -halfSize, halfSize, halfSize, paint); // Right track

        paint.setColor(colors[type % colors.length]);
        canvas.drawRect(-halfSize + 8, -halfSize + 4, halfSize - 8, halfSize - 4, paint); // Body

        // Draw turret
        paint.setColor(Color.rgb(255, 100, 100));
        // The turret sticks out 6 pixels past the front edge to show the heading.
        canvas.drawRect(-halfSize + 12, -halfSize - 6, halfSize - 12, -halfSize + 8, paint); // Turret

        // Draw gun barrel
        paint.setColor(Color.GRAY);
        canvas.drawCircle(0, -halfSize + 12, 6, paint); // Gun barrel

        // Draw armor for armored tanks
        if (health > 1) {
            // Only armored tanks start with health above 1, so the outline disappears after their
            // first hit.
            paint.setColor(Color.BLUE);
            paint.setStrokeWidth(2);
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawRect(-halfSize + 2, -halfSize + 2, halfSize - 2, halfSize - 2, paint);
        }

        // Restore canvas state
        canvas.restore();
    }

    /**
     * Health can drop below zero, and any damage that brings it to 0 or less kills the tank. Calls
     * on a dead tank still lower health.
     */
    public void takeDamage(int damage) {
        health -= damage;
        if (health <= 0) {
            isAlive = false;
        }
    }

    // Getters
    public float getX() { return x; }
    public float getY() { return y; }
    public Direction getDirection() { return direction; }
    public boolean isAlive() { return isAlive; }
    public int getSize() { return size; }
    public int getType() { return type; }
}
