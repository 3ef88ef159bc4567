/*
 * Starts TankGameActivity with an optional "level" extra and uses reflection on GameView's private
 * lists and counters to build exact scenes. It then advances the paused main looper by set spans,
 * so that game ticks, held-button movement and HUD refreshes run a known number of times. Each
 * test checks one area: the map and HUD on entry, movement and blocking, bullets against walls,
 * tanks and each other, the bomb's range, power-ups, enemy moves and fire, lives and respawn,
 * level change and win, the end and Back dialogs, and pause, resume and reset. The last Bullet
 * argument is true for the player's shots, as isPlayerBullet reports.
 */
package com.example.saolei;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Drives TankGameActivity and its GameView on the paused main looper. The level's random enemies
 * are cleared first wherever they would get in the way; the tests place their own through the
 * view's private lists. The player starts at (288, 512) facing up; row 16 (y 512 to 544) never
 * holds a wall.
 */
@RunWith(RobolectricTestRunner.class)
public class TankGameActivityTest {

    /**
     * The controller is kept so the Back test can take the finished activity through pause, stop
     * and destroy.
     */
    private ActivityController<TankGameActivity> controller;
    private TankGameActivity activity;
    private GameView game;

    private void start(Integer level) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TankGameActivity.class);
        // With null the extra is left out, so the activity's own default level applies; the first
        // test expects that to be 1.
        if (level != null) intent.putExtra("level", level);
        controller = Robolectric.buildActivity(TankGameActivity.class, intent).setup();
        activity = controller.get();
        game = activity.findViewById(R.id.gameView);
    }

    private void startWithoutEnemies(int level) {
        start(level);
        // The level's random enemies are created during setup, so they can only be removed after
        // start returns.
        enemies().clear();
    }

    private static void idle(long ms) {
        // Runs every task that falls due within the given span of fake time; idle(0) runs only
        // what is already due and does not advance the clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static Field field(Object owner, String name) throws ReflectiveOperationException {
        // getDeclaredField looks only at the exact runtime class, so a field inherited from a
        // superclass would not be found.
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    private static Object get(Object owner, String name) {
        try {
            return field(owner, name).get(owner);
        } catch (ReflectiveOperationException e) {
            // A missing or renamed field becomes a test failure instead of a checked exception
            // that every test would have to declare.
            throw new AssertionError(e);
        }
    }

    private static void set(Object owner, String name, Object value) {
        try {
            field(owner, name).set(owner, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @SuppressWarnings("unchecked")
    private List<EnemyTank> enemies() { return (List<EnemyTank>) get(game, "enemies"); }

    @SuppressWarnings("unchecked")
    private List<Wall> walls() { return (List<Wall>) get(game, "walls"); }

    @SuppressWarnings("unchecked")
    private List<Bullet> bullets() { return (List<Bullet>) get(game, "bullets"); }

    @SuppressWarnings("unchecked")
    private List<PowerUp> powerUps() { return (List<PowerUp>) get(game, "powerUps"); }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Matches exact top-left coordinates, so the wall must sit on the 32-pixel grid; if none
     * matches, the test fails at once.
     */
    private Wall wallAt(int x, int y) {
        for (Wall wall : walls()) {
            if (wall.getX() == x && wall.getY() == y) return wall;
        }
        throw new AssertionError("no wall at " + x + "," + y);
    }

    private void touch(int id, int action) {
        // The event is a touch at (1, 1) inside the button. Dispatching it goes through the view's
        // touch handling, unlike performClick, so a DOWN starts the held move and an UP ends it.
        activity.findViewById(id).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 1, 1, 0));
    }

    private AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String titleOf(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString();
    }

    private void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // idle(0) runs what the click posted, such as the dismissal or a restart, before the
        // caller asserts anything.
        idle(0);
    }

    /** An enemy bullet flying right along row 16 into the player at its start. */
    private void shootAtPlayer() {
        // Row 16 spans y 512 to 544, so y 528 is its middle. Moving right at 6 a tick from x 240,
        // the bullet covers the 48 to the player's left edge at 288 within the 200 ms idled.
        game.addBullet(new Bullet(240, 528, Direction.RIGHT, 6, 1, false));
        idle(200);
    }

    /** An enemy bullet just under the base's top edge, inside its brick walls. */
    private void hitBase() {
        // The base sits at (320, 576), so (336, 580) lies 16 right of its left side and 4 below
        // its top, already past its brick walls.
        game.addBullet(new Bullet(336, 580, Direction.DOWN, 6, 1, false));
        idle(50);
    }

    /** Leaves a single enemy in bomb range as the level's whole count, then bombs it. */
    private void killLastEnemy() {
        enemies().clear();
        // The enemy's centre is (304, 464), 64 above the player's centre and well inside the
        // bomb's 200 range.
        enemies().add(new EnemyTank(288, 448, 0));
        set(game, "totalEnemies", 1);
        game.useBomb();
        // The short idle lets a tick see the emptied level and change state.
        idle(20);
    }

    // Job 6
    @Test
    public void gameOpensAtTheLevelExtraWithItsMapAndHud() {
        start(3);
        LevelData data = LevelData.getLevelData(3);
        int total = enemies().size();
        // Level 3 spawns a random number of enemies, and this range bounds it; the enemy line in
        // the HUD must match whatever count was drawn.
        assertTrue(total >= 6 && total <= 10);
        assertEquals(data.walls.size(), walls().size());
        assertEquals(data.powerUps.size(), powerUps().size());
        assertEquals(320, game.getBase().getX());
        assertEquals(576, game.getBase().getY());
        assertEquals(288f, game.getPlayerTank().getX(), 0f);
        assertEquals("关卡: 3", text(R.id.level_text));
        assertEquals("生命: 3", text(R.id.lives_text));
        assertEquals("炸弹: 1", text(R.id.bombs_text));
        assertEquals("敌人: " + total, text(R.id.enemies_text));

        assertTrue(game.getWidth() > 0);
        float scale = (float) get(game, "scaleFactor");
        // The 640 by 640 field is scaled to fit the shorter side and then centred. For a 480 by
        // 800 view the scale is 0.75, offsetX is 0 and offsetY is (800 − 480) / 2 = 160.
        assertEquals(Math.min(game.getWidth(), game.getHeight()) / 640f, scale, 0.001f);
        assertEquals(game.getWidth(), 2 * (float) get(game, "offsetX") + 640 * scale, 0.01f);
        assertEquals(game.getHeight(), 2 * (float) get(game, "offsetY") + 640 * scale, 0.01f);

        // The second start builds a new activity, and text() then reads that activity's views.
        start(null);
        assertEquals("关卡: 1", text(R.id.level_text));
    }

    // Job 7
    @Test
    public void holdingADirectionMovesThePlayerUntilReleased() {
        startWithoutEnemies(1);
        touch(R.id.btn_left, MotionEvent.ACTION_DOWN);
        idle(500);
        PlayerTank player = game.getPlayerTank();
        assertEquals(Direction.LEFT, player.getDirection());
        assertEquals(258f, player.getX(), 0f); // ten 50 ms steps of 3

        touch(R.id.btn_left, MotionEvent.ACTION_UP);
        idle(500);
        assertEquals(258f, player.getX(), 0f);
    }

    @Test
    public void blockedMovesTurnTheTankInPlace() {
        startWithoutEnemies(1);
        PlayerTank player = game.getPlayerTank();

        game.movePlayer(Direction.DOWN); // the brick wall over the base is right below
        assertEquals(Direction.DOWN, player.getDirection());
        assertEquals(512f, player.getY(), 0f);

        // This enemy spans x 256 to 288, so its right edge touches the player's left edge and a
        // step left by 3 would overlap it.
        enemies().add(new EnemyTank(256, 512, 0));
        game.movePlayer(Direction.LEFT);
        assertEquals(Direction.LEFT, player.getDirection());
        assertEquals(288f, player.getX(), 0f);

        set(player, "x", 1f);
        enemies().clear();
        game.movePlayer(Direction.LEFT);
        assertEquals(1f, player.getX(), 0f);
    }

    // Job 8
    @Test
    public void fireBreaksTheBrickWallAhead() {
        startWithoutEnemies(1);
        // The player's x 288 is 9 × 32, so column 9, row 12 lies straight above it and takes the
        // first upward bullet.
        Wall brick = wallAt(9 * 32, 12 * 32);
        activity.findViewById(R.id.btn_shoot).performClick();
        // The click adds the bullet at once; its flight and the hit need ticks.
        assertEquals(1, bullets().size());

        idle(400);
        assertTrue(brick.isDestroyed());
        assertTrue(bullets().isEmpty());
    }

    @Test
    public void bulletsStopAtSteelKillEnemiesAndCancelEachOther() {
        startWithoutEnemies(1);
        Wall steel = new Wall(288, 480, 2);
        // This wall sits one row above the player; it must survive the shot while the bullet is
        // removed.
        walls().add(0, steel);
        game.shoot();
        idle(100);
        assertFalse(steel.isDestroyed());
        assertTrue(bullets().isEmpty());

        // This enemy spans x 100 to 132 on row 16, so a bullet fired left from 150 along y 528
        // reaches it within 100 ms. The first hit leaves it alive, the second kills it, scores 300
        // and lowers the remaining count by one.
        EnemyTank armored = new EnemyTank(100, 512, 2);
        enemies().add(armored);
        int remaining = game.getEnemiesRemaining();
        game.addBullet(new Bullet(150, 528, Direction.LEFT, 6, 1, true));
        idle(100);
        assertTrue(armored.isAlive());
        game.addBullet(new Bullet(150, 528, Direction.LEFT, 6, 1, true));
        idle(100);
        assertFalse(armored.isAlive());
        assertTrue(enemies().isEmpty());
        assertEquals(300, game.getScore());
        assertEquals(remaining - 1, game.getEnemiesRemaining());

        // The two bullets start 40 apart and close at 12 a tick, so they meet after about three
        // ticks, long before the enemy's bullet could reach the player at 288.
        Bullet mine = new Bullet(40, 528, Direction.RIGHT, 6, 1, true);
        Bullet theirs = new Bullet(80, 528, Direction.LEFT, 6, 1, false);
        game.addBullet(mine);
        game.addBullet(theirs);
        idle(100);
        assertFalse(mine.isActive());
        assertFalse(theirs.isActive());
        assertTrue(game.getPlayerTank().isAlive());
    }

    // Job 9
    @Test
    public void bombDestroysEnemiesInRangeWithAnExplosion() {
        startWithoutEnemies(1);
        EnemyTank near = new EnemyTank(288, 400, 0);
        EnemyTank far = new EnemyTank(0, 0, 0);
        enemies().add(near);
        enemies().add(far);

        activity.findViewById(R.id.btn_bomb).performClick();
        // The bomb acts synchronously on click, so the kills, the bomb count and the explosion
        // flag need no idle.
        assertFalse(near.isAlive());
        assertTrue(far.isAlive());
        assertEquals(0, game.getBombs());
        assertTrue((boolean) get(game, "isBombExploding"));
        idle(100);
        // The HUD line is refreshed by a posted task, so it is checked only after idling.
        assertEquals("炸弹: 0", text(R.id.bombs_text));
    }

    @Test
    public void bombReachesExactlyTwoHundredAndNeedsABombLeft() {
        startWithoutEnemies(1);
        // The player's centre is (304, 528); these centres lie 200 and 201 away.
        EnemyTank onEdge = new EnemyTank(304 + 120 - 16, 528 - 160 - 16, 0);
        // onEdge is offset (120, 160) from the player's centre, and √(120² + 160²) = 200 exactly;
        // outside is offset only along x, by 201.
        EnemyTank outside = new EnemyTank(304 + 201 - 16, 528 - 16, 0);
        enemies().add(onEdge);
        enemies().add(outside);
        game.useBomb();
        assertFalse(onEdge.isAlive());
        assertTrue(outside.isAlive());

        // With the single bomb spent, this second useBomb must kill nothing, so outside and this
        // new enemy both remain and the list holds 2.
        enemies().add(new EnemyTank(288, 400, 0));
        game.useBomb();
        assertEquals(0, game.getBombs());
        assertEquals(2, enemies().size());
    }

    // Job 10
    @Test
    public void eachPowerUpTakesEffectWhenDrivenOver() {
        startWithoutEnemies(1);
        for (int type = 0; type <= 4; type++) {
            // Five power-ups of types 0 to 4 are stacked on the player's own square, so the next
            // tick collects all of them.
            powerUps().add(new PowerUp(288, 512, type));
        }
        idle(20);
        // Bombs go from 1 to 2 and lives from 3 to 4.
        assertEquals(2, game.getBombs());
        assertEquals(4, game.getLives());
        idle(100);
        assertEquals("炸弹: 2", text(R.id.bombs_text));
        assertEquals("生命: 4", text(R.id.lives_text));

        PlayerTank player = game.getPlayerTank();
        // After the pickups, a hit of 1 no longer kills the tank.
        player.takeDamage(1);
        assertTrue(player.isAlive());

        game.movePlayer(Direction.LEFT);
        // A single move now shifts the tank by 5, 288 − 5 = 283, instead of the 3 seen earlier.
        assertEquals(283f, player.getX(), 0f);

        game.shoot();
        // A single shot now puts two bullets in flight.
        assertEquals(2, bullets().size());
    }

    // Job 11
    @Test
    public void enemiesMoveTurnWhenBlockedAndFireOnTheirInterval() {
        startWithoutEnemies(1);
        // The roamer starts on row 16 with open space below. The cornered tank at y 608 already
        // touches the bottom edge at 640, so it cannot move down and must turn.
        EnemyTank roamer = new EnemyTank(32, 512, 0);
        EnemyTank cornered = new EnemyTank(32, 608, 0);
        enemies().add(roamer);
        enemies().add(cornered);
        idle(20);
        assertTrue(roamer.getY() > 512f);
        // Neither enemy has waited out its firing interval within the first 20 ms, so there are no
        // bullets yet.
        assertTrue(bullets().isEmpty());
        assertNotSame(Direction.DOWN, cornered.getDirection());

        set(roamer, "lastShootTime", 0L);
        idle(20);
        assertEquals(1, bullets().size());
        assertFalse(bullets().get(0).isPlayerBullet());
    }

    @Test
    public void anEnemyHitCostsALifeAndRespawnsThePlayerShielded() {
        startWithoutEnemies(1);
        // The first tank object is kept so its death can still be checked after the game swaps in
        // a new one.
        PlayerTank first = game.getPlayerTank();
        shootAtPlayer();
        assertFalse(first.isAlive());
        assertEquals(2, game.getLives());
        PlayerTank respawned = game.getPlayerTank();
        assertEquals(288f, respawned.getX(), 0f);

        // An identical hit straight after the respawn kills nothing and costs no life, which shows
        // the new tank is protected for a while.
        shootAtPlayer();
        assertTrue(respawned.isAlive());
        assertEquals(2, game.getLives());
        assertEquals(GameConstants.GAME_STATE_PLAYING, game.getGameState());
    }

    @Test
    public void losingTheLastLifeEndsTheGame() {
        startWithoutEnemies(1);
        set(game, "lives", 1);
        shootAtPlayer();
        assertEquals(GameConstants.GAME_STATE_LOST, game.getGameState());
        idle(100);
        assertEquals("游戏结束", titleOf(latestDialog()));
    }

    // Job 12
    @Test
    public void clearingALevelCountsDownToTheNextLevel() {
        startWithoutEnemies(1);
        killLastEnemy();
        assertEquals(GameConstants.GAME_STATE_LEVEL_TRANSITION, game.getGameState());
        // The transition counts down from 3.
        assertEquals(3, (int) get(game, "levelTransitionCountdown"));

        long startedAt = (long) get(game, "levelTransitionStartTime");
        set(game, "levelTransitionStartTime", startedAt - 1000);
        idle(20);
        assertEquals(2, (int) get(game, "levelTransitionCountdown"));

        set(game, "levelTransitionStartTime", startedAt - 3000);
        idle(120);
        assertEquals(GameConstants.GAME_STATE_PLAYING, game.getGameState());
        assertEquals(2, game.getCurrentLevel());
        assertEquals(LevelData.getLevelData(2).walls.size(), walls().size());
        assertEquals("关卡: 2", text(R.id.level_text));
    }

    @Test
    public void clearingLevelFifteenWins() {
        // Level 15 has no next level, so clearing it wins instead of starting a transition.
        startWithoutEnemies(15);
        killLastEnemy();
        assertEquals(GameConstants.GAME_STATE_WIN, game.getGameState());
        idle(100);
        assertEquals("恭喜通关!", titleOf(latestDialog()));
    }

    // Jobs 8 and 13: a bullet on the base ends the game; the end dialog's three ways out
    @Test
    public void endDialogReplaysRestartsOrReturnsToTheMenu() {
        startWithoutEnemies(4);
        hitBase();
        assertTrue(game.getBase().isDestroyed());
        assertEquals(GameConstants.GAME_STATE_LOST, game.getGameState());
        idle(100);
        AlertDialog dialog = latestDialog();
        assertEquals("游戏结束", titleOf(dialog));

        // The replay keeps level 4 and rebuilds the base.
        click(dialog, DialogInterface.BUTTON_NEUTRAL); // 重玩本关
        assertEquals(GameConstants.GAME_STATE_PLAYING, game.getGameState());
        assertEquals(4, game.getCurrentLevel());
        assertFalse(game.getBase().isDestroyed());

        // Each restart spawns random enemies again, so they are cleared before the next hit.
        enemies().clear();
        hitBase();
        idle(100);
        click(latestDialog(), DialogInterface.BUTTON_POSITIVE); // 重新开始
        assertEquals(1, game.getCurrentLevel());
        assertEquals("关卡: 1", text(R.id.level_text));
        enemies().clear();
        Bullet bullet = new Bullet(200, 528, Direction.LEFT, 6, 1, true);
        game.addBullet(bullet);
        // A second game loop left over from before the restart would move the bullet twice in 16
        // ms, to 188 instead of 194.
        idle(16);
        assertEquals(194f, bullet.getX(), 0f); // one frame, one loop

        hitBase();
        idle(100);
        click(latestDialog(), DialogInterface.BUTTON_NEGATIVE); // 返回菜单
        // Going back to the menu starts MenuActivity and finishes the game screen.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(MenuActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    // Job 14
    @Test
    public void backAsksAndThenReturnsToTheMenu() {
        startWithoutEnemies(1);
        activity.onBackPressed();
        idle(0);
        AlertDialog dialog = latestDialog();
        assertEquals("确认退出", titleOf(dialog));
        click(dialog, DialogInterface.BUTTON_NEGATIVE);
        // Cancelling keeps the game screen open and starts nothing.
        assertFalse(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());

        activity.onBackPressed();
        idle(0);
        click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(MenuActivity.class.getName(), intent.getComponent().getClassName());
        // With FLAG_ACTIVITY_CLEAR_TOP, a menu that is already in the task comes back to the front
        // and the screens above it are closed.
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(activity.isFinishing());

        controller.pause().stop().destroy(); // no game, movement or HUD loop outlives the screen
        idle(1000);
        // Duration.ZERO here means nothing is left queued on the main looper.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    // Job 15
    @Test
    public void pauseHoldsTheGameResumeGoesOnAndResetClearsIt() {
        startWithoutEnemies(1);
        Bullet bullet = new Bullet(200, 528, Direction.LEFT, 6, 1, true);
        game.addBullet(bullet);
        // The game is paused before any idle, so 200 ms later the bullet has not moved.
        game.pauseGame();
        idle(200);
        assertEquals(200f, bullet.getX(), 0f);

        game.resumeGame();
        idle(100);
        // After the resume, ticks move the bullet left again.
        assertTrue(bullet.getX() < 200f);

        // Reset returns the game to the menu state, drops the player and the base, and empties its
        // lists.
        game.resetGame();
        idle(100);
        assertEquals(GameConstants.GAME_STATE_MENU, game.getGameState());
        assertNull(game.getPlayerTank());
        assertNull(game.getBase());
        assertTrue(bullets().isEmpty() && walls().isEmpty() && enemies().isEmpty());
    }
}
