/*
 * A Vector whose add(E) skips an element already present by equals and returns false; other
 * insertion methods do not check.
 */
package com.jalnera.sudoku.util;

import java.util.Vector;

public final class UniqueVector<E> extends Vector<E> {

	public UniqueVector() {
		super();
	}

	public UniqueVector(int c) {
		super(c);
	}

	@Override
	public boolean add(E object) {
		boolean exists = contains(object);
		if(!exists) {
			addElement(object);
			return true;
		}
		return false;
	}
}
