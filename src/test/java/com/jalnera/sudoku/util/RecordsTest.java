/*
 * Unit tests for reading server replies and puzzle records: Competition's status, message and id,
 * PuzzleRecord's dot-separated string form and its BEST_FIRST order, and how TimeFormatter lays
 * out minutes and hours.
 */
package com.jalnera.sudoku.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jalnera.sudoku.ui.TimeFormatter;

import java.util.Arrays;
import org.junit.Test;

public class RecordsTest {
    @Test
    public void competitionReadsStatusMessageAndId() {
        // Fields are split on '|'. Calling parseResponse later on the same object also accepts a
        // newline as the separator, and resets the id to 0 when none follows.
        Competition c = new Competition("true|Received 2 records|42");
        assertTrue(c.isSuccess());
        assertEquals("Received 2 records", c.getMessage());
        assertEquals(42, c.getCompetitionId());
        c.parseResponse("false\ndummy");
        assertFalse(c.isSuccess());
        assertEquals("dummy", c.getMessage());
        assertEquals(0, c.getCompetitionId());
        c = new Competition("true");
        assertTrue(c.isSuccess());
        assertEquals("", c.getMessage());
        // A non-numeric id also reads as 0.
        assertEquals(0, new Competition("true|ok|soon").getCompetitionId());
    }

    @Test
    public void recordStringsRoundTripAndBestFirstOrder() {
        PuzzleRecord r = new PuzzleRecord("easy", 65000, 1000, false, false, 120);
        // Booleans are written as yes/no, in argument order, so the string round-trips through the
        // one-string constructor.
        assertEquals("easy.65000.1000.no.no.120", r.toString());
        PuzzleRecord back = new PuzzleRecord(r.toString());
        assertEquals(r, back);
        assertEquals(r.toString(), back.toString());
        // Four fields: help used, so pinned, and no score.
        PuzzleRecord old = new PuzzleRecord("hard.30000.2000.yes");
        assertTrue(old.isHelpUsed() && old.isPinned());
        assertFalse(old.hasScore());

        PuzzleRecord slow = new PuzzleRecord("easy", 90000, 3000, false, false, -1);
        PuzzleRecord[] rs = {null, old, slow, r, null};
        Arrays.sort(rs, PuzzleRecord.BEST_FIRST);
        // Nulls sort last, and the helped record ranks after both unhelped ones despite its faster
        // 30000 ms.
        assertArrayEquals(new PuzzleRecord[] {r, slow, old, null, null}, rs);
        // times more than 24.8 days apart still order by time both ways
        PuzzleRecord month = new PuzzleRecord("easy", 3000000000L, 4000, false, false, -1);
        // 3000000000 ms is more than Integer.MAX_VALUE; compareTo ranks in the opposite direction
        // to BEST_FIRST.
        assertTrue(PuzzleRecord.BEST_FIRST.compare(r, month) < 0);
        assertTrue(r.compareTo(month) > 0);
    }

    @Test
    public void timesShowMinutesThenHours() {
        // 5999 ms shows as 0:05, so part-seconds are dropped rather than rounded.
        assertEquals("0:05", TimeFormatter.formatTime(5999));
        assertEquals("59:59", TimeFormatter.formatTime(3599000));
        assertEquals("1:00:00", TimeFormatter.formatTime(3600000));
    }
}
