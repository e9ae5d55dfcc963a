/*
 * A mutable 2-D point held as doubles, with chainable setters; toString gives the form seen in the
 * fragment's centerPoint log line.
 */
package com.alrovio.cloudpiling.model;

public class Point {

    private double pointX, pointY;

    public double getX() {
        return pointX;
    }

    public Point setX(double x) {
        this.pointX = x;
        return this;
    }

    public double getY() {
        return pointY;
    }

    public Point setY(double y) {
        this.pointY = y;
        return this;
    }

    @Override
    public String toString() {
        return "Point{" +
                "x=" + pointX +
                ", y=" + pointY +
                '}';
    }
}
