/*
 * Formats a long into a short string with at most three significant digits and a unit suffix up to
 * "E". It picks the unit, then promotes it again whenever rounding reaches 1000.
 */
package com.cysaza.pipez_optimizer.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Formats numbers into compact, human-friendly strings (k, M, G, T, P, E) using
 * BigDecimal-based rounding.
 */
public final class CompactNumbers {

    private static final String[] UNITS = new String[]{"", "k", "M", "G", "T", "P", "E"};
    private static final BigDecimal THOUSAND = BigDecimal.valueOf(1000);

    private CompactNumbers() {
    }

    public static String format(long value) {
        if (value < 0) {
            return "-" + format(-value);
        }
        if (value < 1000) {
            return Long.toString(value);
        }

        int unit = 1;
        long threshold = 1000L;
        // Picks the largest power of 1000 not above value, capped at the last suffix; for example,
        // 1,234,567 stops at threshold 1,000,000 with unit "M".
        while (unit < UNITS.length - 1 && value >= threshold * 1000L) {
            threshold *= 1000L;
            unit++;
        }

        BigDecimal bd = BigDecimal.valueOf(value);
        BigDecimal th = BigDecimal.valueOf(threshold);
        BigDecimal scaled = bd.divide(th, 2, RoundingMode.HALF_UP);
        // Two-place rounding can reach 1000. For example, 999,999 / 1000 gives 1000.00, so the
        // unit moves to "M" and the value is rescaled to 1.00, printed as "1M".
        if (scaled.compareTo(THOUSAND) >= 0 && unit < UNITS.length - 1) {
            unit++;
            th = BigDecimal.valueOf(threshold).multiply(THOUSAND);
            scaled = bd.divide(th, 2, RoundingMode.HALF_UP);
        }

        long intDigits = scaled.longValue();
        // Keeps three significant digits, so 1.234 keeps two decimals, 12.34 keeps one and 123.4
        // keeps none.
        int decimals = intDigits >= 100 ? 0 : (intDigits >= 10 ? 1 : 2);
        BigDecimal result = scaled.setScale(decimals, RoundingMode.HALF_UP);
        // Dropping decimals can round 999.50 up to 1000. For example, 999,500 becomes 999500 /
        // 1,000,000 rounded to 1, which prints as "1M".
        if (result.compareTo(THOUSAND) >= 0 && unit < UNITS.length - 1) {
            unit++;
            result = bd.divide(th.multiply(THOUSAND), 0, RoundingMode.HALF_UP);
        }

        return result.stripTrailingZeros().toPlainString() + UNITS[unit];
    }
}
