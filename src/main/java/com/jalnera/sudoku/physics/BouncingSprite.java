/*
 * Moves a bitmap's position one step per update call inside a rectangular Bounds, and a constant
 * acceleration built from a gravity magnitude and angle is added to the velocity after each step.
 * At each edge the sprite reverses its velocity on that axis and counts a bounce. Callers read the
 * position, bounce count and active flag between updates.
 */
package com.jalnera.sudoku.physics;

import android.graphics.Bitmap;

public class BouncingSprite {

    private Bitmap bitmap;

    private float x, y;

    private double velocityX, velocityY, accelerationX, accelerationY;

    private Bounds bounds;

    private int bounceCount;

    private boolean active;

    /**
     * Angles are in radians: theta 0 moves toward larger x only, and gravityAngle pi/2 accelerates
     * toward larger y.
     */
    public BouncingSprite(Bounds bounds, Bitmap bitmap, float x, float y, double speed, double theta, double gravity, double gravityAngle) {

        this.x = 0;
        this.y = 0;

        this.bitmap = bitmap;
        this.bounds = bounds;
        this.x = x;
        this.y = y;
        this.velocityX = speed * Math.cos(theta);
        this.velocityY = speed * Math.sin(theta);
        this.accelerationX = gravity * Math.cos(gravityAngle);
        this.accelerationY = gravity * Math.sin(gravityAngle);
        this.active = true;
    }

    public void update() {

        // When an edge is hit, movement on that axis is skipped for this step rather than clamped
        // to the edge.
        double deltaX = this.velocityX;
        double deltaY = this.velocityY;

        // x + dx < left bound
        if (x + deltaX < bounds.getLeft()) {

            this.velocityX *= -1D;
            this.bounceCount++;

            deltaX = 0D;
        }
        // x + dx > right bound
        if (x + deltaX > bounds.getRight()) {

            this.velocityX *= -1D;
            this.bounceCount++;

            deltaX = 0D;
        }
        // y + dy < top bound
        if (y + deltaY < bounds.getTop()) {

            this.velocityY *= -1D;
            this.bounceCount++;

            deltaY = 0D;
        }
        // y + dy > bottom bound; this bounce is damped
        if (y + deltaY > bounds.getBottom()) {

            // The bottom bounce keeps 65 percent of the speed, so a velocity of 10 becomes -6.5.
            this.velocityY *= -0.65D;
            this.bounceCount++;

            deltaY = 0D;
        }

        // The step is truncated to a whole number, so a delta of 2.9 moves 2, and a delta between
        // -1 and 1 does not move the sprite.
        x += (int) deltaX;
        y += (int) deltaY;

        this.velocityX += this.accelerationX;
        this.velocityY += this.accelerationY;
    }

    public Bitmap getBitmap() {

        return bitmap;
    }

    public float getX() {

        return x;
    }

    public float getY() {

        return y;
    }

    public Bounds getBounds() {

        return bounds;
    }

    public int getBounceCount() {

        return bounceCount;
    }

    public boolean isActive() {

        return active;
    }

    public void setY(int y) {
        this.y = y;
    }

    public void setActive(boolean active) {
        this.active = active;
    }
}
