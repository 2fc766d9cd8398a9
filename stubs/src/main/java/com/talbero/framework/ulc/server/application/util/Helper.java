// Stand-in for the maker's framework UI helper (not served by any registry).
package com.talbero.framework.ulc.server.application.util;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;

import org.jetbrains.annotations.Nullable;

/**
 * Helpers for the administration UI.
 */
public final class Helper {

    private Helper() {
    }

    /**
     * @return true if the two field values differ. Null equals only null; arrays are compared by content;
     * dates by their time; numbers of different classes by their decimal value (so 1 and 1L do not differ).
     */
    public static boolean doFieldsDiffer(@Nullable final Object inValue1, @Nullable final Object inValue2) {
        if (inValue1 == inValue2) {
            return false;
        }
        if (inValue1 == null || inValue2 == null) {
            return true;
        }
        if (inValue1 instanceof Object[] && inValue2 instanceof Object[]) {
            return !Arrays.deepEquals((Object[]) inValue1, (Object[]) inValue2);
        }
        if (inValue1 instanceof Date && inValue2 instanceof Date) {
            return ((Date) inValue1).getTime() != ((Date) inValue2).getTime();
        }
        if (inValue1 instanceof Number && inValue2 instanceof Number && inValue1.getClass() != inValue2.getClass()) {
            try {
                return new BigDecimal(inValue1.toString()).compareTo(new BigDecimal(inValue2.toString())) != 0;
            } catch (NumberFormatException e) {
                return Double.compare(((Number) inValue1).doubleValue(), ((Number) inValue2).doubleValue()) != 0;
            }
        }
        return !inValue1.equals(inValue2);
    }
}
