/*
 * Models one nine-cell region of the sudoku grid, given by inclusive row and column bounds, and
 * runs solving techniques inside it. The constructor creates or reuses the Cell objects in the
 * shared board array and registers itself with each, so a cell belongs to every region built over
 * its position. Each region keeps the values not yet placed (candidates) and its unsolved cells
 * (cellList), and onCellSolved and onCellSolvedAll shrink both when a cell is solved. The
 * technique methods read these lists, cross into other regions through Cell.groupsExcept and
 * remove candidates through Cell calls, with most loops stopping once board.isOpen() turns false.
 */
package com.jalnera.sudoku;

import com.jalnera.sudoku.util.UniqueVector;

import java.util.Enumeration;
import java.util.Vector;

final class SudokuBlock {
    
    /**
     * Bounds are inclusive: a box with rows 3 to 5 and columns 6 to 8 covers (4,7) but not (6,7).
     */
    boolean covers (int row, int col) {
        return (row >= minRow
                && row <= maxRow
                && col >= minCol
                && col <= maxCol);
    }
    
    /**
     * The bounds must span exactly nine cells, such as one row, one column or a 3x3 box, because
     * cells has length 9: a larger span overflows the array, and a smaller one leaves null slots
     * that updateCandidates would dereference.
     */
    SudokuBlock (int mnR, int mxR, int mnC,
                 int mxC, Cell[][] theBoard,
                 Puzzle thePuzzle) {
        
        minRow = mnR;
        maxRow = mxR;
        minCol = mnC;
        maxCol = mxC;
        board  = thePuzzle;
        cells  = new Cell[9];
        cellList = new Vector();
        candidates = new UniqueVector();
        
        int idx = 0;
        for (int r=mnR; r<=mxR; r++) {
            for (int c=mnC; c<=mxC; c++) {
                // Regions share Cell objects: the first region built over a position creates its
                // Cell and later regions reuse it, so every region over that position holds the
                // same object.
                if (theBoard[r][c] == null) {
                    theBoard[r][c] = new Cell(r, c, thePuzzle);
                }
                cells[idx] = theBoard[r][c];
                cellList.addElement(cells[idx]);
                cells[idx++].addGroup(this);
            }
        }
        for (int i=1; i<=9; i++) {
            candidates.add(new Integer(i));
        }
    }
    
    /**
     * Two passes are needed: the first removes every solved value from the region's open values,
     * and only then does the second call retainAll on each unsolved cell's getCandidates() with
     * what remains. With 3 and 8 solved in the region, a {3,5,8} collection becomes {5}.
     */
    void updateCandidates () {
        for (Cell cell : cells) {
            if (cell.isSolved()) {
                candidates.removeElement(cell.getValue());
            }
        }
        for (Cell cell : cells) {
            if (!cell.isSolved()) {
                cell.getCandidates().retainAll(candidates);
            }
        }
    }
    
    /**
     * Compares each cell's getEntry() result, not getValue(), and returns the first match in array
     * order, or null when none matches.
     */
    Cell findCellByValue (int valueToFind) {
        for (int j = 0; j < cells.length; j++) {
            int foundValue = cells[j].getEntry();
            if (foundValue == valueToFind) {
                return cells[j];
            }
        }
        
        return null;
    }
    
    /**
     * Acts only if the cell reports itself solved: the cell leaves cellList, its value leaves the
     * open values, and the other cells eliminate that value until the board stops being open.
     */
    void onCellSolved (Cell foundCell) {
        int foundValue;
        if (foundCell.isSolved()) {
            foundValue = foundCell.getValue();
            cellList.removeElement(foundCell);
            candidates.removeElement(foundValue);
            for (int j = 0; j < cells.length &&  board.isOpen(); j++) {
                if (cells[j] != (foundCell)) {
                    cells[j].eliminateCandidate(foundValue);
                }
            }
        }
    }
    
    /**
     * Same bookkeeping as onCellSolved, but the other cells get removeCandidateSilently, and all
     * nine are visited whatever board.isOpen() returns.
     */
    void onCellSolvedAll (Cell foundCell) {
        int foundValue;
        if (foundCell.isSolved()) {
            foundValue = foundCell.getValue();
            cellList.removeElement(foundCell);
            candidates.removeElement(foundValue);
            for (int j = 0; j < cells.length; j++) {
                if (cells[j] != foundCell) {
                    cells[j].removeCandidateSilently(foundValue);
                }
            }
        }
    }
    
