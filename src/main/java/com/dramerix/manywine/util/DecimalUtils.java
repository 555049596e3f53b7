/*
 * Small BigDecimal helpers for display formatting and null-tolerant addition. The format methods
 * treat null as zero.
 */
package com.dramerix.manywine.util;

import java.math.BigDecimal;
import java.text.DecimalFormat;

/**
 * BigDecimal运算与格式化
 */
public class DecimalUtils {

    // 去掉多余的0，最多两位小数
    public static String format(BigDecimal value) {
        if (value == null) {
            value = BigDecimal.ZERO;
        }
        // Trailing zeros are dropped and at most two decimals are kept, so 12.50 gives "12.5" and
        // 7.00 gives "7".
        return new DecimalFormat("0.##").format(value);
    }

    public static String format(long value) {
        return format(toDecimal(value));
    }

    // 完整价格，两位小数
    public static String formatPrice(BigDecimal value) {
        if (value == null) {
            value = BigDecimal.ZERO;
        }
        // Always shows two decimals, so 7 gives "7.00".
        return new DecimalFormat("0.00").format(value);
    }

    public static BigDecimal add(BigDecimal a, BigDecimal b) {
        // Null acts as "nothing to add". If both values are null the result is null.
        if (a == null) {
            return b;
        }
        if (b == null) {
            return a;
        }
        return a.add(b);
    }

    /**
     * Both arguments must be non-null, because compareTo is called directly.
     */
    public static int compare(BigDecimal a, BigDecimal b) {
        return a.compareTo(b);
    }

    public static BigDecimal roundTo(BigDecimal value, int scale) {
        // Half-up rounding, so 2.345 at scale 2 gives 2.35.
        return value.setScale(scale, BigDecimal.ROUND_HALF_UP);
    }

    public static BigDecimal toDecimal(long value) {
        return new BigDecimal(value);
    }
}
