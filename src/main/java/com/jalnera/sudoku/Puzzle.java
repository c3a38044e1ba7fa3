/*
 * Builds the 9x9 grid from 81-character strings where '.' is empty, wires its cells into 27
 * blocks, and runs a deduction solver over them. The constructors chain: givens are solved and
 * fixed first, then player entries, notes and placed values are layered on. Cells report each
 * placement and elimination back through recordPlacement and recordElimination, which keep the
 * counters that solve's stop test reads and, while nextHint has opened hintCells, capture the
 * first deduction as a hint. Player bookkeeping lives in filledCells, unsolvedCells, placedCells
 * and digitCounts, which isValid, reset and the string exporters read.
 */
package com.jalnera.sudoku;

import com.valterix.crash.CrashReporter;
import com.jalnera.sudoku.ui.MainActivity;
import com.jalnera.sudoku.util.UniqueVector;

import java.util.Vector;

/**
 * Holds a sudoku puzzle table, solves it, counts the number of values etc...
 */
public final class Puzzle
{
	/**
	 * Indices 0-8 and 9-17 are full lines with the two coordinate ranges swapped, 18-26 are the
	 * 3x3 boxes.
	 */
	private SudokuBlock[] groups = new SudokuBlock[27];
	private Cell[][] cells = new Cell[9][9];

	/**
	 * Cells without a solver value and open candidates, 81 * 9 = 729 at start; recordPlacement
	 * decrements both, recordElimination only the latter.
	 */
	private int emptyCount = 81;
	private int remainingCandidates = emptyCount * 9;

	/**
	 * Cells whose player entry differs from the solver value, kept by setValue and placeValue.
	 */
	private UniqueVector unsolvedCells = new UniqueVector();
	/**
	 * Cells with a nonzero entry; isValid needs all 81.
	 */
	private UniqueVector filledCells = new UniqueVector(); // for isValid()

	/**
	 * Set by recordPlacement once a hint placement is captured; it ends solve and, while hintCells
	 * is set, closes the puzzle.
	 */
	private boolean failed = false;
	/**
	 * Every cell passed to recordPlacement, in order; nextHint draws on it once the solver has no
	 * empty cells.
	 */
	private UniqueVector recordedPlacements = new UniqueVector();
	private Vector placedCells = new Vector(); // for the toString and reset
	/**
	 * Non-null only during nextHint, which switches recording into hint capture.
	 */
	private Vector hintCells;
	private Vector hintTexts;
	/**
	 * Per-digit entry counts; index 0 takes the decrement when an empty cell gets a digit.
	 */
	private final int[] digitCounts = new int[10];
	/**
	 * Selects isValid's mode; set only by the constructors taking strict.
	 */
	private boolean strict = false;

	public Puzzle(String puzzle)
	{
		for(int i=0;i<digitCounts.length;i++)
			digitCounts[i] = 0;
		
		int oneDim = puzzle.length();

		if(oneDim > 9 * 9)
			throw new IllegalArgumentException("Puzzle may not contain more than 81 elements [" + oneDim + "].");

		for(int i=0;i<oneDim;i++)
		{
			char val = puzzle.charAt(i);
			// '0' passes here but fails later, since solve(0) throws for a value that is never a
			// candidate.
			if(!(val == '.' || Character.isDigit(val)))
				throw new IllegalArgumentException("Invalid puzzle character: " + val);
		}

		// columns, rows and blocks
		for(int i=0;i<3;i++)
			for(int j=0;j<3;j++)
			{
				// Cells are not created in this constructor, so the fill loop below depends on
				// these SudokuBlock calls populating cells.
				groups[i * 3 + j] = new SudokuBlock(0, 8, i * 3 + j, i * 3 + j, cells, this);
				groups[i * 3 + j + 9] = new SudokuBlock(i * 3 + j, i * 3 + j, 0, 8, cells, this);
				groups[i * 3 + j + 18] = new SudokuBlock(i * 3, i * 3 + 2, j * 3, j * 3 + 2, cells, this);
			}



		// fill in cells;
		for(int i=0;i<9;i++)
			for(int j=0;j<9;j++)
			{
				// Position i*9+j of the string; a shorter string leaves the trailing cells empty.
				int index = i * 9 + j;
				if(index < oneDim)
				{
					char val = puzzle.charAt(index);
					if(val != '.')
					{
						digitCounts[Character.digit(val, 10)]++;
						// hintCells is still null here, so solve's placement cascades eliminations
						// through the groups.
						cells[i][j].solve(Character.digit(val, 10));
						cells[i][j].setFixed(true);
						cells[i][j].setEntry(cells[i][j].getValue(), false, false);
						filledCells.add(cells[i][j]);
						placedCells.addElement(cells[i][j]); // for toString
					}
				}
			}

		// update candidates
		for(int i=0,imax=groups.length;i<imax;i++)
			groups[i].updateCandidates();
	}

