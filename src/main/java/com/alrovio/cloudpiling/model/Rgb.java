package com.alrovio.cloudpiling.model;

/**
 * Channel values are stored as given. Nothing clamps them to 0..255 or rejects negatives.
 */
public class Rgb {
    private int red, green, blue;

    public int getRed() {
        return red;
    }

    public Rgb setRed(int red) {
        this.red = red;
        return this;
    }

    public int getGreen() {
        return green;
    }

    public Rgb setGreen(int green) {
        this.green = green;
        return this;
    }

    public int getBlue() {
        return blue;
    }

    public Rgb setBlue(int blue) {
        this.blue = blue;
        return this;
    }
}
