/*
 * Shows puzzle completion times in a table inflated from a layout, in one of two modes. The
 * top-scores mode lists the best record of four levels, then the latest results. The per-level
 * mode is a ranked list for one level with a newly inserted entry highlighted. onCreate reads
 * intent extras and calls populateTable, which fills the fixed table rows, removes unused ones and
 * returns a ScoreResult for the submit button. The activity finishes with result code 2 for OK, 3
 * with records to submit, or 4 when reading the extras fails.
 */
package com.jalnera.sudoku.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.valterix.crash.CrashReporter;
import com.jalnera.sudoku.R;
import com.jalnera.sudoku.util.PuzzleRecord;

import java.text.DateFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public final class Scores extends AppCompatActivity {
    /**
     * Carries populateTable's decisions to the submit listener: whether submit is allowed, the
     * best-record list (null outside the top-scores mode), the listed records and the highlighted
     * record, if any.
     */
    private static class ScoreResult {
        private List<PuzzleRecord> latestScores;
        private boolean submittable;
        private List<PuzzleRecord> topScores;
        private PuzzleRecord selected;

        public ScoreResult(boolean isSubmittable, List<PuzzleRecord> top4, List<PuzzleRecord> latest10, PuzzleRecord selected) {
            this.submittable = isSubmittable;
            this.topScores = top4;
            this.latestScores = latest10;
            this.selected = selected;
        }

        public List<PuzzleRecord> getLatestScores() {
            return this.latestScores;
        }

        public PuzzleRecord getSelected() {
            return this.selected;
        }

        public List<PuzzleRecord> getTopScores() {
            return this.topScores;
        }

        public boolean isSubmittable() {
            return this.submittable;
        }
    }

    /**
     * Short locale date style used for every saved-at cell.
     */
    private static final DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RelativeLayout rl = (RelativeLayout) View.inflate(getApplicationContext(), R.layout.scores_layout, null);
        // Expects the layout's third child to be a ScrollView whose first child is the table;
        // populateTable works on its rows by position, so the layout's row order matters.
        TableLayout table = (TableLayout) ((ScrollView) rl.getChildAt(2)).getChildAt(0);
        boolean topScores = false;
        HashMap hof = null;
        String puzzleLevel = null;
        int insertLoc = -1;
        boolean uploadInProgress = false;
        // Any failure reading the extras, including the HashMap cast, is recorded, and the
        // activity ends with result code 4 before any view is set.
        try {
            topScores = getIntent().getBooleanExtra("com.jalnera.sudoku.isTopScores", false);
            hof = (HashMap) getIntent().getSerializableExtra("com.jalnera.sudoku.hof");
            puzzleLevel = getIntent().getStringExtra("com.jalnera.sudoku.puzzleLevel");
            insertLoc = getIntent().getIntExtra("com.jalnera.sudoku.insertionPoint", -1);
            uploadInProgress = getIntent().getBooleanExtra("com.jalnera.sudoku.uploadInProgress", false);
        } catch (Throwable e) {
            CrashReporter.recordException(e);
            setResult(4);
            finish();
            return;
        }
        final boolean isTopScores = topScores;
        // The table is filled and trimmed before setContentView, so the first frame already shows
        // the final rows.
        final ScoreResult result = populateTable(table, topScores, hof, puzzleLevel, insertLoc, uploadInProgress);
        setContentView(rl);
        ((Button) findViewById(R.id.scores_ok)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Result code 2 closes the screen without submitting anything.
                Scores.this.setResult(2);
                Scores.this.finish();
            }
        });
        Button submitButton = (Button) findViewById(R.id.scores_submit);
        // With an upload running, or nothing sendable, the button stays disabled and gets no
        // listener.
        submitButton.setEnabled(!uploadInProgress && result.isSubmittable());
        if (submitButton.isEnabled()) {
            submitButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A set keeps one copy of a record that appears both among the best and the
                    // latest results, as judged by PuzzleRecord's equals and hashCode.
                    HashSet<PuzzleRecord> data = new HashSet<>(12);
                    // On the top-scores screen, or with no highlighted row, every shown record
                    // without help that is not pinned is sent; otherwise only the highlighted
                    // record is sent.
                    if (isTopScores || result.getSelected() == null) {
                        if (result.getTopScores() != null) {
                            for (PuzzleRecord rec : result.getTopScores()) {
                                if (!(rec == null || rec.isHelpUsed() || rec.isPinned())) {
                                    data.add(rec);
                                }
                            }
                        }
                        // latestScores is always a list built by populateTable, so unlike
                        // getTopScores it needs no null check.
                        for (PuzzleRecord latestRec : result.getLatestScores()) {
                            if (latestRec != null) {
                                if (!latestRec.isHelpUsed()) {
                                    if (!latestRec.isPinned()) {
                                        data.add(latestRec);
                                    }
                                }
                            }
                        }
                    } else {
                        data.add(result.getSelected());
                    }
                    Intent submissionData = new Intent();
                    submissionData.putExtra("com.jalnera.sudoku.submit.data", data);
                    // Result code 3 hands the set to the caller under the submit data key; HashSet
                    // is Serializable, so it fits in the intent.
                    Scores.this.setResult(3, submissionData);
                    Scores.this.finish();
                }
            });
        }
    }

    /**
     * Rows not needed are removed by index, and each removal shifts later rows up, so the same
     * index can be removed repeatedly. The returned flag is true when some listed record is
     * neither help-assisted nor pinned, narrowed at the end by the highlighted record.
     */
    @SuppressLint({"SetTextI18n"})
    private ScoreResult populateTable(TableLayout table, boolean topScores, HashMap<String, Object[]> hof, String puzzleLevel, int insertLoc, boolean uploadInProgress) {
        PuzzleRecord[] resultSet;
        boolean submittable = false;
        final StringBuilder sb = new StringBuilder(64);
        List<PuzzleRecord> latest10 = new LinkedList();
        int maxRecordsToFetchDefault = 10;
        List<PuzzleRecord> top4 = null;
        if (topScores) {
            List<PuzzleRecord> topList = new LinkedList();
            // Only the first four names are read; after sorting with BEST_FIRST, rs[0] is taken as
            // that level's best record.
            String[] levels = new String[]{"easy", "medium", "hard", "very", "custom"};
            for (int i = 0; i < 4; i++) {
                Object[] score = hof.get(levels[i]);
                PuzzleRecord[] rs = new PuzzleRecord[score.length];
                System.arraycopy(score, 0, rs, 0, score.length);
                Arrays.sort(rs, PuzzleRecord.BEST_FIRST);
                topList.add(rs[0]);
            }
            // The "last" entry is copied in stored order without sorting; with four best rows, 10
            // - 4 = 6 latest records are listed.
            Object[] lastScores = hof.get("last");
            resultSet = new PuzzleRecord[lastScores.length];
            System.arraycopy(lastScores, 0, resultSet, 0, lastScores.length);
            maxRecordsToFetchDefault = 10 - topList.size();
            top4 = topList;
        } else {
            Object[] levelScores = hof.get(puzzleLevel);
            // A level with no stored scores gets an array of nulls, so the fetch loop below stops
            // at once.
            if (levelScores == null) {
                resultSet = new PuzzleRecord[11];
            } else {
                resultSet = new PuzzleRecord[levelScores.length];
                System.arraycopy(levelScores, 0, resultSet, 0, levelScores.length);
            }
            Arrays.sort(resultSet, PuzzleRecord.BEST_FIRST);
        }
        // Copying stops at the first null slot or at the limit, so records after a gap are not
        // listed.
        for (int i = 0; resultSet[i] != null && i < maxRecordsToFetchDefault; i++) {
            latest10.add(resultSet[i]);
        }
        setTitle(getString(topScores ? R.string.top_times : R.string.well_done));
        // Dark grey fill goes on every other row, starting with the first row of each block.
        int color = Color.rgb(105, 105, 105);
        int rowNum = 0;
        boolean usedHelper = false;
        if (topScores) {
            boolean alternateColor = true;
            usedHelper = false;
            rowNum = 0;
            // One row is filled per non-null best record, so rowNum counts the rows used and a
            // missing level leaves no gap.
            for (PuzzleRecord record : top4) {
                if (record != null) {
                    TableRow row = (TableRow) table.getChildAt(rowNum);
                    TextView cell = (TextView) row.getChildAt(0);
                    cell.setTextColor(Color.WHITE);
                    if (record.isHelpUsed()) {
                        // "*" marks a record solved with help, which is explained by the helper
                        // note added at the end.
                        cell.setText(sb.delete(0, sb.length()).append(PuzzleRecord.getShortLabel(this, record.getName())).append("*"));
                        usedHelper = true;
                    } else if (!record.isPinned()) {
                        // topScores is always true inside this branch, so only a running upload
                        // hides the "+" submit mark.
                        if (topScores && !uploadInProgress) {
                            cell.setText(sb.delete(0, sb.length()).append(PuzzleRecord.getShortLabel(this, record.getName())).append("+"));
                        } else {
                            cell.setText(PuzzleRecord.getShortLabel(this, record.getName()));
                        }
                        submittable = true;
                    } else {
                        cell.setText(PuzzleRecord.getShortLabel(this, record.getName()));
                    }
                    cell = (TextView) row.getChildAt(1);
                    cell.setTextColor(Color.WHITE);
                    cell.setText(dateFormat.format(record.getSavedAt()));
                    cell = (TextView) row.getChildAt(2);
                    cell.setTextColor(Color.WHITE);
                    cell.setText(sb.delete(0, sb.length()).append(TimeFormatter.formatTime(record.getElapsedTime())).append(" "));
                    if (alternateColor) {
                        row.setBackgroundColor(color);
                    }
                    alternateColor = !alternateColor;
                    rowNum++;
                }
            }
        } else {
            // Outside the top-scores mode one more leading row is dropped here, and the loop below
            // then drops all four best-record rows.
            table.removeViewAt(0);
        }
        // Removes the unused best-record rows, always at index rowNum because each removal shifts
        // the next one there; with 3 best records, one row is removed at index 3.
        for (int i = rowNum; i < 4; i++) {
            table.removeViewAt(rowNum);
        }
        // In the top-scores mode the list starts one row past the best records, and its first row
        // becomes the header.
        int offset = topScores ? rowNum + 1 : rowNum;
        boolean alternateColor = true;
        PuzzleRecord selected = null;
        Iterator<PuzzleRecord> iterator = latest10.iterator();
        rowNum = offset;
        while (iterator.hasNext()) {
            PuzzleRecord record = iterator.next();
            TableRow row = (TableRow) table.getChildAt(rowNum);
            // The first list row becomes a header spanning all three columns. Its other two cells
            // are removed, and the record is written to the following row.
            if (offset == rowNum && topScores) {
                ((TextView) row.getChildAt(0)).setText(" " + getString(R.string.latest_results));
                ((TextView) row.getChildAt(0)).setTextSize(18.0f);
                ((TextView) row.getChildAt(0)).setTextColor(Color.WHITE);
                row.removeViewAt(1);
                row.removeViewAt(1);
                TableRow.LayoutParams params = new TableRow.LayoutParams();
                params.span = 3;
                ((TextView) row.getChildAt(0)).setLayoutParams(params);
                rowNum++;
            }
            if (record == null) {
                break;
            }
            row = (TableRow) table.getChildAt(rowNum);
            // insertLoc is compared with the table row index; outside the top-scores mode offset
            // is 0, so it equals the record's rank in latest10.
            if (insertLoc == rowNum) {
                // Focusing the row lets the ScrollView bring it into view.
                row.setBackgroundColor(Color.BLUE);
                row.setFocusableInTouchMode(true);
                row.requestFocus();
                selected = record;
            } else {
                if (alternateColor) {
                    row.setBackgroundColor(color);
                }
            }
            // Ranks are padded so the names align: rows 0 to 8 give "  1. " to "  9. ", and row 9
            // on gives "10. ".
            String lead = topScores ? "" : (rowNum > 8 ? Integer.valueOf(rowNum + 1) : "  " + (rowNum + 1)) + ". ";
            TextView cell = (TextView) row.getChildAt(0);
            cell.setTextColor(Color.WHITE);
            if (record.isHelpUsed()) {
                cell.setText(sb.delete(0, sb.length()).append(lead + PuzzleRecord.getShortLabel(this, record.getName())).append("*"));
                usedHelper = true;
            } else if (!record.isPinned()) {
                // Unless an upload is running, a "+" marks the highlighted row and, in the
                // top-scores mode, latest records that are not among the best.
                if ((insertLoc != rowNum && (!topScores || top4.contains(record))) || uploadInProgress) {
                    cell.setText(sb.delete(0, sb.length()).append(lead).append(PuzzleRecord.getShortLabel(this, record.getName())));
                } else {
                    cell.setText(sb.delete(0, sb.length()).append(lead).append(PuzzleRecord.getShortLabel(this, record.getName())).append("+"));
                }
                submittable = true;
            } else {
                cell.setText(sb.delete(0, sb.length()).append(lead).append(PuzzleRecord.getShortLabel(this, record.getName())));
            }
            cell = (TextView) row.getChildAt(1);
            cell.setTextColor(Color.WHITE);
            cell.setText(dateFormat.format(record.getSavedAt()));
            cell = (TextView) row.getChildAt(2);
            cell.setTextColor(Color.WHITE);
            cell.setText(sb.delete(0, sb.length()).append(TimeFormatter.formatTime(record.getElapsedTime())).append(" "));
            alternateColor = !alternateColor;
            rowNum++;
        }
        // Removes the list rows left unused: with rowNum - offset rows consumed, 11 minus that
        // many rows are removed, e.g. 7 consumed leaves 4 removed.
        for (int i = rowNum - offset; i <= 10; i++) {
            table.removeViewAt(rowNum);
        }
        // insertLoc 10 means the new record ranks just below the ten listed. An ellipsis row is
        // written, then resultSet[10], the eleventh after sorting, fills the next row highlighted;
        // otherwise both rows are removed.
        if (insertLoc == 10) {
            TableRow row = (TableRow) table.getChildAt(rowNum);
            ((TextView) row.getChildAt(0)).setText(".....");
            rowNum++;
            row = (TableRow) table.getChildAt(rowNum);
            row.setBackgroundColor(Color.BLUE);
            selected = resultSet[10];
            TextView cell = (TextView) row.getChildAt(0);
            cell.setTextColor(Color.WHITE);
            if (selected.isHelpUsed()) {
                cell.setText(sb.delete(0, sb.length()).append(PuzzleRecord.getShortLabel(this, selected.getName())).append("*"));
                usedHelper = true;
            } else if (!selected.isPinned()) {
                if (uploadInProgress) {
                    cell.setText(PuzzleRecord.getShortLabel(this, selected.getName()));
                } else {
                    cell.setText(sb.delete(0, sb.length()).append(PuzzleRecord.getShortLabel(this, selected.getName())).append("+"));
                }
                submittable = true;
            } else {
                cell.setText(PuzzleRecord.getShortLabel(this, selected.getName()));
            }
            cell = (TextView) row.getChildAt(1);
            cell.setTextColor(Color.WHITE);
            cell.setText(dateFormat.format(selected.getSavedAt()));
            cell = (TextView) row.getChildAt(2);
            cell.setTextColor(Color.WHITE);
            cell.setText(sb.delete(0, sb.length()).append(TimeFormatter.formatTime(selected.getElapsedTime())).append(" "));
            row.setFocusableInTouchMode(true);
            row.requestFocus();
            rowNum++;
        } else {
            table.removeViewAt(rowNum);
            table.removeViewAt(rowNum);
        }
        // In the per-level mode the highlighted record decides: if it used help, submit is turned
        // off even when other rows could be sent.
        if (submittable && !topScores) {
            if (insertLoc == 10 && resultSet[10].isHelpUsed()) {
                submittable = false;
            } else {
                // Here insertLoc must be 10 or a valid index into latest10. A highlighted record
                // with help used disables submit.
                if (!(insertLoc == 10 || !latest10.get(insertLoc).isHelpUsed())) {
                    submittable = false;
                }
            }
        }
        // The note is a TextView placed one row after the current index; when no record used help,
        // both rows are removed.
        if (usedHelper) {
            TextView cell = (TextView) table.getChildAt(rowNum + 1);
            cell.setTextColor(Color.WHITE);
            cell.setText(getString(R.string.puzzles_solved_using_helper));
        } else {
            table.removeViewAt(rowNum);
            table.removeViewAt(rowNum);
        }
        // top4 stays null outside the top-scores mode, and selected stays null when no row was
        // highlighted; the submit listener checks both.
        return new ScoreResult(submittable, top4, latest10, selected);
    }
}