	/**
	 * Rebuilds notes for each cell that is not at once placed, fixed and entered; recalculateNotes
	 * itself leaves cells with an entry without notes.
	 */
	public void resetCandidates()
	{
		for(int i=0;i<9;i++)
			for(int j=0;j<9;j++)
			{
				Cell cell = cells[i][j];
				if(!cell.isPlaced() || !cell.isFixed() || cell.getEntry() == 0)
					cell.recalculateNotes();
			}
	}


	/**
	 * Type 2 clears only notes and keeps all lists and counts; other types empty them and re-add
	 * just the fixed cells, matching the state right after the givens.
	 */
	public void reset(int type)
	{
		boolean resetSolved = type != 2;

		if(resetSolved == true)
		{
			unsolvedCells.clear();
			filledCells.clear();
			placedCells.clear();
			for(int i=0;i<digitCounts.length;i++)
				digitCounts[i] = 0;
		}
		
		for(int i=0;i<9;i++)
			for(int j=0;j<9;j++)
			{
				cells[i][j].reset(type);

				if(resetSolved == true && cells[i][j].isFixed())
				{
					filledCells.add(cells[i][j]);
					placedCells.addElement(cells[i][j]); // for toString
					digitCounts[cells[i][j].getValue()]++;
				}
			}
	}

	/**
	 * Each cell with notes gives its digits then '|', others '.', in row order; e.g. notes {1,3},
	 * two empty cells, then {5} gives "13|..5|".
	 */
	public String getNotesString()
	{
		String result = "";
		for(int i=0;i<9;i++)
		{
			for(int j=0;j<9;j++)
			{
				if(cells[i][j].hasNotes())
				{
					UniqueVector notes = cells[i][j].getNotes();
					int notesMax = notes.size();
					for(int k=0;k<notesMax;k++)
						result = result + notes.elementAt(k);
					result = result + "|";
				}
				else result = result + ".";
			}
		}
		return result;
	}

	/**
	 * Reverses getNotesString: digits toggle notes on the current cell, '.' or '|' moves to the
	 * next one, wrapping to the next row after nine.
	 */
	private void loadNotes(String notes)
	{
		int len = notes == null ? 0 : notes.length();
		int x = 0;
		int y = 0;
		for(int i=0;i<len;i++)
		{
			char digitChar = notes.charAt(i);

			if(digitChar == '.' || digitChar == '|')
			{
				// '.' marks a cell without notes, '|' ends the notes of a cell
				x++;
				x = x % 9;
				if(x == 0)
					y++;
			}
			else
			{
				cells[y][x].toggleNote(Character.digit(digitChar, 10));
			}
		}
	}

	public Puzzle(String puzzle, String solved, String notes)
	{
		this(puzzle, solved);
		loadNotes(notes);
	}

	/**
	 * value becomes the solver's value as well as the entry, the cell is marked placed and not
	 * fixed, and the digit counts move from the old entry to value. solve throws if value is not a
	 * candidate.
	 */
	public void placeValue(Cell cell, int value)
	{
		int oldValue = cell.getEntry();
		cell.solve(value);
		cell.setFixed(false);
		cell.setEntry(value, false, false);
		unsolvedCells.remove(cell);
		filledCells.add(cell);
		placedCells.addElement(cell);
		cell.setPlaced(true);
		digitCounts[oldValue]--;
		digitCounts[value]++;
	}

	public boolean isStrict()
	{

		return strict;
	}

	/**
	 * Placed cells only, in the format loadValues reads back.
	 */
	public String getDigitString()
	{
		String result = "";
		for(int i=0;i<9;i++)
			for(int j=0;j<9;j++)
				if(cells[i][j].isPlaced())
					result = result + cells[i][j].getValue();
				else result = result + ".";

		return result;
	}