    private void copyElements (Vector source, Vector dest) {
        Enumeration e = source.elements();
        while (e.hasMoreElements()) {
            dest.addElement(e.nextElement());
        }
    }
    
    private void copyElementsInto (Vector source, UniqueVector dest) {
        Enumeration e = source.elements();
        while (e.hasMoreElements()) {
            dest.add(e.nextElement());
        }
    }
    
        /* For each candidate that exactly two unsolved cells of this region
         * can hold, try to prune it using the other regions of those two cells.
         */
    void pruneCellPairs () {
        int         candidate;
        boolean     notUnique;
        Cell        current, possibleLoc1, possibleLoc2;
        Vector      cellCopy;
        Enumeration cands;
        Vector      candidateCopy;
        
        // The loops run over these copies so that removals from cellList or candidates during the
        // pass do not shift the indexes being iterated.
        cellCopy      = new Vector(cellList.size());        
        candidateCopy = new Vector(candidates.size());        
        copyElements (candidates, candidateCopy);
        cands         = candidateCopy.elements();
        copyElements (cellList, cellCopy);
        while (cands.hasMoreElements() && board.isOpen()) {
            candidate = ((Integer)cands.nextElement()).intValue();
            possibleLoc1 = null;
            possibleLoc2 = null;
            notUnique    = false;
            // Keeps the first two unsolved cells that can hold the value; a third holder sets
            // notUnique and ends the scan, since the pair rule no longer applies.
            for (int j=0; j<cellCopy.size() && !notUnique; j++) {
                current = (Cell)cellCopy.elementAt(j);
                if (current.canHold(candidate)) {
                    if (possibleLoc1 == null) {
                        possibleLoc1 = current;
                    }
                    else if (possibleLoc2 == null) {
                        possibleLoc2 = current;
                    }
                    else {
                        notUnique = true;
                    }
                }
                
            }
            if (!notUnique && possibleLoc2 != null) {
                    // Exactly two cells can hold this candidate.
                pruneCellPair (possibleLoc1, possibleLoc2, candidate);
            }
        }
    }
    
    private void pruneCellPair (Cell cell1, Cell cell2, int candidate) {
        // Every other region of the first cell is paired with every other region of the second,
        // and each pair goes to pruneRegionPair with the same value.
        UniqueVector regions1 = cell1.groupsExcept(this);
        UniqueVector regions2 = cell2.groupsExcept(this);
        SudokuBlock[]      group1 = new SudokuBlock[regions1.size()];
        SudokuBlock[]      group2 = new SudokuBlock[regions2.size()];
        
        regions1.copyInto(group1);
        regions2.copyInto(group2);
        for (int j=0; j<group1.length; j++) {
            for (int k=0; k<group2.length; k++) {
                pruneRegionPair (group1[j], group2[k], candidate);
            }
        }
    }
    
