package fr.zalvonex.metis.util;

import java.util.Locale;

public class NumberUtil {

    /**
     * @return The value with the given significant digits and '.' as decimal point, readable by
     *         Double.parseDouble
     */
    public static String toString(double value, int digits) {
        return String.format(Locale.ROOT, "%." + digits + "g", value);
    }
}
