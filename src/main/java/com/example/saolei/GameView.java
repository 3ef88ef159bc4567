/*
 * Runs a tank battle game inside an Android view, on a 640 by 640 world that is scaled and centred
 * to fit the view. A Handler runnable reposts itself every 16 ms. On each tick it advances the
 * game while playing, or the countdown during a level transition, then calls invalidate so onDraw
 * repaints. startGame and loadLevel build a level from LevelData by multiplying grid cells by
 * CELL_SIZE, and they place every enemy at once. updateGame then resolves pickups, enemy moves,
 * bullet hits, losses and level completion. Tanks receive this view in move, shoot and update, and
 * canMoveTo is the shared collision test for movement.
 */
package com.example.saolei;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class GameView extends View {
    private Paint paint;
    private List<EnemyTank> enemies;
    private List<Bullet> bullets;
    private List<Wall> walls;
    private List<PowerUp> powerUps;
    private Base base;
    private PlayerTank player;
    
    /**
     * The loop only advances the game in PLAYING and LEVEL_TRANSITION. In every other state it
     * still repaints but changes nothing.
     */
    private int gameState; // 0=菜单, 1=游戏中, 2=暂停, 3=胜利, 4=失败, 5=关卡过渡
    private int currentLevel;
    private int score;
    private int lives;
    private int bombs;
    /**
     * Set per level by loadLevel. getEnemiesRemaining subtracts enemiesKilled from it, so 8 total
     * with 3 killed reports 5.
     */
    private int totalEnemies;
    /**
     * Increases for kills by player bullets in updateGame and by bombs in useBomb. loadLevel
     * resets it to zero.
     */
    private int enemiesKilled;
    private Random random;
    
    // 炸弹爆炸动画
    private boolean isBombExploding;
    /**
     * The explosion centre is in world coordinates, because onDraw draws it after the world
     * transform.
     */
    private float bombExplosionX;
    private float bombExplosionY;
    /**
     * onDraw reads this to drive the 500 ms animation, and it clears isBombExploding once that
     * time is up.
     */
    private long bombExplosionStartTime;
    
    // 关卡过渡
    private int levelTransitionCountdown; // 关卡过渡倒计时（秒）
    /**
     * updateLevelTransition recomputes levelTransitionCountdown from this timestamp on every tick,
     * instead of decrementing it.
     */
    private long levelTransitionStartTime;
    /**
     * Set when a level is cleared. updateLevelTransition loads this level when the countdown ends,
     * and onDraw shows it on the transition screen.
     */
    private int nextLevel;
    
    // 敌人生成计时器
    private long lastEnemySpawnTime;
    private int enemySpawnInterval; // 毫秒
    
    /**
     * Together with offsetX and offsetY, this maps the 640-unit world onto the view, keeping the
     * aspect ratio and centring it. onSizeChanged computes all three.
     */
    private float scaleFactor;
    private float offsetX;
    private float offsetY;
    
    private Handler gameHandler;
    private Runnable gameLoop;

    public GameView(Context context) {
        super(context);
        init();
    }

    public GameView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Leaves the game in the menu state. The loop is created here but is only posted by startGame.
     */
    private void init() {
        paint = new Paint();
        paint.setAntiAlias(true);
        enemies = new ArrayList<>();
        bullets = new ArrayList<>();
        walls = new ArrayList<>();
        powerUps = new ArrayList<>();
        random = new Random();
        
        gameState = GameConstants.GAME_STATE_MENU;
        currentLevel = 1;
        score = 0;
        lives = GameConstants.INITIAL_LIVES;
        bombs = GameConstants.INITIAL_BOMBS;
        
        scaleFactor = 1.0f;
        offsetX = 0;
        offsetY = 0;
        
        enemySpawnInterval = 3000;
        
        // The no-argument Handler binds to the Looper of the thread that builds the view, so
        // gameLoop runs on that thread.
        gameHandler = new Handler();
        gameLoop = new Runnable() {
            @Override
            public void run() {
                if (gameState == GameConstants.GAME_STATE_PLAYING) {
                    updateGame();
                } else if (gameState == GameConstants.GAME_STATE_LEVEL_TRANSITION) {
                    updateLevelTransition();
                }
                // invalidate is called in every state, so the paused, win, lost and menu screens
                // keep being redrawn while the loop is posted.
                invalidate();
                // The 16 ms delay is counted after this frame's work, so the real frame rate is
                // somewhat below 60.
                gameHandler.postDelayed(this, 16); // ~60 FPS
            }
        };
    }

    /**
     * Resets score, lives and bombs, then builds the level. loadLevel also resets bombs and places
     * every enemy for the level.
     */
    public void startGame(int level) {
        currentLevel = level;
        gameState = GameConstants.GAME_STATE_PLAYING;
        score = 0;
        lives = GameConstants.INITIAL_LIVES;
        bombs = GameConstants.INITIAL_BOMBS;
        loadLevel(level);
        // gameLoop reposts itself, so it is removed first or a restart would run a second loop.
        gameHandler.removeCallbacks(gameLoop);
        gameHandler.post(gameLoop);
    }

    /**
     * Only switches state. The loop keeps running, so the frame is redrawn but updateGame is
     * skipped.
     */
    public void pauseGame() {
        gameState = GameConstants.GAME_STATE_PAUSED;
    }

    public void resumeGame() {
        gameState = GameConstants.GAME_STATE_PLAYING;
    }

    /**
     * Keeps score and lives but rebuilds the level, which also refills bombs and rolls a new enemy
     * count and new enemy positions. It does not post the loop, so it relies on a loop already
     * running.
     */
    public void restartLevel() {
        gameState = GameConstants.GAME_STATE_PLAYING;
        loadLevel(currentLevel);
    }

    /**
     * Nulling player and base makes onDraw, the input methods and canMoveTo skip them until a
     * level is loaded again.
     */
    public void resetGame() {
        gameState = GameConstants.GAME_STATE_MENU;
        currentLevel = 1;
        score = 0;
        lives = GameConstants.INITIAL_LIVES;
        bombs = GameConstants.INITIAL_BOMBS;
        enemies.clear();
        bullets.clear();
        walls.clear();
        powerUps.clear();
        player = null;
        base = null;
    }

    /**
     * Every list is cleared before refilling, so nothing from the previous level remains. Grid
     * coordinates from LevelData become world positions; a wall at cell (3,4) is placed at
     * (3*CELL_SIZE, 4*CELL_SIZE).
     */
    private void loadLevel(int level) {
        enemies.clear();
        bullets.clear();
        walls.clear();
        powerUps.clear();
        
        LevelData levelData = LevelData.getLevelData(level);
        
        // 添加墙体
        for (LevelData.WallData wallData : levelData.walls) {
            walls.add(new Wall(wallData.x * GameConstants.CELL_SIZE, wallData.y * GameConstants.CELL_SIZE,
                    wallData.type));
        }
        
        // 添加道具
        for (LevelData.PowerUpData powerUpData : levelData.powerUps) {
            powerUps.add(new PowerUp(powerUpData.x * GameConstants.CELL_SIZE,
                    powerUpData.y * GameConstants.CELL_SIZE, powerUpData.type));
        }
        
        // 设置基地和玩家位置
        base = new Base(levelData.baseX * GameConstants.CELL_SIZE,
                levelData.baseY * GameConstants.CELL_SIZE);
        // Base and player must exist before spawnAllEnemies runs, because canSpawnAt keeps enemies
        // away from both.
        player = new PlayerTank(levelData.playerX * GameConstants.CELL_SIZE,
                levelData.playerY * GameConstants.CELL_SIZE);
        
        // The enemy count is rolled here, so LevelData's own totalEnemies value is not used.
        // nextInt(5) gives 0 to 4, making 6 to 10 enemies.
        enemiesKilled = 0;
        // 随机敌人数量：6-10个
        totalEnemies = 6 + random.nextInt(5); // 6-10个
        
        // Bombs refill to the starting amount at each level load, so unused bombs do not carry
        // over.
        bombs = GameConstants.INITIAL_BOMBS;
        
        // 一次性生成所有敌人
        spawnAllEnemies();
    }
    
    // 一次性生成所有敌人
    private void spawnAllEnemies() {
        // 生成指定数量的敌人，避免与其他对象重叠
        for (int i = 0; i < totalEnemies; i++) {
            // 尝试找到一个不重叠的位置（最多尝试100次）
            float x, y;
            // After 100 failed tries the loop exits with the last random cell, even if canSpawnAt
            // rejected it, so an enemy can still be placed on a blocked spot.
            int attempts = 0;
            do {
                // Candidates cover columns 0 to 17 and rows 0 to 11, so enemies only start in the
                // upper part of the map.
                x = random.nextInt(18) * GameConstants.CELL_SIZE; // 0-17
                y = random.nextInt(12) * GameConstants.CELL_SIZE; // 0-11
                attempts++;
            } while (!canSpawnAt(x, y) && attempts < 100);
            
            // 根据关卡决定敌人类型
            int type = 0;
            // The second test overrides the first. Levels 1 to 4 get only type 0, levels 5 to 9
            // get type 0 or 1, and level 10 onward gets type 0, 1 or 2.
            if (currentLevel >= 5) {
                // 第5关开始出现类型1
                type = random.nextInt(2); // 0或1
            }
            if (currentLevel >= 10) {
                // 第10关开始出现类型2
                type = random.nextInt(3); // 0, 1, 2
            }
            
            EnemyTank enemy = new EnemyTank(x, y, type);
            enemies.add(enemy);
        }
    }
    
    // 检查是否可以在指定位置生成敌人
    private boolean canSpawnAt(float x, float y) {
        // 检查是否超出地图边界
        if (x < 0 || y < 0 || x + GameConstants.CELL_SIZE > 640 || y + GameConstants.CELL_SIZE > 640) {
            // Rejects cells that would stick out past the 640-unit world edge.
            return false;
        }
        
        // 检查是否与玩家重叠（留出安全距离）
        if (player != null) {
            // Distances are measured between top-left corners, and both axes must be under 96 to
            // reject the cell. With the player at (288,512), a cell at (224,448) gives 64 and 64
            // and is rejected, while (96,448) gives 192 on x and passes.
            float distanceX = Math.abs(x - player.getX());
            float distanceY = Math.abs(y - player.getY());
            if (distanceX < 96 && distanceY < 96) { // 至少3个格子的距离（3*32=96）
                return false;
            }
        }
        
        // 检查是否与基地重叠
        if (base != null) {
            // This uses the same square test as for the player but with a wider 128-unit margin,
            // measured from the base's top-left corner.
            float distanceX = Math.abs(x - base.getX());
            float distanceY = Math.abs(y - base.getY());
            if (distanceX < 128 && distanceY < 128) { // 基地区域需要更大的安全距离
                return false;
            }
        }
        
        // 检查是否与墙壁重叠
        for (Wall wall : walls) {
            // Destroyed walls are ignored. The strict comparisons mean a cell that only shares an
            // edge with a wall does not count as overlapping.
            if (!wall.isDestroyed()) {
                float wallX = wall.getX();
                float wallY = wall.getY();
                if (x < wallX + GameConstants.CELL_SIZE && x + GameConstants.CELL_SIZE > wallX
                        && y < wallY + GameConstants.CELL_SIZE && y + GameConstants.CELL_SIZE > wallY) {
                    return false;
                }
            }
        }
        
        // 检查是否与已有敌人重叠
        for (EnemyTank existingEnemy : enemies) {
            // Each earlier enemy is treated as a CELL_SIZE square at its position, whatever its
            // getSize returns, so enemies placed earlier in this loop block later ones.
            float enemyX = existingEnemy.getX();
            float enemyY = existingEnemy.getY();
            if (x < enemyX + GameConstants.CELL_SIZE && x + GameConstants.CELL_SIZE > enemyX
                    && y < enemyY + GameConstants.CELL_SIZE && y + GameConstants.CELL_SIZE > enemyY) {
                return false;
            }
        }
        
        return true;
    }
    
    private void spawnEnemy(LevelData.SpawnPoint spawnPoint) {
    }

    public void movePlayer(Direction direction) {
        // Input is ignored unless the game is playing and a living player exists. The view is
        // passed so the tank can test moves with canMoveTo.
        if (gameState == GameConstants.GAME_STATE_PLAYING && player != null && player.isAlive()) {
            player.move(direction, this);
        }
    }

    public void shoot() {
        if (gameState == GameConstants.GAME_STATE_PLAYING && player != null && player.isAlive()) {
            player.shoot(this);
        }
    }

    public void useBomb() {
        // The bomb is spent as soon as this branch runs, even if no enemy is in range.
        if (gameState == GameConstants.GAME_STATE_PLAYING && bombs > 0 && player != null) {
            bombs--;
            // 炸弹可以炸掉附近的所有敌人
            float bombX = player.getX() + player.getSize() / 2;
            float bombY = player.getY() + player.getSize() / 2;
            float bombRadius = GameConstants.BOMB_RANGE;
            
            // 启动爆炸动画
            isBombExploding = true;
            bombExplosionX = bombX;
            bombExplosionY = bombY;
            bombExplosionStartTime = System.currentTimeMillis();
            
            // 清除范围内的敌人
            for (EnemyTank enemy : enemies) {
                if (enemy != null && enemy.isAlive()) {
                    float enemyCenterX = enemy.getX() + enemy.getSize()/2;
                    float enemyCenterY = enemy.getY() + enemy.getSize()/2;
                    float dx = enemyCenterX - bombX;
                    float dy = enemyCenterY - bombY;
                    // Squared distances are compared so no square root is needed. An enemy centre
                    // offset by (120,160) is 200 away, so it is destroyed only if BOMB_RANGE is at
                    // least 200.
                    float distanceSquared = dx * dx + dy * dy;
                    if (distanceSquared <= bombRadius * bombRadius) {
                        // 999 damage is used to make the kill certain. Bomb kills raise
                        // enemiesKilled but add no score, unlike bullet kills in updateGame.
                        enemy.takeDamage(999); // 直接击毁
                        enemiesKilled++;
                    }
                }
            }
            
            // Dead enemies are removed right away, so later movement checks and drawing no longer
            // see them.
            enemies.removeIf(e -> e == null || !e.isAlive());
        }
    }

    /**
     * Bullets added here are moved and checked by the next bullet pass in updateGame.
     */
    public void addBullet(Bullet bullet) {
        bullets.add(bullet);
    }

    /**
     * Uses no exclusion, so every living enemy blocks the move.
     */
    public boolean canMoveTo(float x, float y, int width, int height) {
        return canMoveTo(x, y, width, height, null);
    }
    
    // 检查是否可以移动到指定位置，excludeEnemy表示排除的敌人（用于敌人移动时排除自己）
    public boolean canMoveTo(float x, float y, int width, int height, EnemyTank excludeEnemy) {
        // 检查边界
        if (x < 0 || y < 0 || x + width > 640 || y + height > 640) {
            // Anything that would cross the 640-unit world edge is refused before any object tests
            // run.
            return false;
        }

        // The float position is truncated to int, so x = 31.7 is tested as 31.
        Rect tankRect = new Rect((int)x, (int)y, (int)x + width, (int)y + height);

        // 检查墙壁碰撞
        for (Wall wall : walls) {
            if (!wall.isDestroyed()) {
                Rect wallRect = new Rect(wall.getX(), wall.getY(), 
                                       wall.getX() + GameConstants.CELL_SIZE,
                                       wall.getY() + GameConstants.CELL_SIZE);
                // Rect.intersects uses strict comparisons, so a tank flush against a wall edge can
                // still move along it.
                if (Rect.intersects(tankRect, wallRect)) {
                    return false;
                }
            }
        }

        // 检查基地碰撞
        if (base != null && !base.isDestroyed()) {
            // The base blocks movement only while it is not destroyed, and it is treated as one
            // CELL_SIZE square.
            Rect baseRect = new Rect(base.getX(), base.getY(), 
                                    base.getX() + GameConstants.CELL_SIZE,
                                    base.getY() + GameConstants.CELL_SIZE);
            if (Rect.intersects(tankRect, baseRect)) {
                return false;
            }
        }
        
        // 检查与其他敌人的碰撞（排除指定敌人）
        for (EnemyTank otherEnemy : enemies) {
            // The caller's own enemy is skipped so it does not collide with itself. Dead enemies
            // do not block.
            if (otherEnemy != excludeEnemy && otherEnemy.isAlive()) {
                Rect otherRect = new Rect((int)otherEnemy.getX(), (int)otherEnemy.getY(),
                                         (int)otherEnemy.getX() + otherEnemy.getSize(), 
                                         (int)otherEnemy.getY() + otherEnemy.getSize());
                if (Rect.intersects(tankRect, otherRect)) {
                    return false;
                }
            }
        }

        return true;
    }

    @Override
    protected void onDetachedFromWindow() {
        // gameLoop reposts itself, so it is removed when the view leaves the screen.
        gameHandler.removeCallbacks(gameLoop);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Takes the smaller ratio so the whole world fits. A 1080x1920 view gives min(1.6875, 3.0)
        // = 1.6875, which fills the width.
        scaleFactor = Math.min(w / 640.0f, h / 640.0f);
        offsetX = (w - 640.0f * scaleFactor) / 2;
        // Centres the world on the leftover axis. In the same example offsetX is 0 and offsetY is
        // (1920 - 1080) / 2 = 420.
        offsetY = (h - 640.0f * scaleFactor) / 2;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // 每次绘制前重置画笔
        paint.reset();
        paint.setAntiAlias(true);
        
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.FILL);
        // The full view is filled in screen pixels before the transform, so the letterbox margins
        // are black.
        canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
        
        // 关卡过渡界面
        if (gameState == GameConstants.GAME_STATE_LEVEL_TRANSITION) {
            paint.setColor(Color.WHITE);
            paint.setTextSize(48);
            paint.setTextAlign(Paint.Align.CENTER);
            String levelText = "第 " + nextLevel + " 关";
            canvas.drawText(levelText, getWidth() / 2.0f, getHeight() / 2.0f - 50, paint);
            
            // 显示倒计时
            paint.setTextSize(72);
            paint.setColor(Color.YELLOW);
            String countdownText = String.valueOf(levelTransitionCountdown);
            canvas.drawText(countdownText, getWidth() / 2.0f, getHeight() / 2.0f + 50, paint);
            
            // The transition screen is drawn in screen coordinates and returns before save, so
            // save and restore stay paired.
            return;
        }

        // After this transform everything is drawn in world units. Later draws paint over earlier
        // ones, so the player and the explosion end up on top.
        canvas.save();
        canvas.translate(offsetX, offsetY);
        canvas.scale(scaleFactor, scaleFactor);

        // 绘制墙壁
        for (Wall wall : walls) {
            wall.draw(canvas, paint);
        }

        // 绘制基地
        if (base != null) {
            base.draw(canvas, paint);
        }

        // 绘制道具
        for (PowerUp powerUp : powerUps) {
            powerUp.draw(canvas, paint);
        }

        // 绘制子弹
        for (Bullet bullet : bullets) {
            bullet.draw(canvas, paint);
        }

        // 绘制敌人
        for (EnemyTank enemy : enemies) {
            enemy.draw(canvas, paint);
        }

        // 绘制玩家
        if (player != null) {
            player.draw(canvas, paint);
        }
        
        // 绘制炸弹爆炸动画
        if (isBombExploding) {
            long elapsed = System.currentTimeMillis() - bombExplosionStartTime;
            if (elapsed > 500) { // 动画持续500ms
                // The animation ends here in onDraw rather than in updateGame, so it finishes even
                // while paused, because the loop still invalidates.
                isBombExploding = false;
            } else {
                // Progress goes from 0 to 1 over 500 ms. At 250 ms, progress is 0.5, the radius is
                // half of BOMB_RANGE and alpha is 0.5, giving 75, 60 and 45 for the three rings.
                float progress = (float)elapsed / 500;
                float explosionRadius = GameConstants.BOMB_RANGE * progress; // 最大半径200
                float alpha = 1.0f - progress;
                
                // 绘制多层爆炸效果
                // 外层：黄色
                paint.setColor(Color.YELLOW);
                // setAlpha follows setColor because setColor also sets the colour's own opaque
                // alpha.
                paint.setAlpha((int)(alpha * 150));
                paint.setStyle(Paint.Style.FILL);
                canvas.drawCircle(bombExplosionX, bombExplosionY, explosionRadius, paint);
                
                // 中层：红色
                paint.setColor(Color.RED);
                paint.setAlpha((int)(alpha * 150 * 0.8f));
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(3);
                canvas.drawCircle(bombExplosionX, bombExplosionY, explosionRadius * 0.8f, paint);
                
                // 内层：白色核心
                paint.setColor(Color.WHITE);
                paint.setAlpha((int)(alpha * 150 * 0.6f));
                paint.setStrokeWidth(2);
                canvas.drawCircle(bombExplosionX, bombExplosionY, explosionRadius * 0.6f, paint);
            }
        }

        // Undoes the translate and scale so the next frame starts from screen coordinates.
        canvas.restore();
    }

    /**
     * Runs in a fixed order each tick: pickups, enemy updates, bullet movement and hits, list
     * cleanup, then the level-cleared check. A loss returns early and skips cleanup and that
     * check.
     */
    private void updateGame() {
        try {
            // 检查玩家是否拾取道具
            if (player != null && player.isAlive()) {
                for (PowerUp powerUp : powerUps) {
                    if (powerUp != null && powerUp.isActive()) {
                        // Only active pickups are tested, against the player's top-left corner and
                        // size.
                        if (powerUp.checkCollision(player.getX(), player.getY(), player.getSize())) {
                            powerUp.applyEffect(player);
                            // Bombs and lives live here, so B and ♥ take effect here.
                            if (powerUp.getType() == GameConstants.POWERUP_BOMB) bombs++;
                            if (powerUp.getType() == GameConstants.POWERUP_LIFE) lives++;
                        }
                    }
                }
            }

            // 更新敌人
            for (EnemyTank enemy : enemies) {
                if (enemy != null) {
                    // Enemies get the view so they can use canMoveTo while excluding themselves.
                    enemy.update(this);
                }
            }

            // 更新子弹
            for (Bullet bullet : bullets) {
                if (bullet == null) continue;
                // The bullet moves first, and a bullet that is inactive after moving skips every
                // hit test.
                bullet.update();
                
                if (!bullet.isActive()) continue;

                // The bullet hitbox is an 8x8 square centred on its position. Rect.intersect
                // shrinks bulletRect to the overlap when it returns true, but every true branch
                // below ends this bullet's tests.
                Rect bulletRect = new Rect(
                    (int)(bullet.getX() - 4.0f),
                    (int)(bullet.getY() - 4.0f),
                    (int)(bullet.getX() + 4.0f),
                    (int)(bullet.getY() + 4.0f)
                );

                // 检查与墙壁碰撞
                boolean hitWall = false;
                for (Wall wall : walls) {
                    if (wall != null && !wall.isDestroyed()) {
                        Rect wallRect = new Rect(
                            wall.getX(), 
                            wall.getY(), 
                            wall.getX() + GameConstants.CELL_SIZE, 
                            wall.getY() + GameConstants.CELL_SIZE
                        );
                        // A bullet stops at the first live wall it overlaps and calls destroy on
                        // that wall.
                        if (bulletRect.intersect(wallRect)) {
                            bullet.setActive(false);
                            wall.destroy();
                            hitWall = true;
                            break;
                        }
                    }
                }
                if (hitWall || !bullet.isActive()) continue;

                // 检查与基地碰撞
                if (base != null && !base.isDestroyed()) {
                    Rect baseRect = new Rect(
                        base.getX(), 
                        base.getY(), 
                        base.getX() + GameConstants.CELL_SIZE, 
                        base.getY() + GameConstants.CELL_SIZE
                    );
                    if (bulletRect.intersect(baseRect)) {
                        bullet.setActive(false);
                        base.destroy();
                        // Any bullet that reaches the base, from either side, ends the game at
                        // once.
                        gameState = GameConstants.GAME_STATE_LOST; // 失败
                        return;
                    }
                }
                if (!bullet.isActive()) continue;

                // 检查与坦克碰撞
                if (bullet.isPlayerBullet()) {
                    // 玩家子弹击中敌人
                    for (EnemyTank enemy : enemies) {
                        if (enemy != null && enemy.isAlive()) {
                            Rect enemyRect = new Rect(
                                (int)enemy.getX(), 
                                (int)enemy.getY(), 
                                (int)enemy.getX() + enemy.getSize(), 
                                (int)enemy.getY() + enemy.getSize()
                            );
                            // Only the first living enemy overlapped is hit. Score is 100 times
                            // (type + 1), so types 0, 1 and 2 are worth 100, 200 and 300.
                            if (bulletRect.intersect(enemyRect)) {
                                bullet.setActive(false);
                                enemy.takeDamage(bullet.getDamage());
                                if (!enemy.isAlive()) {
                                    enemiesKilled++;
                                    score += 100 * (enemy.getType() + 1);
                                    // 敌人被击毁，有概率掉落道具（30%概率）
                                    if (random.nextFloat() < 0.3f) {
                                        int powerUpType = random.nextInt(5);
                                        // Dropped pickups pick a type from 0 to 4 and appear at
                                        // the destroyed enemy's top-left corner.
                                        powerUps.add(new PowerUp(enemy.getX(), enemy.getY(), powerUpType));
                                    }
                                }
                                break;
                            }
                        }
                    }
                } else {
                    // 敌人子弹击中玩家
                    if (player != null && player.isAlive()) {
                        Rect playerRect = new Rect(
                            (int)player.getX(), 
                            (int)player.getY(), 
                            (int)player.getX() + player.getSize(), 
                            (int)player.getY() + player.getSize()
                        );
                        if (bulletRect.intersect(playerRect)) {
                            bullet.setActive(false);
                            player.takeDamage(bullet.getDamage());
                            if (!player.isAlive()) {
                                // A life is lost only when the hit kills the player. Below one
                                // life the game is lost, otherwise a new tank takes its place.
                                lives--;
                                if (lives <= 0) {
                                    gameState = GameConstants.GAME_STATE_LOST; // 失败
                                    return;
                                } else {
                                    // 重生
                                    respawnPlayer();
                                }
                            }
                        }
                    }
                }

                // 检查子弹之间的碰撞
                if (!bullet.isActive()) continue;
                // Only bullets from opposite sides cancel each other, and both are deactivated by
                // the first such overlap.
                for (Bullet otherBullet : bullets) {
                    if (otherBullet != null && otherBullet != bullet && otherBullet.isActive() && 
                        bullet.isPlayerBullet() != otherBullet.isPlayerBullet()) {
                        Rect otherRect = new Rect(
                            (int)(otherBullet.getX() - 4.0f),
                            (int)(otherBullet.getY() - 4.0f),
                            (int)(otherBullet.getX() + 4.0f),
                            (int)(otherBullet.getY() + 4.0f)
                        );
                        if (bulletRect.intersect(otherRect)) {
                            bullet.setActive(false);
                            otherBullet.setActive(false);
                            break;
                        }
                    }
                }
            }

            // 移除非活动子弹
            bullets.removeIf(b -> b == null || !b.isActive());

            // 移除已死亡的敌人
            enemies.removeIf(e -> e == null || !e.isAlive());
            
            // 移除空的墙壁
            walls.removeIf(w -> w == null);
            
            // 移除空的道具
            powerUps.removeIf(p -> p == null);

            // 检查获胜条件
            if (enemiesKilled >= totalEnemies) {
                // 检查是否所有敌人都被清除
                if (enemies.isEmpty()) {
                    // Reached only when kills meet the level's total and the enemy list is empty;
                    // totalEnemies is never decremented. Level 15 is the last, so clearing it
                    // sets victory instead of a transition.
                    if (currentLevel >= 15) {
                        // Clearing level 15 or higher sets victory instead of a transition.
                        gameState = GameConstants.GAME_STATE_WIN; // 胜利
                    } else {
                        // 进入下一关
                        nextLevel = currentLevel + 1;
                        // The countdown starts at 3, and updateLevelTransition measures from this
                        // start time.
                        levelTransitionCountdown = 3;
                        levelTransitionStartTime = System.currentTimeMillis();
                        gameState = GameConstants.GAME_STATE_LEVEL_TRANSITION; // 关卡过渡
                    }
                }
            }
        } catch (Exception e) {
            // Catching here keeps run from throwing, so gameLoop still reposts itself after a bad
            // frame.
            e.printStackTrace();
        }
    }
    
    private void updateLevelTransition() {
        // 更新关卡过渡倒计时
        long elapsed = System.currentTimeMillis() - levelTransitionStartTime;
        // The cast applies to elapsed before the integer division. At 2500 ms this gives 3 - 2 =
        // 1, and at 3000 ms it gives 0, so the screen shows 3, 2 and 1 for about one second each.
        levelTransitionCountdown = 3 - (int)elapsed / 1000;
        
        if (levelTransitionCountdown <= 0) {
            // 倒计时结束，进入下一关
            currentLevel = nextLevel;
            // Score and lives carry over into the next level, while bombs, enemies, walls and
            // pickups are rebuilt by loadLevel.
            loadLevel(currentLevel);
            gameState = GameConstants.GAME_STATE_PLAYING;
        }
    }
    
    private void respawnPlayer() {
        // The level data is rebuilt only to read the start cell.
        LevelData levelData = LevelData.getLevelData(currentLevel);
        // A new PlayerTank object replaces the old one, so any state held by the dead tank does
        // not carry over.
        player = new PlayerTank(levelData.playerX * GameConstants.CELL_SIZE,
                levelData.playerY * GameConstants.CELL_SIZE);
        // 重生时设置3秒无敌
        player.setShield(3000L);
    }

    // Getter方法
    public int getGameState() { return gameState; }
    public int getCurrentLevel() { return currentLevel; }
    public int getScore() { return score; }
    public int getLives() { return lives; }
    public int getBombs() { return bombs; }
    /**
     * Uses the level's rolled total, so bomb kills and bullet kills both reduce it.
     */
    public int getEnemiesRemaining() { return totalEnemies - enemiesKilled; }
    public PlayerTank getPlayerTank() { return player; }
    public Base getBase() { return base; }
}
