package com.jalnera.sudoku.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.jalnera.sudoku.Cell;
import com.jalnera.sudoku.MobileSudokuPremium;
import com.jalnera.sudoku.Puzzle;
import com.jalnera.sudoku.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;

/**
 * The game's jobs, each from the launcher as a player starts it: the splash, then the board.
 */
@RunWith(RobolectricTestRunner.class)
public class GameTest {
    private ActivityController<MobileSudokuPremium> controller;
    private MainActivity activity;
    private GameView view;

    private void start() {
        controller = Robolectric.buildActivity(MobileSudokuPremium.class).setup();
        activity = controller.get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        touch(content.getChildAt(0), 1, 1);
        idle();
        view = (GameView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        draw();
    }

    private void draw() {
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    private static void touch(android.view.View target, float x, float y) {
        long t = SystemClock.uptimeMillis();
        target.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        target.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
    }

    private float field(String name) throws Exception {
        Field f = GameView.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.getFloat(view);
    }

    private void touchCell(int row, int col) throws Exception {
        float size = field("boardCellSize");
        touch(view, field("boardOffsetX") + (col + .5f) * size, (row + .5f) * size);
        draw();
    }

    /**
     * Pad keys 1 to 9, then 10 pencil, 11 eraser, 12 close.
     */
    private void touchPad(int key) throws Exception {
        float size = field("padCellSize");
        touch(view, field("padLeft") + ((key - 1) % 3 + .5f) * size, field("padTop") + ((key - 1) / 3 + .5f) * size);
        draw();
    }

    private void key(int keyCode, int meta) {
        view.onKeyDown(keyCode, new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, keyCode, 0, meta));
        draw();
    }

    private void menu(int id) {
        shadowOf(activity).clickMenuItem(id);
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Cell cell(int row, int col) {
        return activity.board.getCell(row, col);
    }

    /**
     * The first empty cell after the given index, in row order.
     */
    private int empty(int from) {
        for (int i = from; ; i++) {
            if (!cell(i / 9, i % 9).isFixed()) {
                return i;
            }
        }
    }

    private void setPreference(String key, Object value) {
        android.content.SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(
                org.robolectric.RuntimeEnvironment.getApplication()).edit();
        if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else {
            editor.putString(key, value.toString());
        }
        editor.commit();
    }

    @Test
    public void startShowsTheSplashThenAnEasyBoard() {
        controller = Robolectric.buildActivity(MobileSudokuPremium.class).setup();
        activity = controller.get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertFalse(content.getChildAt(0) instanceof MyRelativeLayout);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertTrue(content.getChildAt(0) instanceof MyRelativeLayout);
        assertTrue(Arrays.asList(activity.getResources().getStringArray(R.array.easy)).contains(activity.board.getGivensString()));
        assertTrue(activity.getTitle().toString().matches("Easy \\d:\\d\\d"));
    }

    @Test
    public void newGameStartsAPuzzleOfTheChosenLevel() {
        start();
        menu(R.id.menu_hard);
        assertTrue(Arrays.asList(activity.getResources().getStringArray(R.array.hard)).contains(activity.board.getGivensString()));
        assertTrue(activity.getTitle().toString().startsWith("Hard "));
    }

    @Test
    public void customPuzzleRefusesABadCharacterAndKeepsTheGame() {
        start();
        String givens = activity.board.getGivensString();
        menu(R.id.menu_custom);
        android.app.AlertDialog dialog = (android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestDialog();
        android.widget.EditText input = (android.widget.EditText) shadowOf(dialog).getView();
        input.setText("12a");
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Invalid puzzle character: a", ShadowToast.getTextOfLatestToast());
        assertEquals(givens, activity.board.getGivensString());
        menu(R.id.menu_custom);
        dialog = (android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestDialog();
        ((android.widget.EditText) shadowOf(dialog).getView()).setText("12");
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(String.format("%-81s", "12").replace(' ', '.'), activity.board.getGivensString());
        assertTrue(activity.board.isStrict());
        assertTrue(activity.getTitle().toString().startsWith("Custom puzzle "));
    }

    @Test
    public void touchKeysDpadAndTrackballChooseTheCell() throws Exception {
        start();
        int target = empty(1);
        int row = target / 9, col = target % 9;
        touchCell(row, col);
        assertTrue(view.isPadShown());
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(view.isPadShown());
        key(KeyEvent.KEYCODE_DPAD_LEFT, 0);
        long t = SystemClock.uptimeMillis();
        view.onTrackballEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 1f, 0f, 0));
        key(KeyEvent.KEYCODE_7, 0);
        assertEquals(7, cell(row, col).getEntry());
    }

    @Test
    public void popUpPadEntersDigitsPencilMarksAndErases() throws Exception {
        start();
        int target = empty(0);
        int row = target / 9, col = target % 9;
        touchCell(row, col);
        touchPad(5);
        assertEquals(5, cell(row, col).getEntry());
        assertFalse(view.isPadShown());
        touchCell(row, col);
        touchPad(11);
        assertEquals(0, cell(row, col).getEntry());
        touchCell(row, col);
        touchPad(10);
        assertTrue(activity.isPencilMode());
        touchPad(3);
        assertTrue(cell(row, col).hasNote(3));
        touchPad(12);
        assertFalse(view.isPadShown());
    }
}
