package com.jalnera.sudoku.physics;

/**
 * The rectangle a BouncingSprite moves in: left, top, right and bottom are the extreme positions
 * of the sprite's top left corner.
 */
public class Bounds {

    private int left, top, right, bottom;

    public Bounds(int left, int top, int right, int bottom) {

        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    public int getLeft() {

        return left;
    }

    public int getTop() {

        return top;
    }

    public int getRight() {

        return right;
    }

    public int getBottom() {

        return bottom;
    }
}