	private void loadValues(String solved)
	{
		int len = solved == null ? 0 : solved.length();
		int x = 0;
		int y = 0;
		for(int i=0;i<len;i++)
		{
			char digitChar = solved.charAt(i);

			if(digitChar != '.')
				placeValue(cells[y][x], Character.digit(digitChar, 10));

			x++;
			x = x % 9;
			if(x == 0)
				y++;
		}
	}

	public Puzzle(String puzzle, String solved, String notes, String placed, boolean strict)
	{
		this(puzzle, solved, notes, placed);
		this.strict = strict;
	}

	/**
	 * Placed values are applied last, through placeValue, after givens, entries and notes.
	 */
	public Puzzle(String puzzle, String solved, String notes, String placed)
	{
		this(puzzle, solved, notes);
		loadValues(placed);
	}

	/**
	 * solved holds player entries, checked like the givens and applied through setValue without
	 * validation.
	 */
	public Puzzle(String puzzle, String solved)
	{
		this(puzzle);
		int oneDim = solved.length();
		if(oneDim > 9 * 9)
			throw new IllegalArgumentException("Puzzle may not contain more than 81 elements [" + (solved.length()) + "].");

		for(int i=0;i<oneDim;i++)
		{
			char val = solved.charAt(i);
			if(!(val == '.' || Character.isDigit(val)))
				throw new IllegalArgumentException("Invalid puzzle character: " + val);
		}

		for(int i=0;i<9;i++)
			for(int j=0;j<9;j++)
			{
				int index = i * 9 + j;
				if(index < oneDim)
				{
					char val = solved.charAt(index);
					if(val != '.')
					{
						setValue(i, j, Character.digit(val, 10), false, false);
					}
				}
			}
	}

	public Puzzle(String puzzle, boolean strict)
	{
		this(puzzle);
		this.strict = strict;
	}

	public Vector getHintTexts()
	{
		return hintTexts;
	}

	/**
	 * Each cell is 10 characters wide and four lines plus a separator tall; padTo with 8 spaces
	 * yields 9 characters, so the value line lines up with the "|         " lines.
	 */
	@Override
	public String toString()
	{
		String result = "";

		for(int i=0;i<9;i++)
		{
			for(int j=0;j<9;j++)
				result = result + "__________";
			result = result + "\n";

			for(int j=0;j<9;j++)
				result = result + "|         ";
			result = result + "|\n";

			for(int j=0;j<9;j++)
				result = result + "|         ";
			result = result + "|\n";

			for(int j=0;j<9;j++)
				result = result + "|" + cells[i][j].padTo("        ");
			result = result + "|\n";

			for(int j=0;j<9;j++)
				result = result + "|         ";
			result = result + "|\n";

		}
		for(int i=0;i<9;i++)
			result = result + "__________";

		return result;
	}

	/**
	 * Finds the next hint cells; returns an empty vector when no hint was found.
	 */
	public Vector nextHint()
	{
		// With hintCells open, each elimination before the first placement is recorded, and that
		// placement sets failed, which closes the puzzle and halts the cascade.
		this.hintCells = new Vector();
		hintTexts = new Vector();

		boolean ok = true;

		// With no empty cells left for the solver, the hint is an unentered cell from the recorded
		// placements, else the first unentered cell in row order; its text is the solver value.
		if(emptyCount == 0)
		{
			Cell cell = null;
			// recordedPlacements holds every cell passed to recordPlacement. The hint is the first
			// one left after the removals that the player has not filled.
			if(recordedPlacements.size() > placedCells.size())
			{
				for(int i=0;i<placedCells.size();i++)
				{
					recordedPlacements.removeElement(placedCells.elementAt(i));
				}

				for(int i=0;cell == null && i<recordedPlacements.size();i++)
					if(((Cell) recordedPlacements.elementAt(i)).getEntry() == 0)
						cell = (Cell) recordedPlacements.elementAt(i);
			}
			if(cell == null)
			{
				boolean found = false;
				for(int i=0;!found && i<9;i++)
				{
					Thread.yield();
					for(int j=0;!found && j<9;j++)
					{
						cell = cells[i][j];
						if(cell.getEntry() == 0)
							found = true;
					}
				}
				if(!found)
					cell = null;
			}

			if(cell != null)
			{
				hintCells.addElement(cell);
				hintTexts.addElement(cell.toString());
			}
		}
		else
		{
			// ok is true only if solve captured a placement; eliminations recorded earlier stay in
			// the hint ahead of the placed cell, and every deduction made stays in the solver
			// state.
			solve();
			ok = failed;
		}

		Vector hints = hintCells;
		// Clearing hintCells reopens the puzzle for propagation even though failed stays true.
		hintCells = null;
		return ok ? hints : new Vector();
	}

