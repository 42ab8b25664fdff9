package lib.util;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class NumberUtil {

    /**
     * Formats number with a DecimalFormat pattern, e.g. (1.2345, "0.00") gives "1.23" and
     * (2.5, "0") gives "2" (half-even rounding). The decimal point is always ".".
     */
    public static String format(double number, String pattern) {
        DecimalFormat format = new DecimalFormat(pattern, DecimalFormatSymbols.getInstance(Locale.US));
        return format.format(number);
    }
}
