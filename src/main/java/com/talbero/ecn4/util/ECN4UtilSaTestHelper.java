package com.talbero.ecn4.util;

import java.lang.reflect.Field;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 *  This helper class is dedicated to SA tests in the ECN4Util package.  
 *  
 *  Any and all uses of the Reflection API should go into this class (as opposed to UT tests) in order to 
 *  support refactors and other modifications performed via an IDE.
 */
public final class ECN4UtilSaTestHelper {

    private static final Logger LOGGER = Logger.getLogger(ECN4UtilSaTestHelper.class);

    private ECN4UtilSaTestHelper() {
        // Empty
    }

    @NotNull
    public static String getHiddenStringValue(@NotNull Class<?> inClass, @NotNull String inFieldName) {
        // The field is read as a static field, so the Class object passed as the target is
        // ignored.
        Field binField = Ecn4Util.findField(inClass, inFieldName);
        binField.setAccessible(true);
        try {
            Object object = binField.get(inClass);
            // A null field value becomes the empty string, so callers cannot tell null from an
            // empty string. A non-String value throws ClassCastException.
            return object != null ? (String) object : "";
        }
        catch (IllegalAccessException e) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("Unable to get %s from %s   %s", inFieldName, inClass.toString(), e.toString()));
            }
            // An access failure also returns the empty string and is logged only at debug level.
            return "";
        }
    }

    @NotNull
    public static Long getHiddenLongValue(@NotNull Class<?> inClass, @NotNull String inFieldName) {
        Field binField = Ecn4Util.findField(inClass, inFieldName);
        binField.setAccessible(true);
        try {
            Object object = binField.get(inClass);
            // A null value becomes 0. A non-Long value throws ClassCastException.
            return object != null ? (Long) object : 0;
        }
        catch (IllegalAccessException e) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("Unable to get %s from %s   %s", inFieldName, inClass.toString(), e.toString()));
            }
            return 0L;
        }
    }
}
