/*
 * Launches the menu screen under Robolectric before each test and checks the labels of its three
 * buttons. Starting the game or picking a level must send an Intent to TankGameActivity that
 * carries a "level" int extra. The level, rules and Back dialogs must close on their buttons, and
 * cancelling must leave the menu running. Dialogs are read through ShadowDialog after the main
 * looper is idled, and started screens through the shadow activity's queue of started Intents.
 */
package com.example.saolei;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Starts MenuActivity as Android's launcher would and drives its three buttons and Back. */
@RunWith(RobolectricTestRunner.class)
public class MenuActivityTest {

    private MenuActivity menu;

    @Before
    public void launch() {
        // setup() takes the activity through create, start and resume, so its views exist and
        // accept clicks; each test gets a new instance.
        menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
    }

    /**
     * Idling the main looper runs whatever the click posted, so the dialog it opens is already
     * showing when getLatestDialog returns it.
     */
    private AlertDialog click(int buttonId) {
        menu.findViewById(buttonId).performClick();
        ShadowLooper.idleMainLooper();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private void assertOpensGameAt(int level) {
        // getNextStartedActivity removes the Intent it returns from the queue, and the -1 default
        // makes a missing "level" extra fail the comparison.
        Intent intent = shadowOf(menu).getNextStartedActivity();
        assertEquals(TankGameActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(level, intent.getIntExtra("level", -1));
    }

    @Test
    public void menuOpensWithItsThreeButtons() {
        assertEquals("开始游戏", ((Button) menu.findViewById(R.id.btn_start)).getText().toString());
        assertEquals("选择关卡", ((Button) menu.findViewById(R.id.btn_level)).getText().toString());
        assertEquals("游戏规则", ((Button) menu.findViewById(R.id.btn_rules)).getText().toString());
    }

    @Test
    public void startOpensTheGameAtLevelOne() {
        // No looper idle is needed here, because the Intent is queued as soon as the click
        // returns.
        menu.findViewById(R.id.btn_start).performClick();
        assertOpensGameAt(1);
    }

    @Test
    public void levelSelectListsFifteenLevelsAndOpensThePickedOne() {
        AlertDialog dialog = click(R.id.btn_level);
        ListView list = dialog.getListView();
        assertEquals(15, list.getAdapter().getCount());
        assertEquals("关卡 1", list.getAdapter().getItem(0));
        assertEquals("关卡 15", list.getAdapter().getItem(14));

        // Positions count from zero, so position 6 is the seventh entry and the game must open at
        // level 7.
        list.performItemClick(null, 6, 6);
        assertOpensGameAt(7);
    }

    @Test
    public void levelSelectCancelStaysOnTheMenu() {
        AlertDialog dialog = click(R.id.btn_level);
        Button cancel = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("取消", cancel.getText().toString());
        cancel.performClick();
        ShadowLooper.idleMainLooper();

        assertFalse(dialog.isShowing());
        // A null here means no Intent was queued, so cancelling started nothing.
        assertNull(shadowOf(menu).getNextStartedActivity());
        assertFalse(menu.isFinishing());
    }

    @Test
    public void rulesDialogExplainsThePowerUpsAndCloses() {
        AlertDialog dialog = click(R.id.btn_rules);
        String rules = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        assertTrue(rules.contains("B - 炸弹：获得一个炸弹"));

        Button ok = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("知道了", ok.getText().toString());
        ok.performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void backAsksToExitAndCancelStays() {
        // Calling onBackPressed directly stands in for the Back key; its dialog is showing only
        // once the looper has run.
        menu.onBackPressed();
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("确定", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());

        // 确定 calls System.exit(0), which would end the test JVM, so only 取消 is clicked.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());
        assertFalse(menu.isFinishing());
    }
}
