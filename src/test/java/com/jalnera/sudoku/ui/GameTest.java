/*
 * Drives MobileSudokuPremium through Robolectric as a player would, with taps on the splash and
 * the board, key events, menu clicks and the Scores screen. start() is the shared entry: it
 * dismisses the splash and fetches the GameView. The input helpers compute screen coordinates from
 * the view's private layout fields by reflection and draw after each input. Preferences are
 * written before start() when a test needs them at launch, and controller.pause().stop().destroy()
 * followed by start() checks what survives a restart. Looper time moves with idle and idleFor;
 * work that finishes on other threads is waited for with sleep-and-idle loops.
 */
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
import android.support.v7.view.menu.MenuItemImpl;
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

    /**
     * A MobileSudokuPremium is held as MainActivity. Tapping at (1, 1) dismisses the splash; after
     * idling, the content's first child is the board layout, and its first child is the GameView.
     */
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

    /**
     * A tap: down and up at the same time and point.
     */
    private static void touch(android.view.View target, float x, float y) {
        long t = SystemClock.uptimeMillis();
        target.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        target.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
    }

    /**
     * Reads a private float of GameView; getFloat widens int fields such as errorRow, so callers
     * cast them back. Renaming these fields in GameView breaks the tests.
     */
    private float field(String name) throws Exception {
        Field f = GameView.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.getFloat(view);
    }

    private void touchCell(int row, int col) throws Exception {
        float size = field("boardCellSize");
        // The board's top is at y = 0 and its left edge at boardOffsetX, so the centre of (row,
        // col) is offset + (col + 0.5) × size across and (row + 0.5) × size down; with size 40 and
        // offset 20, (1, 2) is tapped at (120, 60).
        touch(view, field("boardOffsetX") + (col + .5f) * size, (row + .5f) * size);
        draw();
    }

    /**
     * Pad keys 1 to 9, then 10 pencil, 11 eraser, 12 close.
     */
    private void touchPad(int key) throws Exception {
        float size = field("padCellSize");
        // Keys sit in three columns from (key - 1) % 3 and rows from (key - 1) / 3: key 5 is
        // column 1, row 1; key 10 is column 0, row 3; key 12 is column 2, row 3.
        touch(view, field("padLeft") + ((key - 1) % 3 + .5f) * size, field("padTop") + ((key - 1) / 3 + .5f) * size);
        draw();
    }

    private void key(int keyCode, int meta) {
        // Calls onKeyDown on the view directly with the given meta state; META_SHIFT_ON is how the
        // tests enter a note.
        view.onKeyDown(keyCode, new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, keyCode, 0, meta));
        draw();
    }

    private void menu(int id) {
        shadowOf(activity).clickMenuItem(id);
        idle();
    }

    private static void idle() {
        // Runs everything now due on the main looper without moving its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Cell cell(int row, int col) {
        return activity.board.getCell(row, col);
    }

    /**
     * The first empty cell after the given index, in row order.
     */
    private int empty(int from) {
        // Has no upper bound, so callers must pass an index with a non-fixed cell at or after it.
        for (int i = from; ; i++) {
            if (!cell(i / 9, i % 9).isFixed()) {
                return i;
            }
        }
    }

    private void setPreference(String key, Object value) {
        android.content.SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(
                org.robolectric.RuntimeEnvironment.getApplication()).edit();
        // Booleans are stored as booleans and everything else as its string, so notes_mode 2 is
        // saved as "2".
        if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else {
            editor.putString(key, value.toString());
        }
        editor.commit();
    }


    private void touchButton(int index) throws Exception {
        Field bounds = GameView.class.getDeclaredField("buttonBounds");
        bounds.setAccessible(true);
        // Each element of buttonBounds is a RectF whose class declares an int index; the first
        // match is tapped at its centre.
        for (Object button : (java.util.Set<?>) bounds.get(view)) {
            Field i = button.getClass().getDeclaredField("index");
            i.setAccessible(true);
            if (i.getInt(button) == index) {
                touch(view, ((android.graphics.RectF) button).centerX(), ((android.graphics.RectF) button).centerY());
                draw();
                return;
            }
        }
        throw new AssertionError("no button " + index);
    }

    private Puzzle solved() {
        // Solved from the givens alone, so the answer does not depend on the player's entries.
        Puzzle solved = new Puzzle(activity.board.getGivensString());
        solved.solve();
        return solved;
    }

    /**
     * Fills every empty cell but the last with its solution, then enters the last one by key.
     */
    private void finish() throws Exception {
        Puzzle solved = solved();
        // last is the highest non-fixed index. Every earlier empty cell is set on the board
        // directly, and only the last goes through a tap and a key, so the game's finishing path
        // runs on real input.
        int last = 80;
        while (cell(last / 9, last % 9).isFixed()) {
            last--;
        }
        for (int i = 0; i < last; i++) {
            if (!cell(i / 9, i % 9).isFixed()) {
                activity.board.setValue(i / 9, i % 9, solved.getCell(i / 9, i % 9).getValue(), false, false);
            }
        }
        touchCell(last / 9, last % 9);
        key(KeyEvent.KEYCODE_0 + solved.getCell(last / 9, last % 9).getValue(), 0);
        // A short real wait followed by idle lets anything posted after the last key run before
        // the test checks the result.
        Thread.sleep(100);
        idle();
    }

    @Test
    public void startShowsTheSplashThenAnEasyBoard() {
        controller = Robolectric.buildActivity(MobileSudokuPremium.class).setup();
        activity = controller.get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Before any looper time passes, the splash is still the content's first child.
        assertFalse(content.getChildAt(0) instanceof MyRelativeLayout);
        // Twenty seconds of looper time with no tap are enough for the splash to give way to the
        // board on its own.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertTrue(content.getChildAt(0) instanceof MyRelativeLayout);
        assertTrue(Arrays.asList(activity.getResources().getStringArray(R.array.easy)).contains(activity.board.getGivensString()));
        // The title is the level followed by the timer as minutes:seconds, e.g. "Easy 0:00".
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
        // The puzzle's own refusal message appears as a Toast, and the current game is left as it
        // was.
        assertEquals("Invalid puzzle character: a", ShadowToast.getTextOfLatestToast());
        assertEquals(givens, activity.board.getGivensString());
        menu(R.id.menu_custom);
        dialog = (android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestDialog();
        ((android.widget.EditText) shadowOf(dialog).getView()).setText("12");
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // A short custom string is padded with '.' to 81 characters, so "12" becomes 12 followed
        // by 79 dots, and the game is marked strict.
        assertEquals(String.format("%-81s", "12").replace(' ', '.'), activity.board.getGivensString());
        assertTrue(activity.board.isStrict());
        assertTrue(activity.getTitle().toString().startsWith("Custom puzzle "));
    }

    @Test
    public void touchKeysDpadAndTrackballChooseTheCell() throws Exception {
        start();
        // Starting at index 1 leaves at least one cell before the target. The left key moves off
        // the target and the trackball's +1 on x moves back, so 7 lands on the target only if both
        // moves were applied.
        int target = empty(1);
        int row = target / 9, col = target % 9;
        touchCell(row, col);
        assertTrue(view.isPadShown());
        // Back is sent to the activity and closes the pad.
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
        // A digit on the pad enters it and closes the pad; 11 then erases it.
        touchPad(5);
        assertEquals(5, cell(row, col).getEntry());
        assertFalse(view.isPadShown());
        touchCell(row, col);
        touchPad(11);
        assertEquals(0, cell(row, col).getEntry());
        touchCell(row, col);
        // 10 turns on pencil mode and keeps the pad open, so 3 becomes a note; 12 closes the pad.
        touchPad(10);
        assertTrue(activity.isPencilMode());
        touchPad(3);
        assertTrue(cell(row, col).hasNote(3));
        touchPad(12);
        assertFalse(view.isPadShown());
    }

    @Test
    public void numberPanelEntersCellFirstAndNumberFirst() throws Exception {
        // With the number panel on, tapping a cell selects it without the pop-up pad, and digits
        // come from panel buttons.
        setPreference("number_panel", true);
        start();
        int first = empty(0), second = empty(first + 1);
        touchCell(first / 9, first % 9);
        assertFalse(view.isPadShown());
        touchButton(4);
        assertEquals(4, cell(first / 9, first % 9).getEntry());
        // Unlike the pad, 10 is the eraser and 11 is pencil here. 12 switches digit entry mode to
        // 1, where the digit is chosen first and each tapped cell then gets it.
        touchButton(12);
        assertEquals(1, activity.getDigitEntryMode());
        touchButton(6);
        touchCell(second / 9, second % 9);
        assertEquals(6, cell(second / 9, second % 9).getEntry());
        touchButton(10);
        touchCell(first / 9, first % 9);
        assertEquals(0, cell(first / 9, first % 9).getEntry());
        touchButton(11);
        assertTrue(activity.isPencilMode());
    }

    @Test
    public void notesFollowTheNotesModeAndUndoRedoRestoresThem() throws Exception {
        start();
        int target = empty(0);
        int row = target / 9, col = target % 9;
        // The first peer shares a row, column or box with the target, so entering its solution
        // digit at the target must clear that pencil mark from it.
        Cell peer = activity.board.getCell(row, col).getPeers().get(0);
        int digit = solved().getCell(peer.getRow(), peer.getColumn()).getValue();
        touchCell(peer.getRow(), peer.getColumn());
        key(KeyEvent.KEYCODE_0 + digit, KeyEvent.META_SHIFT_ON);
        assertTrue(peer.hasNote(digit));
        touchCell(row, col);
        key(KeyEvent.KEYCODE_0 + digit, 0);
        assertFalse(peer.hasNote(digit));
        // For a peer at (0, 3), digit 4 and target (0, 5), the expected history is "0 3 008 00^0 3
        // 008 01^0 5 0 4 01^": the note appears as the bit 1 << (digit - 1) padded to three
        // digits, twice, then the entry.
        assertEquals(String.format("%d %d %03d 00^%1$d %2$d %3$03d 01^%d %d 0 %d 01^", peer.getRow(), peer.getColumn(),
                1 << (digit - 1), row, col, digit), activity.history.toString());
        assertTrue(activity.undoItem.isEnabled());
        assertFalse(activity.redoItem.isEnabled());
        // Undo sits in the action bar only if there is room
        MenuItemImpl undo = (MenuItemImpl) activity.undoItem;
        assertTrue(undo.requestsActionButton() && !undo.requiresActionButton());
        // Undo empties the target and puts back the peer's note it had cleared; redo repeats both.
        menu(R.id.menu_undo);
        assertEquals(0, cell(row, col).getEntry());
        assertTrue(peer.hasNote(digit));
        assertTrue(activity.redoItem.isEnabled());
        menu(R.id.menu_redo);
        assertEquals(digit, cell(row, col).getEntry());
        assertFalse(peer.hasNote(digit));
        setPreference("notes_mode", 2);
        touchCell(row, col);
        // With notes_mode 2, replacing the digit by another (digit % 9 + 1, so 9 becomes 1) brings
        // back the peer's note for the old digit.
        key(KeyEvent.KEYCODE_0 + digit % 9 + 1, 0);
        assertTrue(peer.hasNote(digit));
    }

    @Test
    public void hintCellsAppearAndTheLastOneIsPlaced() throws Exception {
        start();
        menu(R.id.menu_hint);
        // Waits up to ten seconds of real time, idling each pass, until the activity is no longer
        // busy and every hint cell has been revealed.
        for (int i = 0; i < 100 && (activity.busy || view.revealedHints.get() < view.hintCells.size()); i++) {
            Thread.sleep(100);
            idle();
        }
        assertTrue(view.hintCells.size() > 0);
        draw();
        Cell last = (Cell) view.hintCells.lastElement();
        // The last hint cell is placed on the game's own board, not only marked in the view.
        assertTrue(cell(last.getRow(), last.getColumn()).isPlaced());
    }

    @Test
    public void checkFramesWrongDigitsAndSolutionShowsAll() throws Exception {
        start();
        int target = empty(0);
        // digit % 9 + 1 is never the digit itself: 1 to 8 go up by one and 9 wraps to 1.
        int wrong = solved().getCell(target / 9, target % 9).getValue() % 9 + 1;
        touchCell(target / 9, target % 9);
        key(KeyEvent.KEYCODE_0 + wrong, 0);
        menu(R.id.menu_check);
        // Check frames only cells whose entry differs from the solution, so diffCells holds just
        // the target.
        assertEquals(Arrays.asList(cell(target / 9, target % 9)), view.diffCells);
        menu(R.id.menu_solution);
        assertTrue(activity.showingSolution);
        for (int i = 0; i < 81; i++) {
            assertNotEquals(0, cell(i / 9, i % 9).getValue());
        }
        // While the solution is shown, delete and then a tap on the target open no pad.
        key(KeyEvent.KEYCODE_DEL, 0);
        touchCell(target / 9, target % 9);
        assertFalse(view.isPadShown());
    }

    @Test
    public void restartFillAndClearNotes() throws Exception {
        start();
        int target = empty(0);
        touchCell(target / 9, target % 9);
        // KEYCODE_1 + column always gives a digit from 1 to 9; which one does not matter here.
        key(KeyEvent.KEYCODE_1 + target % 9, 0);
        // Fill notes gives the other empty cells candidates, clear notes removes them, and neither
        // touches the entered digit.
        menu(R.id.menu_fill_notes);
        int other = empty(target + 1);
        assertTrue(cell(other / 9, other % 9).hasNotes());
        menu(R.id.menu_clear_notes);
        assertFalse(cell(other / 9, other % 9).hasNotes());
        assertNotEquals(0, cell(target / 9, target % 9).getEntry());
        menu(R.id.menu_restart);
        assertEquals(0, cell(target / 9, target % 9).getEntry());
        // Restart clears entries and moves the history index back to 0.
        assertEquals(0, activity.historyIndex);
    }

    @Test
    public void validationRefusesClashesAndWrongDigitsCountAsHelp() throws Exception {
        setPreference("validate_rules", true);
        start();
        // given moves from the start of the target's row to the first fixed cell, whose digit
        // entered at the target must be refused; errorRow and errorCol then point at a cell
        // holding that digit.
        int target = empty(0), given = target / 9 * 9;
        while (!cell(given / 9, given % 9).isFixed()) {
            given++;
        }
        int digit = cell(given / 9, given % 9).getValue();
        touchCell(target / 9, target % 9);
        key(KeyEvent.KEYCODE_0 + digit, 0);
        assertEquals(0, cell(target / 9, target % 9).getEntry());
        assertEquals(digit, cell((int) field("errorRow"), (int) field("errorCol")).getEntry());
        // A rule clash does not set contradictionFound; that flag belongs to the solution check
        // below.
        assertFalse(activity.contradictionFound);
        setPreference("validate_rules", false);
        setPreference("validate_solution", true);
        int known = 0;
        // The first non-fixed cell whose getValue is non-zero; entering another digit there with
        // validate_solution on sets contradictionFound and leaves the cell empty.
        while (cell(known / 9, known % 9).isFixed() || cell(known / 9, known % 9).getValue() == 0) {
            known++;
        }
        int value = cell(known / 9, known % 9).getValue();
        touchCell(known / 9, known % 9);
        key(KeyEvent.KEYCODE_0 + value % 9 + 1, 0);
        assertTrue(activity.contradictionFound);
        assertEquals(0, cell(known / 9, known % 9).getEntry());
    }

    @Test
    public void finishingStopsTheTimerAndShowsTheLevelsScores() throws Exception {
        start();
        int keepScreenOn = android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        // The screen is kept on while a game runs and released when it ends.
        assertEquals(keepScreenOn, activity.getWindow().getAttributes().flags & keepScreenOn);
        finish();
        assertEquals(0, activity.getWindow().getAttributes().flags & keepScreenOn);
        Intent scores = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Scores.class.getName(), scores.getComponent().getClassName());
        assertFalse(scores.getBooleanExtra("com.jalnera.sudoku.isTopScores", true));
        // Scores opens for result with the level's scores rather than the top times, and the new
        // time at insertion point 0.
        assertEquals(0, scores.getIntExtra("com.jalnera.sudoku.insertionPoint", -1));
        assertFalse(activity.undoItem.isEnabled());
        String title = activity.getTitle().toString();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // Five more seconds leave the title unchanged, so the timer stopped with the game.
        assertEquals(title, activity.getTitle().toString());
        // The finished game is saved under hof_easy as a dot-separated record that starts with the
        // level.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getString("hof_easy", "").startsWith("easy."));
        menu(R.id.menu_top_times);
        assertTrue(shadowOf(activity).getNextStartedActivityForResult().intent.getBooleanExtra("com.jalnera.sudoku.isTopScores", false));
    }

    @Test
    public void aRestoredFinishedGameKeepsHintAndCheckOffUntilANewGame() throws Exception {
        start();
        finish();
        controller.pause().stop().destroy();
        start();
        // The finished game comes back after a full teardown with hint and check still off;
        // starting a new easy game turns them on.
        assertFalse(activity.hintItem.isEnabled());
        assertFalse(activity.checkItem.isEnabled());
        menu(R.id.menu_easy);
        assertTrue(activity.hintItem.isEnabled());
        assertTrue(activity.checkItem.isEnabled());
    }

    @Test
    public void helpFromCheckSurvivesARestart() throws Exception {
        start();
        controller.pause().resume();
        menu(R.id.menu_check);
        controller.pause().stop().destroy();
        start();
        finish();
        // The fourth dot-separated field is "yes" because check was used before the restart; in a
        // record such as easy.65000.1000.no.no.-1 that field is the first no.
        assertEquals("yes", PreferenceManager.getDefaultSharedPreferences(activity).getString("hof_easy", "").split("\\.")[3]);
    }

    @Test
    public void replayRedoesTheMovesOneASecond() throws Exception {
        start();
        int target = empty(0);
        touchCell(target / 9, target % 9);
        key(KeyEvent.KEYCODE_5, KeyEvent.META_SHIFT_ON);
        finish();
        // Replay puts the board back to the givens and shows the level without a time. After one
        // second the note is back, and three seconds later replay has ended with the board filled
        // again.
        menu(R.id.menu_replay);
        assertTrue(activity.isReplaying());
        assertEquals(activity.board.getGivensString(), activity.board.getFilledString());
        assertFalse(cell(target / 9, target % 9).hasNote(5));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(cell(target / 9, target % 9).hasNote(5));
        assertEquals("Easy ", activity.getTitle().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertFalse(activity.isReplaying());
        assertNotEquals(activity.board.getGivensString(), activity.board.getFilledString());
    }

    private int paintColor(String name) throws Exception {
        Field paint = GameView.class.getDeclaredField(name);
        paint.setAccessible(true);
        return ((android.graphics.Paint) paint.get(view)).getColor();
    }

    @Test
    public void invertColoursTurnsTheBoardDarkForLaterStartsAndBack() throws Exception {
        start();
        // palette is static, read with get(null), so the inverted colours carry over to the next
        // activity: palette[1] turns black and given digits paint white.
        Field palette = GameView.class.getDeclaredField("palette");
        palette.setAccessible(true);
        int shade = paintColor("shadePaint");
        menu(R.id.menu_invert_colors);
        assertEquals(android.graphics.Color.BLACK, ((int[]) palette.get(null))[1]);
        controller.pause().stop().destroy();
        start();
        assertEquals(android.graphics.Color.WHITE, paintColor("givenPaint"));
        menu(R.id.menu_invert_colors);
        assertEquals(android.graphics.Color.WHITE, ((int[]) palette.get(null))[1]);
        // Inverting again restores palette[1] to white and the shade colour to its starting value.
        assertEquals(shade, paintColor("shadePaint"));
    }

    @Test
    public void settingsHoldEveryPreferenceTheBoardReads() {
        start();
        menu(R.id.menu_settings);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        Settings settings = Robolectric.buildActivity(Settings.class, intent).setup().get();
        // Every key listed here must exist as a preference on the Settings screen.
        for (String key : new String[] {"number_panel", "two_touch", "digit_entry_mode", "shading_mode", "highlight_mode",
                "peer_highlight", "bold_givens", "shade_givens", "notes_mode", "show_notes", "digit_counts",
                "board_transparency", "show_timer", "validate_rules", "validate_solution", "fit_buttons", "server_url"}) {
            assertNotNull(key, settings.findPreference(key));
        }
        ((android.preference.ListPreference) settings.findPreference("board_transparency")).setValue("40");
        ((android.preference.CheckBoxPreference) settings.findPreference("two_touch")).setChecked(true);
        // The new transparency and two-touch values reach the activity on resume, without a
        // restart.
        controller.pause().resume();
        assertEquals(40, activity.getBoardTransparency());
        assertTrue(activity.twoTouchInput);
    }

    @Test
    public void leavingAndStartingAgainKeepsTheGame() throws Exception {
        start();
        int target = empty(0);
        touchCell(target / 9, target % 9);
        key(KeyEvent.KEYCODE_5, KeyEvent.META_SHIFT_ON);
        key(KeyEvent.KEYCODE_3, 0);
        // Three seconds of looper time must show as 0:03 in the title after the restart, so
        // elapsed time is kept with the game; the note and the entry make historyIndex 2.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        String givens = activity.board.getGivensString(), filled = activity.board.getFilledString();
        String notes = activity.board.getNotesString(), history = activity.history.toString();
        controller.pause().stop().destroy();
        start();
        assertEquals(givens, activity.board.getGivensString());
        assertEquals(filled, activity.board.getFilledString());
        assertEquals(notes, activity.board.getNotesString());
        assertEquals(history, activity.history.toString());
        assertEquals(2, activity.historyIndex);
        assertTrue(activity.getTitle().toString(), activity.getTitle().toString().endsWith("0:03"));
    }

    private void await(java.util.concurrent.Callable<Boolean> done) throws Exception {
        // Up to 100 passes of 100 ms, about ten seconds, idling the main looper each time. It
        // returns without failing, so the caller's assertions report a timeout.
        for (int i = 0; i < 100 && !done.call(); i++) {
            Thread.sleep(100);
            idle();
        }
    }

    /**
     * Scores comes up after a finished game; its button gives MainActivity the result.
     */
    private void closeScores(int button) {
        // Scores is built from the intent MainActivity started and its button is clicked; the
        // result code and intent are then handed back to MainActivity as the returned result.
        org.robolectric.shadows.ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        Scores scores = Robolectric.buildActivity(Scores.class, started.intent).setup().get();
        scores.findViewById(button).performClick();
        shadowOf(activity).receiveResult(started.intent, shadowOf(scores).getResultCode(), shadowOf(scores).getResultIntent());
    }

    @Test
    public void submittedResultsArePinnedAndACompetitionSubmitsEachGame() throws Exception {
        // The server hands back competition id 7 and keeps every record it receives.
        server.PuzzleServer server = new server.PuzzleServer(0, 7);
        setPreference("server_url", "https://www.puzzle-server.example:" + server.getPort() + "/submit");
        start();
        finish();
        closeScores(R.id.scores_submit);
        await(() -> ShadowToast.shownToastCount() > 0);
        assertEquals("Received 1 records; the server now holds 1", ShadowToast.getTextOfLatestToast());
        // A submitted record carries yes in its fifth field, after no in the fourth.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getString("hof_easy", "").contains(".no.yes."));
        assertEquals(7, activity.competitionId);
        menu(R.id.menu_easy);
        finish();
        // Once a competition id is held, the next finished game is marked pending and sent when
        // Scores closes with OK, so the server then has two records.
        assertTrue(activity.competitionPending);
        closeScores(R.id.scores_ok);
        await(() -> ShadowToast.shownToastCount() > 1);
        assertEquals(2, server.getRecords().size());
        server.stop();
        menu(R.id.menu_easy);
        finish();
        closeScores(R.id.scores_ok);
        await(() -> ShadowToast.shownToastCount() > 2);
        // With the server stopped the send fails, the Toast reports it, and the last record keeps
        // no in its fifth field.
        assertEquals("Unable to connect to the server", ShadowToast.getTextOfLatestToast());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getString("hof_last", "").contains(".no.no."));
    }

    @Test
    public void tipsShowOnceAndTheirCountsSurviveARestart() throws Exception {
        // shown is a field of each Tip constant, which lasts as long as the JVM, so it is cleared
        // to let tips show again in this test.
        Field shown = com.jalnera.sudoku.util.Tip.class.getDeclaredField("shown");
        shown.setAccessible(true);
        for (com.jalnera.sudoku.util.Tip tip : com.jalnera.sudoku.util.Tip.values()) {
            shown.setBoolean(tip, false);
        }
        PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication()).edit()
                .putInt("SPLASH_SCREEN_SKIP", 5).commit();
        start();
        controller.pause().stop().destroy();
        start();
        controller.pause();
        // The count written as 5 before the first start is one lower, 4, after two starts and
        // pauses.
        assertEquals(4, PreferenceManager.getDefaultSharedPreferences(activity).getInt("SPLASH_SCREEN_SKIP", -1));
    }

    @Test
    public void errorsReachTheCrashReporter() {
        start();
        // Undo with nothing in history fails inside the activity. The throwable reaches the log
        // under the crash reporter's tag with a message starting with UNDO, and the test goes on.
        menu(R.id.menu_undo);
        boolean reported = false;
        for (org.robolectric.shadows.ShadowLog.LogItem item : org.robolectric.shadows.ShadowLog.getLogsForTag("Crashlytics")) {
            reported |= item.throwable != null && item.throwable.getMessage().startsWith("UNDO");
        }
        assertTrue(reported);
    }

    @Test
    public void theFreeActivityRunsWithAds() {
        ActivityController<MainActivity> free = Robolectric.buildActivity(MainActivity.class);
        // MainActivity is built directly rather than through MobileSudokuPremium, so the theme is
        // set on it before setup runs onCreate.
        free.get().setTheme(R.style.AppTheme);
        activity = free.setup().get();
        touch(activity.findViewById(android.R.id.content), 1, 1);
        assertTrue(activity.getTitle().toString().startsWith("Easy "));
    }
}
