/*
 * Formats a numeric string for display. Null, empty or "null" input gives "0", and text that isn't
 * a number comes back unchanged.
 */
package com.kq.kanqiu.util;

import java.text.DecimalFormat;

/**
 * 数字显示：一万及以上显示为 "x.x万"
 */
public class NumberFormatUtil {

    public static String format(String number) {
        if (number == null || "".equals(number) || "null".equals(number)) {
            return "0";
        }
        try {
            double value = Double.parseDouble(number);
            // For example, 12345 becomes 1.2345 and is shown as "1.2万", while 123.456 falls
            // through to the last format and shows "123.46".
            if (Math.abs(value) >= 10000) {
                return new DecimalFormat("0.#").format(value / 10000) + "万";
            }
            return new DecimalFormat("0.##").format(value);
        } catch (NumberFormatException e) {
            return number;
        }
    }
}
