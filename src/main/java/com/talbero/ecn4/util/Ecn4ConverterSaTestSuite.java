/*
 * Tests each Ecn4Converter conversion with sample strings in the TestNG "core" group. Table ids
 * are resolved through the cache table manager of a freshly created context. The other three
 * conversions need no context.
 */
package com.talbero.ecn4.util;

import com.talbero.ecn4.Ecn4Context;
import com.talbero.ecn4.Ecn4TestCase;
import com.talbero.ecn4.cache.api.ICacheTableManager;
import com.talbero.framework.metafields.MetafieldIdFactory;

import org.testng.annotations.Test;

/**
 * Test aspects of {@link Ecn4Converter}.
 * 
 * @see Ecn4Converter
 */
@Test(groups = { "core" })
public class Ecn4ConverterSaTestSuite extends Ecn4TestCase {

    /**
     * Test numeric input and table names known and unknown.
     */
    @Test
    public void testConvertToTableId() {
        final Ecn4Context context = createEcn4Context();
        final ICacheTableManager cacheTableManager = context.getCacheTableManager();
        // A digits-only string is parsed directly and never reaches the table manager, so "49"
        // yields 49.
        assertEquals(49, Ecn4Converter.convertToTableId("49", cacheTableManager));
        // A non-numeric string is looked up by name in the table manager.
        assertEquals("should find a table id defined by XPS", 32,
                     Ecn4Converter.convertToTableId("WORK_INSTRUCTION", cacheTableManager));
        // A name outside the XPS table set still resolves, here to 1000.
        assertEquals("should find a table id not used by XPS", 1000,
                     Ecn4Converter.convertToTableId("CONTAINER_MOVEMENT", cacheTableManager));
        // An unknown name gives -1 rather than an exception.
        assertEquals("should not find a table id", -1,
                     Ecn4Converter.convertToTableId("UNKNOWN_TABLE_ID", cacheTableManager));
    }

    /**
     * Test various inputs.
     */
    @Test
    public void testConvertToDomainObjectKey() {
        assertEquals(new Long(123), Ecn4Converter.convertToDomainObjectKey("123"));
        // Long.parseLong throws NumberFormatException for "dummy". If nothing is thrown, fail
        // raises an AssertionError, an Error that this catch of Exception does not swallow.
        try {
            Ecn4Converter.convertToDomainObjectKey("dummy");
            fail("should throw parse exception");
        } catch (final Exception exception) {
            // NOP
        }
    }

    /**
     * Test conversion to a {@link com.talbero.framework.metafields.MetafieldId}.
     */
    @Test
    public void testConvertToFieldName() {
        assertEquals(MetafieldIdFactory.valueOf("foo"), Ecn4Converter.convertToFieldName("foo"));
    }

    /**
     * Test various inputs.
     */
    @Test
    public void testConvertToValue() {
        // The surrounding double quotes are stripped and the inner text is returned.
        assertEquals("a string", Ecn4Converter.convertToValue("\"a string\""));
        assertEquals(Character.valueOf('z'), Ecn4Converter.convertToValue("'z'"));
        assertEquals(Long.valueOf(12345), Ecn4Converter.convertToValue("12345"));
        // "123.45" fails the digits-only check because of the dot, then passes isNumber and
        // becomes a Float.
        assertEquals(Float.valueOf(123.45f), Ecn4Converter.convertToValue("123.45"));
        // Booleans are matched case-insensitively, so "TruE" and "faLse" both convert.
        assertEquals(Boolean.valueOf(true), Ecn4Converter.convertToValue("TruE"));
        assertEquals(Boolean.valueOf(false), Ecn4Converter.convertToValue("faLse"));
        // "yes" matches no branch, so the result is null and a warning is logged.
        assertEquals(null, Ecn4Converter.convertToValue("yes"));
    }
}
