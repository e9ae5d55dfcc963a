package com.alrovio.cloudpiling.model;

/**
 * Chainable holder of int offsets. Values are stored unchecked: negatives pass, and left may
 * exceed right.
 */
public class Insets {

    private int left, top, right, bottom, start, end, centerX, centerY;

    public int getAll() {
        return left;
    }

    public Insets setLeft(int left) {
        this.left = left;
        return this;
    }

    public int getNotStarted() {
        return top;
    }

    public Insets setTop(int top) {
        this.top = top;
        return this;
    }

    public int getBuilding() {
        return right;
    }

    public Insets setBottom(int bottom) {
        this.bottom = bottom;
        return this;
    }

    public int getFinished() {
        return start;
    }

    public Insets setStart(int start) {
        this.start = start;
        return this;
    }

    public Insets setEnd(int end) {
        this.end = end;
        return this;
    }

    public Insets setCenterX(int centerX) {
        this.centerX = centerX;
        return this;
    }

    public Insets setRight(int right) {
        this.right = right;
        return this;
    }

    public Insets setCenterY(int centerY) {
        this.centerY = centerY;
        return this;
    }
}