	public boolean isValid()
	{
		if(filledCells.size() != 9 * 9)
			return false;

		// Strict mode rebuilds a puzzle with the entries as givens; any exception while solving
		// them, such as a digit that is no longer a candidate, counts as invalid.
		if(strict)
		{
			String str = getFilledString();
			try
			{
				new Puzzle(str);
				return true;
			}
			catch(Throwable ix)
			{
				return false;
			}
		}
		else
		{
			// Otherwise each non-fixed entry must equal the solver value; if that value is
			// unknown, solve runs first and a value still unknown is reported to CrashReporter,
			// and the mismatch then returns false.
			Cell cell = null;
			for(int i=0;i<9;i++)
				for(int j=0;j<9;j++)
				{
					cell = cells[i][j];
					if(cell.isFixed())
						continue;

					int entry = cell.getEntry();
					int value = cell.getValue();

					if(value == 0 || value < 1 || value > 9)
					{
						if(!solve())
						{
							CrashReporter.recordException(new RuntimeException(describeState(this)));
						}
						else
						{
							value = cell.getValue();
							if(value == 0 || value < 1 || value > 9)
								CrashReporter.recordException(new RuntimeException(describeState(this)));
						}
					}

					if(entry == 0 || entry != value)
						return false;
				}
		}
		return true;
	}


	/**
	 * Diagnostic text with givens, entries and solver values, plus the activity's history when one
	 * exists.
	 */
	static String describeState(Puzzle puzzle)
	{
		StringBuilder result = new StringBuilder("puzzle init: ");
		result.append(puzzle.getGivensString());
		result.append(", puzzle now: ");
		result.append(puzzle.getFilledString());
		result.append(", puzzle init all: ");
		result.append(puzzle.getValuesString());
		
		if(MainActivity.currentInstance != null && MainActivity.currentInstance.history != null)
		{
			result.append(", history: ");
			result.append(MainActivity.currentInstance.history.toString());
			result.append(", history index: ");
			result.append(MainActivity.currentInstance.historyIndex);
		}
		
		return result.toString();
	}

	/**
	 * Applies the block strategies in rounds until a round changes neither emptyCount nor
	 * remainingCandidates, a hint is captured, or every block reports empty. Returns false only
	 * when it stalls with cells unsolved.
	 */
	public synchronized boolean solve()
	{
		failed = false;

		// Starting at 0 forces the first round unless both counters are already 0.
		int emptyCountLastRound = 0;
		int candidatesCountLastRound = 0;

		boolean stop = false;

		// repeat until nothing changes any more
		for(;!stop && (emptyCountLastRound != emptyCount || candidatesCountLastRound != remainingCandidates) && !failed;)
		{
			Thread.yield();
			emptyCountLastRound = emptyCount;
			candidatesCountLastRound = remainingCandidates;
			// stop stays true only if every block reports isEmpty, and the later strategies are
			// then skipped.
			stop = true;

			for(int i=0;i<groups.length && !failed;i++)
				if(!groups[i].isEmpty())
				{
					stop = false;
					// assignSingleCandidates is not guarded by stop, so it runs on each non-empty
					// block every round.
					groups[i].assignSingleCandidates();
				}

			for(int i=0;!stop && i<groups.length && !failed;i++)
				if(!groups[i].isEmpty())
				{
					stop = false;
					groups[i].eliminateNakedGroups();
				}
			
			for(int i=0;!stop && i<groups.length && !failed;i++)
				if(!groups[i].isEmpty())
				{
					stop = false;
					groups[i].eliminateNakedGroupsStrict();
				}
			
			
			for(int i=0;!stop && i<groups.length && !failed;i++)
				if(!groups[i].isEmpty())
				{
					stop = false;
					groups[i].applyLockedCandidates();
				}

			for(int i=0;!stop && i<groups.length && !failed;i++)
				if(!groups[i].isEmpty())
				{
					stop = false;
					groups[i].searchSubsets();
				}

			for(int i=0;!stop && i<groups.length && !failed;i++)
				if(!groups[i].isEmpty())
				{
					stop = false;
					groups[i].pruneCellPairs();
				}
		}
		return stop || failed || emptyCount == 0;
	}