    /**
     * Looks in group1 and group2 for two-candidate cells that hold the value and are not unsolved
     * cells of this region, then checks how the two groups lie before going one step further.
     */
    private void pruneRegionPair (SudokuBlock group1, SudokuBlock group2, int candidate) {
        Vector        group1Copy, group2Copy;
        Cell          cell1, cell2;
        
        group1Copy = new Vector(group1.cellList.size());
        group2Copy = new Vector(group2.cellList.size());
        copyElements (group1.cellList, group1Copy);
        copyElements (group2.cellList, group2Copy);
        for (int j=0; j<group1Copy.size(); j++) {
            cell1 = (Cell)group1Copy.elementAt(j);
            if (!cellList.contains(cell1) && cell1.candidateCount()==2 && cell1.canHold(candidate)) {
                for (int k=0; k<group2Copy.size(); k++) {
                    cell2 = (Cell)group2Copy.elementAt(k);
                    if (!cellList.contains(cell2) && cell2.candidateCount()==2 && cell2.canHold(candidate)) {
                        // Passes only when one group spans rows 0 to 8 (a column), the other spans
                        // columns 0 to 8 (a row), and their bounds cross. For group1 = column 4
                        // and group2 = row 2, the second disjunct holds since 0 <= 4 <= 8 and 0 <=
                        // 2 <= 8.
                        if (((cell1 != cell2
                                && group1.minCol <= group2.minCol && group1.maxCol >= group2.minCol &&
                                group1.minRow >= group2.minRow && group1.minRow <= group2.maxRow)
                                || (group1.minCol >= group2.minCol && group1.minCol <= group2.maxCol &&
                                group1.minRow <= group2.minRow && group1.maxRow >= group2.minRow))
                                && ((group1.minRow == 0 && group1.maxRow == 8 && group2.minCol == 0 && group2.maxCol == 8)
                                || (group2.minRow == 0 && group2.maxRow == 8 && group1.minCol == 0 && group1.maxCol == 8))) {
                            // Each cell is followed into its other regions, leaving out the
                            // crossing group it was found in, and every resulting pair goes to
                            // pruneLinkedCells.
                            UniqueVector regions1 = cell1.groupsExcept(group1);
                            UniqueVector regions2 = cell2.groupsExcept(group2);
                            SudokuBlock[]      group1a = new SudokuBlock[regions1.size()];
                            SudokuBlock[]      group2a = new SudokuBlock[regions2.size()];
                            
                            regions1.copyInto(group1a);
                            regions2.copyInto(group2a);
                            for (int l=0; l<group1a.length; l++) {
                                for (int m=0; m<group2a.length; m++) {
                                    pruneLinkedCells(group1a[l], group2a[m], cell1, cell2, candidate);
                                }
                            }
                        }
                    }
                }
            }
        }
    }
    
    private void pruneLinkedCells (SudokuBlock group1, SudokuBlock group2, Cell cell1, Cell cell2, int candidate) {
        // Repeats the crossing test of pruneRegionPair, so only a full row paired with a full
        // column gets through, and these meet in exactly one cell.
        if (((group1.minCol <= group2.minCol && group1.maxCol >= group2.minCol && group1.minRow >= group2.minRow && group1.minRow <= group2.maxRow)
                    || (group1.minCol >= group2.minCol && group1.minCol <= group2.maxCol && group1.minRow <= group2.minRow && group1.maxRow >= group2.minRow))
                && ((group1.minRow == 0 && group1.maxRow == 8 && group2.minCol == 0 && group2.maxCol == 8)
                || (group2.minRow == 0 && group2.maxRow == 8 && group1.minCol == 0 && group1.maxCol == 8))) {
            int r,col;
            // The crossing cell takes its row from whichever group is a single row and its column
            // from whichever is a single column. For group1 = row 2 and group2 = column 4: r = 2,
            // and because group1's columns differ, col = group2.minCol = 4, giving (2,4).
            if (group1.minRow == group1.maxRow) {
                r = group1.minRow;
            }
            else {
                r = group2.minRow;
            }
            if (group1.minCol == group1.maxCol) {
                col = group1.minCol;
            }
            else {
                col = group2.minCol;
            }
            Cell linkingCell = board.getCell(r,col);
            // Requires the crossing cell to be unsolved, to hold the value and to have two
            // candidates, as cell1 and cell2 do. Then the cell that passes candidatesSubsetOf
            // against it is left alone and the other loses the value, with cell1 checked first.
            if (linkingCell != null && !linkingCell.isSolved()) {
                if (linkingCell.canHold(candidate) && linkingCell.candidateCount() == 2 &&
                        cell1.candidateCount() == 2 && cell2.candidateCount() == 2) {
                    if (cell1.candidatesSubsetOf(linkingCell)) {
                        cell2.eliminateCandidate(candidate);
                    }
                    else if (cell2.candidatesSubsetOf(linkingCell)) {
                        cell1.eliminateCandidate(candidate);
                    }
                }
            }
        }
    }
    
    
        /* If more than one cell in this region should contain one (and only one)
         * of a set of candidates, then all other candidates should be eliminated
         * from those cells.
         */
    void searchSubsets () {
        int  numCells;
        Vector candidateCopy, cellCopy, chosenCandidates;
        
        // With two cells, choosing two values would need zero cells lacking them, but empty
        // results are skipped, so the search could never succeed.
        numCells = cellList.size();
        if (numCells < 3) {
            return;
        }
        candidateCopy = new Vector(candidates.size());        
        cellCopy      = new Vector(cellList.size());
        copyElements (candidates, candidateCopy);
        copyElements (cellList, cellCopy);
        chosenCandidates = new Vector();
        searchSubset (numCells, 0, candidateCopy, cellCopy, chosenCandidates);
    }
    
