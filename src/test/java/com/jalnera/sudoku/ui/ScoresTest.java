/*
 * Drives the Scores activity under Robolectric with hand-built hall-of-fame maps, then checks the
 * rendered table and what the submit button hands back. The helpers build records and pad each
 * level to eleven slots. They launch the activity with the same intent extras the app sends and
 * find the TableLayout by its position in the view tree. Each test reads row labels, times and
 * background colours by row index, then clicks submit and reads back the HashSet placed in the
 * result intent.
 */
package com.jalnera.sudoku.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.jalnera.sudoku.R;
import com.jalnera.sudoku.util.PuzzleRecord;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScoresTest {
    /**
     * Compared with the ColorDrawable colour of the row at the insertion point; both level-screen
     * tests expect the highlight there.
     */
    private static final int BLUE = -16776961;

    /**
     * Only time and the help and pinned flags vary between test records: the second long is always
     * ms + 1 and the last argument always -1.
     */
    private static PuzzleRecord rec(String level, long ms, boolean helped, boolean pinned) {
        return new PuzzleRecord(level, ms, ms + 1, helped, pinned, -1);
    }

    /**
     * Arrays.copyOf pads with nulls up to eleven entries, so slots() with no arguments gives an
     * all-null level; the Object[] type matches the map's value type.
     */
    private static Object[] slots(PuzzleRecord... records) {
        return Arrays.copyOf(records, 11, Object[].class);
    }

    /**
     * Every level key, "last" included, first gets an empty padded array so the screen finds each
     * one; then the chosen level is overwritten.
     */
    private static HashMap<String, Object[]> hof(String level, Object[] records) {
        HashMap<String, Object[]> hof = new HashMap<>();
        for (String l : new String[] {"easy", "medium", "hard", "very", "custom", "last"}) {
            hof.put(l, slots());
        }
        hof.put(level, records);
        return hof;
    }

    private Scores start(boolean top, HashMap<String, Object[]> hof, int insertionPoint) {
        Intent intent = new Intent().putExtra("com.jalnera.sudoku.isTopScores", top)
                .putExtra("com.jalnera.sudoku.hof", hof).putExtra("com.jalnera.sudoku.puzzleLevel", "easy")
                .putExtra("com.jalnera.sudoku.insertionPoint", insertionPoint)
                .putExtra("com.jalnera.sudoku.uploadInProgress", false);
        // setup() runs create, start and resume, so the table is already built when the activity
        // is returned.
        return Robolectric.buildActivity(Scores.class, intent).setup().get();
    }

    private static TableLayout table(Scores s) {
        // Walks from the OK button to its parent and takes the third child as the ScrollView
        // holding the table, so any change to that layout's child order breaks every test here.
        ViewGroup rl = (ViewGroup) s.findViewById(R.id.scores_ok).getParent();
        return (TableLayout) ((ScrollView) rl.getChildAt(2)).getChildAt(0);
    }

    private static String text(TableLayout t, int row, int cell) {
        return ((TextView) ((TableRow) t.getChildAt(row)).getChildAt(cell)).getText().toString();
    }

    private static int background(TableLayout t, int row) {
        return ((ColorDrawable) t.getChildAt(row).getBackground()).getColor();
    }

    @SuppressWarnings("unchecked")
    private static HashSet<PuzzleRecord> submit(Scores s) {
        s.findViewById(R.id.scores_submit).performClick();
        // Submit must set result code 3 before the records are read from the submit.data extra.
        assertEquals(3, shadowOf(s).getResultCode());
        return (HashSet<PuzzleRecord>) shadowOf(s).getResultIntent().getSerializableExtra("com.jalnera.sudoku.submit.data");
    }

    @Test
    public void levelScreenNumbersRowsAndSubmitsOnlyTheNewRecord() {
        PuzzleRecord sent = rec("easy", 60000, false, true), fresh = rec("easy", 90000, false, false);
        PuzzleRecord unsent = rec("easy", 120000, false, false), helped = rec("easy", 30000, true, false);
        // The slots list the records out of time order, and insertion point 1 marks the second
        // row.
        Scores s = start(false, hof("easy", slots(helped, unsent, fresh, sent)), 1);
        TableLayout t = table(s);
        // Four record rows plus two more; row 5 is the footnote that explains the asterisk.
        assertEquals(6, t.getChildCount());
        assertEquals("  1. easy", text(t, 0, 0));
        // Row 0 is the 60000 ms record, shown as 1:00 with a trailing space in the cell.
        assertEquals("1:00 ", text(t, 0, 2));
        assertEquals("  2. easy+", text(t, 1, 0));
        assertEquals(BLUE, background(t, 1));
        assertEquals("  3. easy", text(t, 2, 0));
        // The helped record is ranked fourth and tagged with an asterisk, despite the fastest time
        // of 30000 ms.
        assertEquals("  4. easy*", text(t, 3, 0));
        assertEquals("* solved using the helper", ((TextView) t.getChildAt(5)).getText().toString());
        // Only fresh is sent: sent is pinned and helped used the helper, and unsent is left out
        // too, though it is neither.
        assertEquals(new HashSet<>(Arrays.asList(fresh)), submit(s));
    }

    @Test
    public void eleventhPlaceSolvedWithHelpShowsBelowDotsAndCannotBeSubmitted() {
        PuzzleRecord[] rs = new PuzzleRecord[11];
        // Ten unhelped times from 60 to 69 seconds take the ten numbered places; the eleventh
        // record is faster at 50 seconds but used the helper.
        for (int i = 0; i < 10; i++) {
            rs[i] = rec("easy", 60000 + i * 1000, false, false);
        }
        rs[10] = rec("easy", 50000, true, false);
        Scores s = start(false, hof("easy", rs), 10);
        TableLayout t = table(s);
        // Ten numbered rows, the dots row at index 10, the unnumbered eleventh record at 11, then
        // two more rows: fourteen in all.
        assertEquals(14, t.getChildCount());
        assertEquals("10. easy", text(t, 9, 0));
        assertEquals(".....", text(t, 10, 0));
        assertEquals("easy*", text(t, 11, 0));
        assertEquals(BLUE, background(t, 11));
        // With only a helped record at the insertion point, there is nothing to submit and the
        // button is disabled.
        assertFalse(s.findViewById(R.id.scores_submit).isEnabled());
    }

    @Test
    public void topTimesShowBestOfEachLevelThenLatestAndSubmitAllUnsent() {
        PuzzleRecord easy = rec("easy", 70000, false, false), medium = rec("medium", 80000, true, false);
        PuzzleRecord very = rec("very", 400000, false, true), latest = rec("easy", 100000, false, false);
        // Easy holds latest and easy, medium and very hold one record each, and hard and custom
        // stay empty; "last" repeats three of these records as the recent list.
        HashMap<String, Object[]> hof = hof("easy", slots(latest, easy));
        hof.put("medium", slots(medium));
        hof.put("very", slots(very));
        hof.put("last", slots(latest, easy, medium));
        Scores s = start(true, hof, -1);
        TableLayout t = table(s);
        // Rows 0 to 2 hold the best of each non-empty level, row 4 the header, and rows 5 to 7 the
        // latest results: ten rows in all.
        assertEquals(10, t.getChildCount());
        assertEquals("easy+", text(t, 0, 0));
        assertEquals("medium*", text(t, 1, 0));
        assertEquals("very hard", text(t, 2, 0));
        // The "very" key is labelled "very hard", and 400000 ms is 6 minutes 40 seconds.
        assertEquals("6:40 ", text(t, 2, 2));
        assertEquals(" Latest results", text(t, 4, 0));
        assertEquals("easy+", text(t, 5, 0));
        assertEquals("easy", text(t, 6, 0));
        assertEquals("medium*", text(t, 7, 0));
        assertTrue(s.findViewById(R.id.scores_submit).isEnabled());
        // Every record that is neither pinned nor helped is sent, and the set holds latest and
        // easy once each although both also appear in "last"; medium used the helper and very is
        // pinned.
        assertEquals(new HashSet<>(Arrays.asList(latest, easy)), submit(s));
    }
}
