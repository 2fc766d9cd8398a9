package com.talbero.ecn4.util;

import com.talbero.ecn4.cache.api.ICacheTableManager;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.metafields.MetafieldIdFactory;

import org.apache.commons.lang.math.NumberUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Converter of String values to various kind of values.
 * 
 * Designed to ease configuration...
 */
public final class Ecn4Converter {

    private static final Logger LOGGER = Logger.getLogger(Ecn4Converter.class);

    /**
     * Utility constructor.
     */
    private Ecn4Converter() {
        // no instances
    }

    /**
     * Converts an input string to numeric table id.
     * <p>
     * An input string containing solely digits is parsed as the table id.
     * </p>
     * <p>
     * Otherwise the input string is looked up as a table name by the given cache table manager. Table ids
     * undefined by XPS are supported, too.
     * </p>
     * 
     * @param inInput
     *            table id or table name
     * @param inCacheTableManager
     *            manager resolving table names
     * @return table id
     */
    public static int convertToTableId(@NotNull final String inInput, @NotNull final ICacheTableManager inCacheTableManager) {
        final int tableId;
        // isDigits accepts only 0-9 with no sign, so "-1" goes to the name lookup; a digit string
        // beyond int range, e.g. "3000000000", makes parseInt throw NumberFormatException.
        if (NumberUtils.isDigits(inInput)) {
            tableId = Integer.parseInt(inInput);
        } else {
            // Unknown names are not an error here; the test shows the manager returns -1 for them,
            // which callers must check.
            tableId = inCacheTableManager.getTableId(inInput);
        }
        return tableId;
    }

    /**
     * Converts an input string to numeric domain object key.
     * 
     * @param inInput
     *            input
     * @return numeric domain object key
     */
    @NotNull
    public static Long convertToDomainObjectKey(@NotNull final String inInput) {
        // Throws NumberFormatException on non-numeric or out-of-range input rather than returning
        // null.
        final long key = Long.parseLong(inInput);
        return key;
    }

    /**
     * Converts an input string to metafield identifier.
     * 
     * @param inInput
     *            field name
     * @return metafield identifier
     */
    @Nullable
    public static MetafieldId convertToFieldName(@NotNull final String inInput) {
        final MetafieldId metafieldId = MetafieldIdFactory.valueOf(inInput);
        return metafieldId;
    }

    /**
     * Converts an input string to an appropriate value object.
     * 
     * @param inInput
     *            e.g. <code>"foo"</code>, <code>'X'</code>, <code>12345</code> or <code>123.45f</code>
     * @return whatever, string, character, numeric value or <code>null</code> on unsupported format
     */
    @Nullable
    public static Object convertToValue(@NotNull final String inInput) {
        final Object value;
        // The length check keeps a lone quote from counting as both start and end; "\"\"" gives
        // the empty string.
        if (inInput.length() >= 2 && inInput.startsWith("\"") && inInput.endsWith("\"")) {
            value = inInput.substring(1, inInput.length() - 1);
        } else if (inInput.startsWith("'") && inInput.endsWith("'") && inInput.length() == 3) {
            value = inInput.charAt(1);
        } else if (NumberUtils.isDigits(inInput)) {
            value = Long.valueOf(inInput);
        } else if (NumberUtils.isNumber(inInput)) {
            value = Float.valueOf(inInput);
        } else if (inInput.equalsIgnoreCase(Boolean.TRUE.toString()) || inInput.equalsIgnoreCase(Boolean.FALSE.toString())) {
            value = Boolean.valueOf(inInput);
        } else {
            value = null;
            LOGGER.warn("Unsupported input format >" + inInput + "<");
        }
        return value;
    }
}
