/*
 * Groups plain integer codes for game states, wall types and power-up types, along with map, speed
 * and difficulty settings. The codes are bare ints, so the values within each group must stay
 * distinct to be told apart.
 */
package com.example.saolei;

public class GameConstants {
    // 游戏状态常量
    public static final int GAME_STATE_MENU = 0;
    public static final int GAME_STATE_PLAYING = 1;
    public static final int GAME_STATE_PAUSED = 2;
    public static final int GAME_STATE_WIN = 3;
    public static final int GAME_STATE_LOST = 4;
    public static final int GAME_STATE_LEVEL_TRANSITION = 5;

    // 墙体类型常量
    public static final int WALL_NORMAL = 0;
    public static final int WALL_DESTRUCTIBLE = 1;
    public static final int WALL_STEEL = 2;

    // 道具类型常量
    public static final int POWERUP_SPEED = 0;
    public static final int POWERUP_BOMB = 1;
    public static final int POWERUP_LIFE = 2;
    public static final int POWERUP_SHIELD = 3;
    public static final int POWERUP_DOUBLE = 4;

    // 游戏配置常量
    public static final int MAP_WIDTH = 20;
    public static final int MAP_HEIGHT = 20;
    /**
     * Pixel size of one map cell, so a 20-cell side spans 640 pixels, the bound Bullet checks.
     */
    public static final int CELL_SIZE = 32;
    public static final float PLAYER_SPEED = 3f;
    /**
     * Pixels per update, so at 6 a bullet crosses 640 pixels in about 107 updates.
     */
    public static final int BULLET_SPEED = 6;
    public static final int BOMB_RANGE = 200;

    // 游戏难度常量
    public static final int INITIAL_LIVES = 3;
    public static final int INITIAL_BOMBS = 1;
    public static final int MAX_ENEMIES_PER_LEVEL = 20;
    public static final int MAX_ENEMIES_ON_SCREEN = 4;
    /**
     * Pixels per update for basic and armored enemies. Fast enemies move at twice this rate, 1.0.
     */
    public static final float ENEMY_SPEED = 0.5f;
    public static final int PLAYER_BULLET_DAMAGE = 1;
    public static final int ENEMY_BULLET_DAMAGE = 1;
}
