package com.alrovio.cloudpiling.api;

public class AngleUtils {

    // Angle in degrees, measured clockwise from the positive y axis, in the range [0, 360).
    public static double bearing(double startX, double startY, double endX, double endY) {
        double V = endX - startX;
        double U = endY - startY;
        double angle;
        // atan2 measures counterclockwise from +x. Adding 360 when U <= 0 keeps the result
        // non-negative; atan2(0, -1) gives 540, which is brought back to 180.
        if (U > 0.0D) {
            angle = 180.0D * (Math.atan2(U, V) / 3.141592653589793D);
        } else {
            angle = (180.0D * (Math.atan2(U, V) / 3.141592653589793D)) + 360.0D;
        }

        if (angle >= 360.0D) {
            angle -= 360.0D;
        }
        // Converts to clockwise from +y; a target straight along +x (0) becomes 90.
        if (angle >= 90.0D) {
            angle = 450.0D - angle;
        } else {
            angle = 90.0D - angle;
        }

        if (angle >= 360.0D) {
            angle -= 360.0D;
        }
        return angle;
    }
}