	/**
	 * Player entries, '.' for none.
	 */
	public String getFilledString()
	{
		String result = "";
		for(int i=0;i<9;i++)
			for(int j=0;j<9;j++)
			{
				int value = cells[i][j].getEntry();
				result += value == 0 ? "." : String.valueOf(value);
			}

		return result;
	}

	/**
	 * Returns the fixed cells
	 *
	 * @return the original puzzle as a string with '1' to '9' for known values and '.' for empty cells 
	 */
	public String getGivensString()
	{
		String result = "";
		for(int i=0;i<9;i++)
			for(int j=0;j<9;j++)
			{
				Cell cell = cells[i][j];
				int value = cell.getValue();
				result += cell.isFixed() ? String.valueOf(value) : ".";
			}

		return result;
	}

	/**
	 * Returns the solved cell values with '1' to '9' and '.' for unsolved cells 
	 *
	 * @return the solved values 
	 */
	public String getValuesString()
	{
		String result = "";
		for(int i=0;i<9;i++)
			for(int j=0;j<9;j++)
			{
				int value = cells[i][j].getValue();
				result += value == 0 ? "." : String.valueOf(value);
			}

		return result;
	}

	/**
	 * Collects non-fixed cells whose entry differs from other's solver value at the same position.
	 */
	public Vector findConflicts(Puzzle other)
	{
		Vector result = new Vector();

		Cell cell = null;
		int entry = 0;

		for(int i=0;i<9;i++)
			for(int j=0;j<9;j++)
			{
				cell = cells[i][j];
				entry = cell.getEntry();

				if(!cell.isFixed() && (entry != 0) && (entry != other.getCell(i, j).getValue()))
					result.add(cell);
			}

		return result;
	}

	/**
	 * x is position / 9 and y position % 9 in the 81-character strings.
	 */
	public Cell getCell(int x, int y)
	{
		return cells[x][y];
	}

	/**
	 * Closed only while a hint search has captured its placement.
	 */
	boolean isOpen()
	{
		return hintCells == null || !failed;
	}

	/**
	 * During a hint search, the first placement is recorded as the hint, sets failed and returns
	 * false; every other call returns true.
	 */
	boolean recordPlacement(Cell cell)
	{
		emptyCount--;
		remainingCandidates--;
		recordedPlacements.add(cell);

		if(hintCells != null && !failed)
		{
			hintCells.addElement(cell);
			hintTexts.addElement(cell.toString());
			failed = true;
			return false;
		}
		return true;
	}

	/**
	 * During a hint search, each elimination before the first placement adds its cell to the hint.
	 */
	void recordElimination(Cell cell)
	{
		remainingCandidates--;

		if(hintCells != null && !failed)
		{
			hintCells.addElement(cell);
			hintTexts.addElement(cell.toString());
		}
	}

	public int getDigitCount(int digit)
	{
		return digitCounts[digit];
	}

	/**
	 * Sets a player entry and keeps the cell lists in step; digitCounts changes only when setEntry
	 * succeeds on a non-fixed cell.
	 */
	public void setValue(int x, int y, int value, boolean validate, boolean addHelpCount)
	{
		// The exception is held until the bookkeeping below has run, so unsolvedCells reflects the
		// attempted value even when setEntry throws, and filledCells the entry the cell keeps.
		IllegalArgumentException iex = null;
		try
		{
			int oldValue = cells[x][y].getEntry();
			cells[x][y].setEntry(value, validate, addHelpCount);
			if(!cells[x][y].isFixed())
			{
				digitCounts[oldValue]--;
				digitCounts[value]++;
			}
		}
		catch(IllegalArgumentException ex)
		{
			iex = ex;
		}

		// An entry that differs from the solver value, including one the solver has not found, is
		// unsolved; clearing the entry removes the cell.
		if(cells[x][y].getValue() != value && value != 0)
			unsolvedCells.add(cells[x][y]);
		else unsolvedCells.removeElement(cells[x][y]);

		if(cells[x][y].getEntry() == 0)
			filledCells.removeElement(cells[x][y]);
		else filledCells.add(cells[x][y]);

		if(iex != null)
			throw iex;
	}
}
