/*
 * Represents one square of the grid with two parallel states: the solver's value and candidate
 * set, and the player's entry and pencil notes. Each cell keeps the blocks it belongs to. solve
 * and eliminateCandidate shrink candidates, report each change to the owning Puzzle, and push
 * results to the blocks, which can call back into other cells, so one placement can cascade. The
 * player-side methods read the same blocks to check peer values and entries. Propagation runs only
 * while puzzle.isOpen() holds, which lets the Puzzle halt a cascade after its first placement.
 */
package com.jalnera.sudoku;

import com.jalnera.sudoku.util.UniqueVector;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;

public final class Cell
{
	/**
	 * Solver's value, 0 until solve sets it; isSolved tests it.
	 */
	private int value; 
	/**
	 * Player's entry, 0 when empty; for givens Puzzle sets it equal to value.
	 */
	private int entry; 
	/**
	 * Player pencil marks, created lazily on the first add or toggle, so null and empty both mean
	 * no notes.
	 */
	private UniqueVector<Integer> notes; 
	// values this cell may still hold while solving
	private UniqueVector<Integer> candidates = new UniqueVector<Integer>(9); 
	/**
	 * Blocks containing this cell, filled through addGroup; every peer scan, conflict check and
	 * propagation walks these.
	 */
	private UniqueVector<SudokuBlock> groups = new UniqueVector<SudokuBlock>(3); 
	/**
	 * fixed marks a given clue, placed a value set through Puzzle.placeValue; either one excludes
	 * the cell from getPeers and makes peer checks compare its value rather than its entry.
	 */
	private boolean fixed = false;
	private boolean placed = false;
	private Puzzle puzzle;
	private int row;
	private int column;

	Cell(int row, int column, Puzzle puzzle)
	{
		this.puzzle = puzzle;
		this.row = row;
		this.column = column;

		// Every cell starts with all nine candidates; only eliminations remove them.
		for(int i=1;i<=9;i++)
			candidates.add(Integer.valueOf(i));
	}

	public boolean hasNote(int value)
	{
		return notes != null &&	notes.contains(value);
	}
	
	/**
	 * Returns the open peers from all groups; a cell that shares two groups with this one, such as
	 * a neighbour in both row and box, is added once per shared group.
	 */
	public ArrayList<Cell> getPeers()
	{
		ArrayList<Cell> peers = new ArrayList<Cell>(26);
		Iterator<SudokuBlock> iter = groups.iterator();
		while(iter.hasNext())
		{
			SudokuBlock block = iter.next();
			
			for(Cell peer : block.cells)
			{
				if(peer != this && !peer.isPlaced() && !peer.isFixed())
				{
					peers.add(peer);
				}
			}
		}
		return peers;
	}

	/**
	 * Adds value unless it is already noted or a peer already shows it: a placed or fixed peer
	 * conflicts through its solver value, any other peer through its entry. Returns true only when
	 * the note was added.
	 */
	public boolean addNote(int value)
	{
		if(notes == null || !notes.contains(value))
		{
			// validate for groups in one iteration
			// this is the same loop as in recalculate notes
			{
				Iterator<SudokuBlock> iter = groups.iterator();
				while(iter.hasNext())
				{
					SudokuBlock block = iter.next();
					
					for(Cell cell : block.cells)
					{
						// the cell itself never conflicts with its own note
						if(this == cell)
							continue;

						if(cell.isPlaced() || cell.isFixed())
						{
							if(cell.getValue() == value)
								return false;
						}
						else if(cell.getEntry() == value)
							return false;
					} // for cell
				} // for groups
			} // check group validity
			
			if(notes == null) 
				notes = new UniqueVector<Integer>(4);
			notes.add(Integer.valueOf(value));
			return true;
		}
		return false;
	}
	
	public boolean removeNote(int value)
	{
		if(notes != null && notes.contains(value))
		{
			notes.remove(Integer.valueOf(value));
			return true;
		}
		return false;
	}
	
