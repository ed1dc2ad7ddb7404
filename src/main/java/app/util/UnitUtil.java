/*
 * Formats ints with DecimalFormat grouping, e.g. 1234567 as 1,234,567 in a comma-grouping locale.
 */
package app.util;

import java.text.DecimalFormat;

public class UnitUtil  {

    static public String getCommaNumber(int aNum) {
        return new DecimalFormat("#,###,###").format(aNum);
    }

    static public String getCommaNumber(String aNum) {
        return getCommaNumber(Integer.parseInt(aNum));
    }
}
