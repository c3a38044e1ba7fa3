/*
 * Unit tests for Puzzle, run under Robolectric, each building boards from 81-character strings and
 * checking one rule of the model. A puzzle string is read in row order with '.' for an empty cell,
 * so cell (r, c) is character r * 9 + c. assertRefused is the shared check for rejected input and
 * expects IllegalArgumentException with an exact message. The tests call setValue, placeValue,
 * notes, reset, hints and solve directly, then compare the saved strings or cell state.
 */
package com.jalnera.sudoku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The rules the game's jobs rest on: the solver, hints, validation, the saved strings and resets.
 */
@RunWith(RobolectricTestRunner.class)
public class PuzzleTest {
    /**
     * The given board; SOLUTION is its completed grid, so SOLUTION.charAt(r * 9 + c) is the right
     * digit for a cell, e.g. 3 for (0, 0) and 1 for (0, 4), which the tests use as right and wrong
     * entries.
     */
    private static final String EASY = ".546.78929.....1.6..2..47.34.....2.8..........1.279..5..97.23.1..194.58787.3...24";
    private static final String SOLUTION = "354617892987523146162894753493165278725438619618279435549782361231946587876351924";

    /**
     * fail throws AssertionError, which this catch does not take, so an accepted action fails the
     * test; any other exception type propagates and fails it as well.
     */
    private static void assertRefused(String expected, Runnable action) {
        try {
            action.run();
            fail("accepted");
        } catch (IllegalArgumentException e) {
            assertEquals(expected, e.getMessage());
        }
    }

    @Test
    public void everyShippedPuzzleIsSolvedWithoutGuessing() throws Exception {
        // The path is relative to the working directory, so the test must run from the project
        // root. Only items of exactly 81 characters from '.' and 1 to 9 match; other items are not
        // counted, which the final count of 20 would catch.
        Matcher m = Pattern.compile("<item>([.1-9]{81})</item>").matcher(new String(
                Files.readAllBytes(Paths.get("src/main/res/values/puzzles.xml")), StandardCharsets.UTF_8));
        int count = 0;
        while (m.find()) {
            Puzzle puzzle = new Puzzle(m.group(1));
            assertTrue(puzzle.solve());
            String values = puzzle.getValuesString();
            assertFalse(values, values.contains("."));
            // a clash in the solution would throw here
            new Puzzle(values);
            count++;
        }
        assertEquals(20, count);
    }

    @Test
    public void strictPuzzlesRefuseBadCharactersAndOverlongText() {
        // The bad character is reported even in a three-character string; the 82-character case
        // reports the actual length in brackets.
        assertRefused("Invalid puzzle character: a", () -> new Puzzle("12a", true));
        assertRefused("Puzzle may not contain more than 81 elements [82].", () -> new Puzzle(EASY + "1", true));
    }

    @Test
    public void savedStringsBringBackEntriesNotesAndPlacedCells() {
        Puzzle puzzle = new Puzzle(EASY, true);
        // (0, 0), (1, 1) and (8, 2) are empty in EASY, and 6 is the solution digit at (8, 2), so
        // the restored puzzle must rebuild an entry, two notes and a placed value.
        puzzle.setValue(0, 0, 3, false, false);
        puzzle.getCell(1, 1).toggleNote(8);
        puzzle.getCell(1, 1).toggleNote(2);
        puzzle.placeValue(puzzle.getCell(8, 2), 6);
        // The four saved strings and the strict flag must be enough to rebuild the game, including
        // the digit count for 6 that the placed cell adds to.
        Puzzle restored = new Puzzle(puzzle.getGivensString(), puzzle.getFilledString(), puzzle.getNotesString(),
                puzzle.getDigitString(), puzzle.isStrict());
        assertEquals(puzzle.getFilledString(), restored.getFilledString());
        assertEquals(puzzle.getNotesString(), restored.getNotesString());
        assertTrue(restored.getCell(1, 1).hasNote(2));
        assertTrue(restored.getCell(8, 2).isPlaced());
        assertTrue(restored.isStrict());
        assertEquals(puzzle.getDigitCount(6), restored.getDigitCount(6));
    }