	/**
	 * Rebuilds notes as every digit not yet used around the cell; a cell with an entry is left
	 * with no notes.
	 */
	public void recalculateNotes()
	{		
		toggleNote(0); // clears notes
		if(getEntry() != 0)
			return;

		// The notes were just cleared, so each toggle adds; e.g. with 4 and 7 used in the groups,
		// the notes end as 1,2,3,5,6,8,9.
		for(int value=1;value < 10;value++)
			toggleNote(value);
		// drop the values already taken in the cell's groups
		Iterator<SudokuBlock> iter = groups.iterator();
		while(iter.hasNext())
		{
			SudokuBlock block = iter.next();
			
			for(Cell cell : block.cells)
			{
				if(cell.isPlaced() || cell.isFixed())
					notes.remove(Integer.valueOf(cell.getValue()));
				else if(cell.getEntry() != 0)
					notes.remove(Integer.valueOf(cell.getEntry()));
			} //for cell
		}// for groups
	} //recalculateNotes

	public boolean isPlaced()
	{
		return placed;
	}

	public void setPlaced(boolean placed)
	{
		this.placed = placed;
	}

	/**
	 * Type 2 clears only notes, type 3 only the entry and placed flag, any other type both; fixed
	 * cells keep their entry.
	 */
	public void reset(int type)
	{
		if(type != 2 && !isFixed())
		{
			setEntry(0, false, false);
			setPlaced(false);
		}
			
		if(type != 3 && notes != null)
		{
			notes.clear();
		}
	}

	/**
	 * Toggles one note, or clears all notes for 0; fixed cells ignore both.
	 */
	public void toggleNote(int value)
	{
		if(isFixed())
			return;
		if(value == 0)
		{
			if(notes != null)
				notes.removeAllElements();
			return;
		}

		if(notes == null) 
			notes = new UniqueVector<Integer>(4);
		if(notes.contains(value)) 
			notes.removeElement(value);
		else notes.add(value);
	}

	public boolean hasNotes()
	{
		return notes != null && !notes.isEmpty();
	}

	public UniqueVector<Integer> getNotes()
	{
		return notes;
	}

	/**
	 * 0 clears the entry without checks. With validate, a changed digit that a block already holds
	 * throws with the conflicting cell as "row,col". With addHelpCount it throws
	 * "row,col,helpUsed" when the solver knows a different value, or knows none and a conflict
	 * exists. A throw leaves the entry unchanged.
	 */
	void setEntry(int i, boolean validate, boolean addHelpCount)
	{
		if(i == 0)
			entry = i;
		else
		{
			if(validate && entry != i)
			{
				String cellLoc = findConflict(i);
				if(cellLoc != null)
				{
					throw new IllegalArgumentException(cellLoc);
				}
			}

			if(addHelpCount && (value != 0 && value != i || 
					value == 0 && findConflict(i) != null))
			{
				throw new IllegalArgumentException(getRow() + "," + getColumn() + "," + "helpUsed");
			}
			entry = i;
		}
	}

	/**
	 * Asks each group for a cell holding value and returns that cell's "row,col" if it is another
	 * cell, or null when none is found.
	 */
	private String findConflict(int value)
	{
		// iterate over a copy of the groups
		SudokuBlock[] groupsCopy =  new SudokuBlock[groups.size()];
		groups.copyInto(groupsCopy);

		for(int i=0;i<groupsCopy.length;i++)
		{
			SudokuBlock block = groupsCopy[i];
			Cell other = block.findCellByValue(value);
			if(other != null)
			{
				if(other.row != row || other.column != column)
					return other.getRow() + "," + other.getColumn();
			}
		}

		return null;
	}

	public int getEntry()
	{
		return entry;
	}


	public boolean isInGroupAt(int row, int column)
	{
		for(Enumeration<SudokuBlock> e = groups.elements(); e.hasMoreElements();)
		{
			if(e.nextElement().covers(row, column))
				return true;
		}
		return false;
	}

	void addGroup(SudokuBlock group)
	{
		groups.add(group);
	}

	UniqueVector<SudokuBlock> groupsExcept(SudokuBlock group)
	{
		UniqueVector<SudokuBlock> result = new UniqueVector<SudokuBlock>();
		for(Enumeration<SudokuBlock> e = groups.elements(); e.hasMoreElements();)
		{
			SudokuBlock gr = e.nextElement();
			if(gr != group)
				result.add(gr);
		}

		return result;
	}

	/**
	 * True when every candidate of other is also one of this cell's, e.g. this {1,3,5} and other
	 * {1,5} gives true.
	 */
	boolean candidatesSubsetOf(Cell other)
	{
		for(int i=0;i<other.candidates.size();i++)
		{
			if(!candidates.contains(other.candidates.elementAt(i)))
				return false;
		}
		return true;
	}

