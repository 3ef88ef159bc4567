/*
 * Hosts the game screen. It wires the on-screen buttons to GameView, starts the level given in the
 * intent's "level" extra, and runs two Handler loops on the main thread. moveRunnable repeats
 * every 50 ms and moves the player in each held direction. updateUI repeats every 100 ms, copies
 * level, lives, bombs and remaining enemies to the HUD, and watches the game state. When GameView
 * reports a win or a loss, both loops stop and a dialog offers restart from level 1, replay of the
 * level, or a return to the menu; the two replay choices start the loops again.
 */
package com.example.saolei;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

public class TankGameActivity extends AppCompatActivity {

    private GameView gameView;
    private TextView levelText;
    private TextView livesText;
    private TextView bombsText;
    private TextView enemiesText;
    private Button btnUp, btnDown, btnLeft, btnRight;
    private Button btnShoot, btnBomb;
    /**
     * A single Handler, created in onCreate on the main thread, carries both loops. Its callbacks
     * therefore run on the UI thread and can touch the views and the flags below.
     */
    private Handler uiUpdateHandler;
    /**
     * Each flag is true while its direction button is held. The flags are independent, so holding
     * two buttons moves the tank in both directions on each tick.
     */
    private boolean isMovingUp = false;
    private boolean isMovingDown = false;
    private boolean isMovingLeft = false;
    private boolean isMovingRight = false;

    private Runnable moveRunnable = new Runnable() {
        @Override
        public void run() {
            if (isMovingUp) gameView.movePlayer(Direction.UP);
            if (isMovingDown) gameView.movePlayer(Direction.DOWN);
            if (isMovingLeft) gameView.movePlayer(Direction.LEFT);
            if (isMovingRight) gameView.movePlayer(Direction.RIGHT);
            // Reposting itself keeps the loop alive until removeCallbacks is called. A held button
            // therefore gives about 20 steps per second at the tank's speed.
            uiUpdateHandler.postDelayed(this, 50);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tank);

        gameView = findViewById(R.id.gameView);
        levelText = findViewById(R.id.level_text);
        livesText = findViewById(R.id.lives_text);
        bombsText = findViewById(R.id.bombs_text);
        enemiesText = findViewById(R.id.enemies_text);

        btnUp = findViewById(R.id.btn_up);
        btnDown = findViewById(R.id.btn_down);
        btnLeft = findViewById(R.id.btn_left);
        btnRight = findViewById(R.id.btn_right);
        btnShoot = findViewById(R.id.btn_shoot);
        btnBomb = findViewById(R.id.btn_bomb);

        uiUpdateHandler = new Handler();

        // Touch listeners are used instead of click listeners so that both press and release are
        // seen. Returning true consumes the event, so the button's own click handling never
        // receives it.
        btnUp.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                handleMoveButton(v, event, Direction.UP);
                return true;
            }
        });

        btnDown.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                handleMoveButton(v, event, Direction.DOWN);
                return true;
            }
        });

        btnLeft.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                handleMoveButton(v, event, Direction.LEFT);
                return true;
            }
        });

        btnRight.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                handleMoveButton(v, event, Direction.RIGHT);
                return true;
            }
        });

        btnShoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gameView.shoot();
            }
        });

        btnBomb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gameView.useBomb();
            }
        });

        // Defaults to level 1 when the extra is absent, matching MenuActivity's start button.
        int level = getIntent().getIntExtra("level", 1);
        gameView.startGame(level);

        // Both loops start only after startGame, so the first movement tick and the first HUD read
        // see a started game.
        uiUpdateHandler.postDelayed(moveRunnable, 50);
        updateUI();
    }

    private void handleMoveButton(View v, MotionEvent event, Direction direction) {
        switch (event.getAction()) {
            // Touch actions other than DOWN, UP and CANCEL, such as MOVE, leave the flags
            // unchanged.
            case MotionEvent.ACTION_DOWN:
                switch (direction) {
                    case UP: isMovingUp = true; break;
                    case DOWN: isMovingDown = true; break;
                    case LEFT: isMovingLeft = true; break;
                    case RIGHT: isMovingRight = true; break;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                switch (direction) {
                    case UP: isMovingUp = false; break;
                    case DOWN: isMovingDown = false; break;
                    case LEFT: isMovingLeft = false; break;
                    case RIGHT: isMovingRight = false; break;
                }
                break;
        }
    }

    private void updateUI() {
        levelText.setText("关卡: " + gameView.getCurrentLevel());
        livesText.setText("生命: " + gameView.getLives());
        bombsText.setText("炸弹: " + gameView.getBombs());
        enemiesText.setText("敌人: " + gameView.getEnemiesRemaining());

        int state = gameView.getGameState();
        // Once a win or loss is found, no branch reposts updateUI, so HUD polling stops until a
        // dialog button calls updateUI again. dialogShown keeps this to a single dialog per game
        // end.
        if (state == GameConstants.GAME_STATE_LOST && !dialogShown) {
            dialogShown = true;
            uiUpdateHandler.removeCallbacks(moveRunnable);
            showGameOverDialog(false);
        } else if (state == GameConstants.GAME_STATE_WIN && !dialogShown) {
            dialogShown = true;
            uiUpdateHandler.removeCallbacks(moveRunnable);
            showGameOverDialog(true);
        } else if (state != GameConstants.GAME_STATE_LOST && state != GameConstants.GAME_STATE_WIN) {
            dialogShown = false;
            uiUpdateHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    updateUI();
                }
            }, 100);
        }
    }
    
    /**
     * Set when an end-of-game dialog opens and cleared when play resumes, so the same result
     * cannot open a second dialog.
     */
    private boolean dialogShown = false;

    private void showGameOverDialog(boolean isWin) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(isWin ? "恭喜通关!" : "游戏结束");

        int currentLevel = gameView.getCurrentLevel();
        builder.setMessage("到达关卡: " + currentLevel);

        // Restart sends the whole run back to level 1. moveRunnable has to be posted again because
        // it was removed when the game ended, and the updateUI call restarts HUD polling.
        builder.setPositiveButton("重新开始", (dialog, which) -> {
            dialogShown = false; // 重置标志
            gameView.startGame(1);
            uiUpdateHandler.postDelayed(moveRunnable, 50);
            updateUI();
        });

        // Unlike the back-press path, this starts MenuActivity without any flags before finishing
        // this screen.
        builder.setNegativeButton("返回菜单", (dialog, which) -> {
            Intent intent = new Intent(TankGameActivity.this, MenuActivity.class);
            startActivity(intent);
            finish();
        });

        // Replay keeps the current level through restartLevel, and restarts the two loops in the
        // same way as restart.
        builder.setNeutralButton("重玩本关", (dialog, which) -> {
            dialogShown = false; // 重置标志
            gameView.restartLevel();
            uiUpdateHandler.postDelayed(moveRunnable, 50);
            updateUI();
        });

        // Back presses and outside taps cannot dismiss the dialog, so one of the three buttons
        // must be chosen to leave the stopped state.
        builder.setCancelable(false);
        builder.show();
    }

    @Override
    protected void onDestroy() {
        // The movement and HUD loops repost themselves, so they are removed with the screen.
        uiUpdateHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("确认退出");
        builder.setMessage("确定要退出游戏吗？");
        builder.setPositiveButton("确定", (dialog, which) -> {
            Intent intent = new Intent(TankGameActivity.this, MenuActivity.class);
            // CLEAR_TOP together with SINGLE_TOP brings back an existing MenuActivity below this
            // screen instead of stacking a new copy.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            finish();
        });
        builder.setNegativeButton("取消", null);
        builder.show();
    }
}