    @Test
    public void resetTypesKeepEntriesOrNotes() {
        Puzzle puzzle = new Puzzle(EASY);
        puzzle.setValue(0, 0, 3, false, false);
        puzzle.placeValue(puzzle.getCell(0, 4), 1);
        puzzle.getCell(1, 1).toggleNote(8);
        // reset(2) keeps entries and placed marks but drops notes.
        puzzle.reset(2);
        assertEquals(3, puzzle.getCell(0, 0).getEntry());
        assertTrue(puzzle.getCell(0, 4).isPlaced());
        assertFalse(puzzle.getCell(1, 1).hasNotes());
        puzzle.getCell(1, 1).toggleNote(8);
        // reset(3) is the opposite: entries and placed marks go, notes stay.
        puzzle.reset(3);
        assertEquals(0, puzzle.getCell(0, 0).getEntry());
        assertFalse(puzzle.getCell(0, 4).isPlaced());
        assertTrue(puzzle.getCell(1, 1).hasNote(8));
        // reset(1) returns to the givens alone, with the digit counts of a freshly built puzzle.
        puzzle.reset(1);
        assertEquals(EASY, puzzle.getFilledString());
        assertFalse(puzzle.getCell(1, 1).hasNotes());
        assertEquals(new Puzzle(EASY).getDigitCount(3), puzzle.getDigitCount(3));
    }

    @Test
    public void validationNamesTheClashingCellOrHelpUsed() {
        Puzzle puzzle = new Puzzle(EASY);
        // (0, 1) holds a given 5, so entering 5 at (0, 0) with the fourth argument true is refused
        // with the clashing cell's "row,column", and the cell stays empty.
        assertRefused("0,1", () -> puzzle.setValue(0, 0, 5, true, false));
        assertEquals(0, puzzle.getCell(0, 0).getEntry());
        puzzle.solve();
        // After solve the right digit at (0, 0) is 3. With the fifth argument true a wrong 1 is
        // refused, and the message names the cell plus helpUsed; the right 3 is accepted even with
        // both checks on.
        assertRefused("0,0,helpUsed", () -> puzzle.setValue(0, 0, 1, false, true));
        puzzle.setValue(0, 0, 3, true, true);
        assertEquals(3, puzzle.getCell(0, 0).getEntry());
    }

    @Test
    public void hintsEndWithAPlacementAndCheckListsOnlyWrongEntries() {
        Puzzle puzzle = new Puzzle(EASY);
        // The last cell of a hint is the one it places, and the last hint text is that cell's
        // digit as a string.
        Vector hints = puzzle.nextHint();
        assertFalse(hints.isEmpty());
        Cell last = (Cell) hints.lastElement();
        assertEquals(String.valueOf(SOLUTION.charAt(last.getRow() * 9 + last.getColumn())),
                puzzle.getHintTexts().lastElement());
        puzzle.setValue(0, 0, 3, false, false);
        puzzle.setValue(0, 4, 2, false, false);
        Puzzle solved = new Puzzle(EASY);
        solved.solve();
        // (0, 0) holds the right 3 and (0, 4) a wrong 2 against the solution's 1, so only (0, 4)
        // is returned.
        assertEquals(Arrays.asList(puzzle.getCell(0, 4)), puzzle.findConflicts(solved));
    }

    @Test
    public void aHintPassesOverACellThePlayerFilled() {
        Puzzle puzzle = new Puzzle(EASY);
        Cell named = (Cell) puzzle.nextHint().lastElement();
        puzzle.setValue(named.getRow(), named.getColumn(), named.getValue(), false, false);
        // The named cell now holds the player's digit, so the next hint must end on a cell that is
        // still empty.
        assertEquals(0, ((Cell) puzzle.nextHint().lastElement()).getEntry());
    }

    @Test
    public void aGameIsSolvedOnlyWhenEveryCellIsRight() {
        // The 78 filled characters leave cells 78 to 80 to EASY. Of those only (8, 6) is empty,
        // and its solution digit is 9, so 1 keeps the game unsolved and 9 solves it.
        Puzzle puzzle = new Puzzle(EASY, SOLUTION.substring(0, 78));
        assertFalse(puzzle.isValid());
        puzzle.setValue(8, 6, 1, false, false);
        assertFalse(puzzle.isValid());
        puzzle.setValue(8, 6, 9, false, false);
        assertTrue(puzzle.isValid());
        // A strict puzzle with only (0, 0) = 3 refuses a clash with that given. Filled completely,
        // it counts as solved here once (0, 1) holds 5, but not while it holds the clashing 3.
        Puzzle custom = new Puzzle("3", true);
        assertRefused("0,0", () -> custom.setValue(0, 1, 3, true, false));
        // Starts at index 2, so (0, 1) stays the one empty cell.
        for (int i = 2; i < 81; i++) {
            custom.setValue(i / 9, i % 9, SOLUTION.charAt(i) - '0', false, false);
        }
        assertFalse(custom.isValid());
        custom.setValue(0, 1, 3, false, false);
        assertFalse(custom.isValid());
        custom.setValue(0, 1, 5, false, false);
        assertTrue(custom.isValid());
    }
}
