/*
 * Computes the straight-line distance between two integer points; (0, 0) to (3, 4) gives 5.0.
 */
package com.alrovio.cloudpiling.api;

public class PixelUtils {

    static double PI = 3.14159265359;
    static double TWO_PI = 6.28318530712;
    static double DEG_TO_RAD = 0.01745329252;
    static double EARTH_RADIUS = 6370693.5;

    public static double distance(int x1, int y1, int x2, int y2) {
        double dx = Math.abs(x1 - x2);
        double dy = Math.abs(y1 - y2);
        return Math.sqrt(dx * dx + dy * dy);
    }
}