	boolean hasSameCandidates(Cell other)
	{
		return candidates.size() == other.candidates.size()
				&& candidatesSubsetOf(other);
	}

	boolean isSolved()
	{
		return getValue() != 0;
	}

	int candidateCount()
	{
		return candidates.size();
	}

	/**
	 * Removing the solved value is a contradiction and throws. A successful removal is reported to
	 * the puzzle; an unsolved cell left with one candidate is solved with it, otherwise the groups
	 * are told. Does nothing while the puzzle is closed.
	 */
	void eliminateCandidate(int value)
	{
		if(!puzzle.isOpen())
			return;

		if(this.value == value)
		{
			throw new IllegalArgumentException(
					"Can not remove solved value [" + row + ", " + column + ", " + value
							+ "], " + Puzzle.describeState(puzzle));
		}

		if(candidates.removeElement(value))
			puzzle.recordElimination(this);

		if(this.value != 0)
			return;

		if(candidates.size() == 1)
		{
			// a single remaining candidate solves the cell
			int remaining = candidates.elements().nextElement();
			solve(remaining);
		}
		else propagate();
	}

	/**
	 * Removes a candidate without reporting, solving or propagating, so remainingCandidates in
	 * Puzzle is not decremented.
	 */
	void removeCandidateSilently(int value)
	{
		if(this.value == value)
		{
			throw new IllegalArgumentException(
					"Can not remove solved value [" + row + ", " + column + ", " + value
							+ "], " + Puzzle.describeState(puzzle));
		}

		candidates.removeElement(value);
	}

	UniqueVector<Integer> getCandidates()
	{
		return candidates;
	}

	int[] getCandidateArray()
	{
		int[] result = new int[candidates.size()];
		Integer[] candidatesArray = new Integer[candidates.size()];
		candidates.copyInto(candidatesArray);
		for(int i=0;i<result.length;i++)
			result[i] = candidatesArray[i];
		return result;
	}


	public void setFixed(boolean f)
	{
		this.fixed = f;
	}

	public boolean isFixed()
	{
		return fixed;
	}

	/**
	 * value is assigned before the eliminations so each eliminateCandidate returns early instead
	 * of calling solve again when one candidate is left. Throws if value is no longer a candidate.
	 */
	void solve(int value)
	{
		if(this.value == value)
			return;

		if(!candidates.contains(value))
			throw new IllegalArgumentException("Cell [" + getRow() + ", " + getColumn()
					+ "] can not contain value " + value);

		this.value = value;
		for(int i=1;i<=9;i++) if(i != value)
			eliminateCandidate(i);

		// recordPlacement returns false when it captures this placement as a hint; the groups are
		// then told through onCellSolvedAll instead of regular propagation.
		if(puzzle.recordPlacement(this))
			propagate();
		else notifyGroups();
	}


	boolean canHold(int value)
	{
		return candidates.contains(Integer.valueOf(value));
	}



	public int getValue()
	{
		return value;
	}

	public int getRow()
	{
		return row;
	}

	public int getColumn()
	{
		return column;
	}

	/**
	 * Centres toString in containing.length()+1 characters, adding spaces right then left in turn;
	 * e.g. "5" with an 8-space argument gains 4 spaces on each side, giving 9 characters.
	 */
	String padTo(String containing)
	{
		String result = toString();
		int len = result.length();
		int idx = 0;
		for(int imax = containing.length() + 1; len++ < imax;)
			result = (idx++ % 2 != 0) ? " " + result : result + " ";
		return result;
	}

	/**
	 * Solved cells show their value, others their remaining candidates run together, e.g. "137".
	 */
	@Override
	public String toString()
	{
		String result = "";
		if(isSolved())
			result = String.valueOf(getValue());
		else
		{
			for(Enumeration<Integer> e = candidates.elements(); e.hasMoreElements();)
				result = result + e.nextElement().toString();
		}

		return result;
	}

	/**
	 * Tells every group this cell changed; skipped while the puzzle is closed.
	 */
	private void propagate()
	{
		if(!puzzle.isOpen())
			return;

		Enumeration<SudokuBlock> e = groups.elements();
		while(e.hasMoreElements())
		{
			e.nextElement().onCellSolved(this);
		}
	}

	private void notifyGroups()
	{
		Enumeration<SudokuBlock> e = groups.elements();
		while(e.hasMoreElements())
		{
			e.nextElement().onCellSolvedAll(this);
		}
	}
}
