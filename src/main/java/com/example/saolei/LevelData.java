/*
 * Builds the layout for one level in grid cells: base and player start cells, three spawn points,
 * an enemy count, walls and power-ups. Walls come from a Random seeded by level * 137, so the same
 * level number always gives the same walls. Walls are added in this order: the ring guarding the
 * base, random walls that avoid reserved zones and cells already used, then full-width rows with
 * gaps from level 2. Power-ups fill fixed slots, in a number that grows with the level.
 */
package com.example.saolei;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Plain public fields filled only by getLevelData. GameView's loadLevel reads the walls,
 * power-ups, base cell and player cell.
 */
public class LevelData {
    public List<WallData> walls;
    public List<PowerUpData> powerUps;
    public int baseX, baseY;
    public int playerX, playerY;
    public List<SpawnPoint> enemySpawnPoints;
    public int totalEnemies;

    public static class WallData {
        public int x, y, type;
        public WallData(int x, int y, int type) {
            this.x = x;
            this.y = y;
            this.type = type;
        }
    }

    public static class PowerUpData {
        public int x, y, type;
        public PowerUpData(int x, int y, int type) {
            this.x = x;
            this.y = y;
            this.type = type;
        }
    }

    public static class SpawnPoint {
        public int x, y;
        public SpawnPoint(int x, int y) {
            this.x = x;
            this.y = y;
        }
    }

    public static LevelData getLevelData(int level) {
        LevelData data = new LevelData();
        data.walls = new ArrayList<>();
        data.powerUps = new ArrayList<>();
        data.enemySpawnPoints = new ArrayList<>();

        // 默认基地位置（底部中央）
        data.baseX = 10;
        data.baseY = 18;

        // 默认玩家位置（基地附近）
        data.playerX = 9;
        data.playerY = 16;

        // 敌人生成点（顶部）
        data.enemySpawnPoints.add(new SpawnPoint(0, 0));
        data.enemySpawnPoints.add(new SpawnPoint(9, 0));
        data.enemySpawnPoints.add(new SpawnPoint(19, 0));

        // 总敌人数随关卡增加
        data.totalEnemies = 6 + level * 2;

        // 添加基地保护墙
        addBaseProtection(data.walls);

        // 创建随机种子，确保每关布局不同但可重现
        Random random = new Random(level * 137);

        // 根据关卡随机添加墙体
        addRandomWalls(data.walls, level, random);

        // 添加一些战略性的墙体布局
        addStrategicWalls(data.walls, level, random);

        // 添加道具
        addPowerUps(data.powerUps, level);

        return data;
    }

    /**
     * Places nine breakable walls: cells 9 to 11 on row 17, and column 8 and column 12 on rows 17
     * to 19. The base cell (10,18) itself stays open.
     */
    private static void addBaseProtection(List<WallData> walls) {
        // 基地周围的保护墙
        int baseX = 10;
        int baseY = 18;

        // 基地上方
        for (int i = -1; i <= 1; i++) {
            walls.add(new WallData(baseX + i, baseY - 1, GameConstants.WALL_DESTRUCTIBLE));
        }
        // 基地左侧
        for (int i = -1; i <= 1; i++) {
            walls.add(new WallData(baseX - 2, baseY + i, GameConstants.WALL_DESTRUCTIBLE));
        }
        // 基地右侧
        for (int i = -1; i <= 1; i++) {
            walls.add(new WallData(baseX + 2, baseY + i, GameConstants.WALL_DESTRUCTIBLE));
        }
    }

    private static void addRandomWalls(List<WallData> walls, int level, Random random) {
        // 根据关卡添加随机墙体，数量逐渐增加
        int wallCount = 15 + level * 2;
        int maxSteelWalls = Math.max(2, level / 2 + 3); // 最大钢铁墙数量
        int steelWallCount = 0;

        for (int i = 0; i < wallCount; i++) {
            // 随机位置，避开敌人生成点、基地区域和已经放置的墙位置
            int x;
            int y;
            // Redraws until a cell is outside the reserved zones and not already walled. Rows 16
            // to 18 are never chosen because y stops at 15.
            do {
                x = random.nextInt(19);
                y = random.nextInt(16); // 避开底部基地区域
            } while (isNearBaseOrSpawn(x, y) || isBlocked(x, y, walls));

            // 随机墙类型：大部分是砖墙，少数是钢铁墙
            int wallType;
            // Each wall has a 30% chance of being steel until the steel cap is reached, after
            // which all remaining walls are breakable.
            if (steelWallCount < maxSteelWalls && random.nextFloat() < 0.3f) {
                wallType = GameConstants.WALL_STEEL;
                steelWallCount++;
            } else {
                wallType = GameConstants.WALL_DESTRUCTIBLE;
            }

            walls.add(new WallData(x, y, wallType));
        }
    }

    private static void addStrategicWalls(List<WallData> walls, int level, Random random) {
        // 添加一些战略性的墙体布局，形成通道或障碍

        // 水平墙组
        if (level >= 2) {
            // The row lands on y 5, 6 or 7. x = 2, 3, 5 and 7 get walls, while x = 0, 1, 4, 6 and
            // 8 are left open because they meet one of the gap conditions.
            int startY = 5 + random.nextInt(3);
            // 留出通道
            for (int x = 0; x < GameConstants.MAP_WIDTH; x++) {
                if (x % 4 != 0 && x % 5 != 1) {
                    walls.add(new WallData(x, startY, GameConstants.WALL_DESTRUCTIBLE));
                }
            }

            if (level >= 3) {
                // The second row sits four rows lower, with gaps where x % 3 is 0 or x % 4 is 2;
                // for example, x = 0, 2, 3 and 6 stay open.
                int startY2 = startY + 4;
                for (int x = 0; x < GameConstants.MAP_WIDTH; x++) {
                    if (x % 3 != 0 && x % 4 != 2) {
                        walls.add(new WallData(x, startY2, GameConstants.WALL_DESTRUCTIBLE));
                    }
                }
            }
        }
    }

    // 检查该位置是否已有墙
    private static boolean isBlocked(int x, int y, List<WallData> walls) {
        // A linear scan over every wall so far, so placement slows as the list grows.
        for (WallData w : walls) {
            if (w.x == x && w.y == y) {
                return true;
            }
        }
        return false;
    }

    private static boolean isNearBaseOrSpawn(int x, int y) {
        // 保留基地周围区域
        if (x >= 8 && x <= 12 && y >= 16 && y <= 19) {
            return true;
        }
        // 保留敌人生成点附近
        if (x >= 0 && x <= 4 && y >= 0 && y <= 2) return true;
        if (x >= 7 && x <= 12 && y >= 0 && y <= 2) return true;
        if (x >= 15 && x <= 19 && y >= 0 && y <= 2) return true;

        return false;
    }

    private static void addPowerUps(List<PowerUpData> powerUps, int level) {
        // 根据关卡添加道具，数量逐渐增加
        int powerUpCount = 2 + level / 2;

        // 道具可能出现的位置列表
        int[][] possiblePositions = {
            {2, 5}, {17, 5},
            {9, 7},
            {2, 10}, {17, 10},
            {5, 3}, {14, 3},
            {5, 12}, {14, 12},
            {9, 4}
        };

        for (int i = 0; i < powerUpCount && i < possiblePositions.length; i++) {
            int[] pos = possiblePositions[i];
            // 循环使用道具类型1-3
            int type = i % 3 + 1;
            powerUps.add(new PowerUpData(pos[0], pos[1], type));
        }
    }
}
