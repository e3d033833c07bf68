package personal.wuyi.time;

import java.util.Arrays;
import java.util.List;

/**
 * Helpers for dates and times.
 */
public class DateTimeUtil {
    private static final List<String> MONTH_ABBRS = Arrays.asList("Jan", "Feb", "Mar", "Apr",
            "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec");

    private DateTimeUtil() {
    }

    /**
     * Convert a month abbreviation to its number: "Jan" gives "1", "Dec" gives "12".
     */
    public static String convertMonthAbbrToNumber(String monthAbbr) {
        int index = MONTH_ABBRS.indexOf(monthAbbr);
        if (index < 0) {
            throw new IllegalArgumentException("Unknown month abbreviation: " + monthAbbr);
        }
        return String.valueOf(index + 1);
    }
}
