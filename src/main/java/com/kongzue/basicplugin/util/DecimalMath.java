/*
 * Decimal arithmetic on doubles through BigDecimal, so that a product or quotient carries no
 * binary floating-point noise: divide (to 10 decimals), multiply, and rounding half up to a given
 * number of decimals.
 */
package com.kongzue.basicplugin.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class DecimalMath {

    public static double divide(double dividend, double divisor) {
        return BigDecimal.valueOf(dividend).divide(BigDecimal.valueOf(divisor), 10, RoundingMode.HALF_UP).doubleValue();
    }

    public static double multiply(double a, double b) {
        return BigDecimal.valueOf(a).multiply(BigDecimal.valueOf(b)).doubleValue();
    }

    public static double round(double value, int scale) {
        return BigDecimal.valueOf(value).setScale(scale, RoundingMode.HALF_UP).doubleValue();
    }
}
