/*
 * Numeric helper for BigDecimal values.
 */
package kd.conc.conbs.common.utils;

import java.math.BigDecimal;

/**
 * 数值工具
 */
public class BigDecimalUtil {

    /**
     * 有值：非空且不为零
     */
    public static boolean isNotBlank(BigDecimal value) {
        // signum compares by value, so 0.00 also counts as no value.
        return value != null && value.signum() != 0;
    }
}