    private boolean searchSubset (int numSquares, int level, Vector candidateCopy, Vector cellCopy, Vector chosenCandidates) {
        Vector  newChosen, newCandidateCopy, validCells;
        Integer candidate;
        int     nextLevel;
        
        // Depth-first choice of candidates. chosenCandidates holds the chosen values, and cellCopy
        // narrows to the cells lacking all of them.
        if (level == numSquares) {
            return false;
        }
        for (int j=0; (j<candidateCopy.size()) && board.isOpen(); j++) {
            candidate = (Integer)candidateCopy.elementAt(j);
            if (!chosenCandidates.contains(candidate)) {
                // validCells narrows cellCopy to the cells that also lack this value, so after k
                // choices it holds the cells that lack all k chosen values.
                validCells = cellsLackingCandidate (candidate.intValue(), cellCopy);
                // A candidate that every cell left can hold is skipped.
                if (validCells.isEmpty()) {
                    continue;
                }
                chosenCandidates.addElement(candidate);
                nextLevel = level+1;
                // Worked example: with 5 unsolved cells, choosing 2 and 7 (nextLevel 2) where 3
                // cells lack both gives 3 == 5 - 2, so 2 and 7 fit only in the other 2 cells.
                if ((nextLevel>1) && (validCells.size()==numSquares-nextLevel)) {
                        // The chosen candidates fit only in as many cells as
                        // there are candidates: strip all other candidates
                        // from those cells.
                    newChosen = new UniqueVector(chosenCandidates.size());
                    copyElementsInto(chosenCandidates, (UniqueVector)newChosen);
                    markExcludedCandidates (validCells, (UniqueVector)newChosen);
                    return true;
                }
                newCandidateCopy = new Vector(candidateCopy.size());
                copyElements (candidateCopy, newCandidateCopy);
                newCandidateCopy.removeElementAt(j);
                // On failure the value just chosen is popped, so the next value at this level
                // starts from the same chosen set; a success returns straight up and ends the
                // search.
                if (!searchSubset (numSquares, nextLevel, newCandidateCopy, validCells, chosenCandidates)) {
                    chosenCandidates.removeElementAt(chosenCandidates.size()-1);
                }
                else {
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * includedCells are the cells lacking every chosen value, so the cells changed are the
     * region's other unsolved cells, each able to hold at least one chosen value; each loses every
     * candidate outside includedValues.
     */
    private void markExcludedCandidates (Vector includedCells, UniqueVector includedValues) {
        Vector cellCopy  = new Vector (cellList.size());
        Cell   toCheck;
        int[]  candidatesToCheck;
        
        copyElements (cellList, cellCopy);
        for (int j=0; j<cellCopy.size(); j++) {
            toCheck = (Cell) cellCopy.elementAt(j);
            if ( !includedCells.contains(toCheck) ) {
                candidatesToCheck = toCheck.getCandidateArray();
                for (int k=0; k<candidatesToCheck.length && board.isOpen(); k++) {
                    if (!includedValues.contains(candidatesToCheck[k])) {
                        toCheck.eliminateCandidate(candidatesToCheck[k]);
                    }
                }
            }
        }
    }
    
    
    // Select the cells in the passed list that don't contain the passed value
    // as a candidate.
    private Vector cellsLackingCandidate (int candidateVal, Vector cellList) {
        // The parameter hides the cellList field, so this filters the passed list, not the
        // region's unsolved cells.
        Vector foundCells = new Vector();
        
        for (int j=0; j<cellList.size(); j++) {
            if (!((Cell)cellList.elementAt(j)).canHold(candidateVal)) {
                foundCells.addElement(cellList.elementAt(j));
            }
        }
        return foundCells;
    }
    
    // Select the cells in this list containing the passed value as a candidate.
    private Vector cellsWithCandidate (int candidate) {
        Vector foundCells = new Vector();
        
        for (int j=0; j<9; j++) {
            if (!cells[j].isSolved() && cells[j].canHold(candidate)) {
                foundCells.addElement(cells[j]);
            }
        }
        // Side effect: a value with exactly one possible cell is solved there before the list is
        // returned; assignSingleCandidates relies on this.
        if (foundCells.size() == 1) {
            ((Cell)foundCells.elementAt(0)).solve(candidate);
        }
        return foundCells;
    }
    
    // Remove passed value as a candidate for any cells in this card not contained in 
    // the passed cells
    private void removeCandidateOutside (Vector cells, int candidateVal) {
        // The parameter cells hides the field, hence this.cells for the region's own nine.
        for (int k=0; (k<9) && board.isOpen(); k++) {
            if (!cells.contains(this.cells[k]) && this.cells[k].canHold(candidateVal)) {
                this.cells[k].eliminateCandidate(candidateVal);
            }
        }
    }
    
    
    // Remove passed values as candidates for any cells in this card not contained in
    // the passed cells
    private void removeCandidatesOutside (Vector cells, int[] candidateVals) {
        // board.isOpen() is tested only in the inner loop, so once the board closes the outer loop
        // still runs through the values but removes nothing.
        for (int k=0; k<candidateVals.length; k++) {
            for (int j=0; (j<9) && board.isOpen(); j++) {
                if (!cells.contains(this.cells[j]) && this.cells[j].canHold(candidateVals[k])) {
                    this.cells[j].eliminateCandidate(candidateVals[k]);
                }
            }
        }
    }
    
    // Determine if all the passed cells belong to this region.
    private boolean containsOnlyRegionCells (Vector locations) {
        boolean found;
        
        for (Enumeration e=locations.elements(); e.hasMoreElements(); ) {
            Cell current = (Cell)e.nextElement();
            found = false;
            for (int j=0; (j<9) && !found; j++) {
                found = (current == cells[j]);
            }
            if (!found) {
                return false;
            }
        }
        return true;
    }
    
    // Naked subsets: a cell with N candidates and N-1 other cells of this region
    // that pass candidatesSubsetOf against it lock those candidates, which are
    // then removed from the other cells of this region and of any other region
    // holding the whole set.
    void eliminateNakedGroupsStrict () {
        Vector cellCopy;
        Vector nakedSet;
        int   numInSet;
        Cell  nakedCell, otherCell;
        
        cellCopy = new Vector (cellList.size());
        nakedSet        = new Vector ();
        copyElements (cellList, cellCopy);
        for (int j=0; (j<cellCopy.size()) && board.isOpen(); j++) {
            nakedCell  = (Cell)cellCopy.elementAt(j);
            // A cell with one candidate gives numInSet 0, skips the inner loop and counts as a
            // complete set, so its value is removed elsewhere; a cell with no candidates gives -1
            // and is ignored.
            numInSet   = nakedCell.candidateCount() - 1;
            
            nakedSet.removeAllElements();
            nakedSet.addElement(nakedCell);
            // Stops once too few positions remain. With 6 cells and numInSet 2, k runs while 6-k
            // >= 2, i.e. up to 4.
            for (int k=0; numInSet>0 && (cellCopy.size()-k) >= numInSet; k++) {
                if (k==j) {
                    continue;    // nakedCell
                }
                otherCell = (Cell)cellCopy.elementAt(k);
                if (nakedCell.candidatesSubsetOf(otherCell)) {
                    nakedSet.addElement(otherCell);
                    numInSet--;
                }
            }
            if (numInSet == 0) {
                
                // Only other regions that contain every cell of the set are pruned, then this
                // region, always using nakedCell's candidate array as the set's values.
                for (Enumeration e=nakedCell.groupsExcept(this).elements(); e.hasMoreElements() && board.isOpen(); ) {
                    SudokuBlock region = (SudokuBlock)e.nextElement();
                    if (region.containsOnlyRegionCells(nakedSet)) {
                        region.removeCandidatesOutside (nakedSet, nakedCell.getCandidateArray());
                    }
                }
                if (board.isOpen()) {
                    removeCandidatesOutside (nakedSet, nakedCell.getCandidateArray());
                }
            }
        }
    }
    
    // Like eliminateNakedGroupsStrict, but the other cells of the set must have
    // the same candidates as the first one.
    void eliminateNakedGroups () {
        Vector cellCopy;
        Vector nakedSet;
        int   numInSet;
        Cell  nakedCell, otherCell;
        
        cellCopy = new Vector (cellList.size());
        nakedSet        = new Vector ();
        copyElements (cellList, cellCopy);
        
        for (int j=0; (j<cellCopy.size()) && board.isOpen(); j++) {
            nakedCell  = (Cell)cellCopy.elementAt(j);
            // Example: cells {4,9}, {4,9} and {1,4,9}: the first gives numInSet 1, the second
            // matches by hasSameCandidates, and 4 and 9 are removed from the third, leaving {1}.
            numInSet   = nakedCell.candidateCount() - 1;
            
            nakedSet.removeAllElements();
            nakedSet.addElement(nakedCell);
            for (int k=0; (numInSet>0) && (cellCopy.size()-k >= numInSet); k++) {
                if (k==j) {
                    continue;    // nakedCell
                }
                otherCell = (Cell)cellCopy.elementAt(k);
                if (nakedCell.hasSameCandidates(otherCell)) {
                    nakedSet.addElement(otherCell);
                    numInSet--;
                }
            }
            if (numInSet == 0) {
                
                for (Enumeration e=nakedCell.groupsExcept(this).elements(); e.hasMoreElements() && board.isOpen(); ) {
                    SudokuBlock region = (SudokuBlock)e.nextElement();
                    if (region.containsOnlyRegionCells(nakedSet)) {
                        region.removeCandidatesOutside(nakedSet, nakedCell.getCandidateArray());
                    }
                }
                if (board.isOpen()) {
                    removeCandidatesOutside (nakedSet, nakedCell.getCandidateArray());
                }
            }
        }
    }
    
    
    // If the cells that can hold a candidate value are all in this card and
    // one other, then this value can be excluded from any cells in the other
    // card not contained in this card.
    void applyLockedCandidates () {
        Vector possibleLocs;
        Cell   current;
        
        // Values already placed here are skipped; cellsWithCandidate may solve a sole holder, and
        // results of size 0 or 1 are passed over.
        for (int i=1; i<=9 && board.isOpen(); i++) {
            if (!candidates.contains(i)) {
                continue;
            }
            possibleLocs = cellsWithCandidate(i);
            if (possibleLocs.size() <= 1) {
                continue;
            }
            current = (Cell)possibleLocs.elementAt(0);
            // Trying only the first holder's regions suffices, since any region containing all
            // holders contains the first. If 5 in a box fits only (0,0) and (0,2), row 0 holds
            // both and loses 5 elsewhere.
            for (Enumeration e=current.groupsExcept(this).elements(); e.hasMoreElements() && board.isOpen(); ) {
                SudokuBlock region = (SudokuBlock)e.nextElement();
                if (region.containsOnlyRegionCells(possibleLocs)) {
                    region.removeCandidateOutside(possibleLocs, i);
                }
            }
        }
    }
    
    // If only one cell can hold the value, then assign it.
    void assignSingleCandidates () {
        for (int j=1; j<=9 && board.isOpen(); j++) {
            if (!candidates.contains(j)) {
                continue;
            }
            cellsWithCandidate(j);
        }
    }
    
    /**
     * True once every cell has left cellList through onCellSolved or onCellSolvedAll.
     */
    public boolean isEmpty() {
        return cellList.isEmpty();
    }
    
    
    
    /**
     * All nine cells in row-major order over the bounds, solved or not.
     */
    Cell[] cells;
    private int minRow, maxRow, minCol, maxCol;
    private Puzzle board;
    private UniqueVector candidates;
    /**
     * Unsolved cells of this region; it starts with all nine and loses each cell that an
     * onCellSolved method sees solved.
     */
    private Vector cellList;
}
