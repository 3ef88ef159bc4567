/*
 * Shows the main menu and starts TankGameActivity with an int "level" extra. The start button
 * always passes 1, the level dialog passes the chosen row plus one, and the rules button only
 * shows a text dialog. Pressing back on this screen asks for confirmation before ending the
 * process.
 */
package com.example.saolei;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

public class MenuActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu);

        Button btnStart = findViewById(R.id.btn_start);
        Button btnLevel = findViewById(R.id.btn_level);
        Button btnRules = findViewById(R.id.btn_rules);

        // Starting from this button skips level selection and begins at level 1, the same default
        // that TankGameActivity reads when the extra is missing.
        btnStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startGame(1);
            }
        });

        btnLevel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLevelSelect();
            }
        });

        btnRules.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRules();
            }
        });
    }

    /**
     * The "level" key must match the one TankGameActivity reads with getIntExtra. No range check
     * is done here, and the values passed from this class are 1 to 15.
     */
    private void startGame(int level) {
        Intent intent = new Intent(this, TankGameActivity.class);
        intent.putExtra("level", level);
        startActivity(intent);
    }

    private void showLevelSelect() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("选择关卡");

        // Fifteen labels are built, so the dialog offers levels 1 to 15. Changing the count here
        // changes the highest level that can be reached from the menu.
        String[] levels = new String[15];
        for (int i = 0; i < 15; i++) {
            levels[i] = "关卡 " + (i + 1);
        }

        // which is the zero-based row index, so tapping the third row (which = 2) starts level 3.
        builder.setItems(levels, (dialog, which) -> {
            startGame(which + 1);
        });
        // A null listener means this button only dismisses the dialog.
        builder.setNegativeButton("取消", null);
        builder.show();
    }

    private void showRules() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("游戏规则");

        String rules = "游戏目标：\n" +
            "  1. 消灭所有敌方坦克\n" +
            "  2. 保护己方基地不被摧毁\n\n" +
            "操作说明：\n" +
            "  ↑↓←→：控制坦克移动方向\n" +
            "  开火：发射子弹攻击敌人\n" +
            "  炸弹：摧毁半径内的敌方坦克\n\n" +
            "道具说明：\n" +
            "  S - 加速：提升坦克移动速度\n" +
            "  D - 护盾：5秒内无敌\n" +
            "  2 - 双发：同时发射两颗子弹\n" +
            "  B - 炸弹：获得一个炸弹\n\n" +
            "游戏提示：\n" +
            "  绿色坦克是玩家，红色坦克是敌人\n" +
            "  黄色墙壁可以破坏，钢铁墙壁无法破坏\n" +
            "  每关有不同的地图布局和敌人数量";

        builder.setMessage(rules);
        builder.setPositiveButton("知道了", null);
        builder.show();
    }

    @Override
    public void onBackPressed() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("确认退出");
        builder.setMessage("确定要退出游戏吗？");
        // System.exit(0) ends the whole process instead of just finishing this activity.
        builder.setPositiveButton("确定", (dialog, which) -> {
            System.exit(0);
        });
        builder.setNegativeButton("取消", null);
        builder.show();
    }
}
