package com.alrovio.cloudpiling.api;

public class AngleUtils {

    // Angle in degrees, measured clockwise from the positive y axis, in the range [0, 360).
    public static double bearing(double startX, double startY, double endX, double endY) {
        double dx = endX - startX;
        double dy = endY - startY;
        double angle;
        // atan2 measures counterclockwise from +x. Adding 360 when dy <= 0 keeps the result
        // non-negative; atan2(0, -1) gives 540, which is brought back to 180.
        if (dy > 0.0) {
            angle = 180.0 * (Math.atan2(dy, dx) / Math.PI);
        } else {
            angle = (180.0 * (Math.atan2(dy, dx) / Math.PI)) + 360.0;
        }

        if (angle >= 360.0) {
            angle -= 360.0;
        }
        // Converts to clockwise from +y; a target straight along +x (0) becomes 90.
        if (angle >= 90.0) {
            angle = 450.0 - angle;
        } else {
            angle = 90.0 - angle;
        }

        if (angle >= 360.0) {
            angle -= 360.0;
        }
        return angle;
    }
}
