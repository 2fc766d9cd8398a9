package com.talbero.ecn4.util;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.Ecn4Context;
import com.talbero.ecn4.Ecn4Exception;
import com.talbero.ecn4.Ecn4TestCase;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.IService;
import com.talbero.ecn4.RunMode;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.memory.api.IBundleManager;
import com.talbero.ecn4.model.api.IDomainObject;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.Pool;
import com.talbero.ecn4.model.impl.WorkAssignmentFactory;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.metafields.MetafieldIdFactory;
import com.talbero.framework.portal.FieldChange;
import com.talbero.framework.portal.FieldChanges;
import com.talbero.framework.util.BeanFactoryUtil;
import com.talbero.framework.util.ValueObject;

import java.io.EOFException;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import junit.framework.TestCase;

import nl.obbedor.aems.types.Wstype_TEAscOperationalStatus;

import org.hamcrest.core.Is;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.Format;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.junit.Assert;
import org.testng.annotations.Test;

/**
 * Testcases for com.talbero.ecn4.util.Ecn4Util.
 */
@Test(groups = {"core"})
public class Ecn4UtilSaTestSuite extends Ecn4TestCase {
    /**
     * Test for {@link Ecn4Util#copyNullSafe}.
     */
    @Test
    public void testCopyNullSafe() {
        Date immutableDate = new Date();
        assertEquals(immutableDate, Ecn4Util.copyNullSafe(immutableDate));
        // The copy must be equal but a distinct instance, so a caller changing the returned Date
        // leaves the original untouched.
        assertNotSame(immutableDate, Ecn4Util.copyNullSafe(immutableDate));
    }

    /**
     * Test for {@link Ecn4Util#getKey}.
     */
    @Test
    public void testGetKey() {
        Ecn4Context ctx = createEcn4Context();
        IDomainObject wa = WorkAssignmentFactory.createWorkAssignment(ctx);
        assertEquals(wa.getKey(), Ecn4Util.getKey(wa));
        assertNull(Ecn4Util.getKey(null));
    }

    /**
     * Test for {@link Ecn4Util#equalsAndNotNull}.
     */
    @Test
    public void testEqualsAndNotNull() {
        assertTrue(Ecn4Util.equalsAndNotNull("one", "one"));
        assertFalse(Ecn4Util.equalsAndNotNull("one", "two"));
        // Two nulls count as not equal, unlike Objects.equals.
        assertFalse(Ecn4Util.equalsAndNotNull(null, null));
    }

    /**
     * Test for {@link Ecn4Util#toPrimitive(Long, long)}.
     */
    @Test
    public void testToPrimitive() {
        assertEquals(99, Ecn4Util.toPrimitive(99L, -1));
        assertEquals(-1, Ecn4Util.toPrimitive(null, -1));
    }

    /**
     * Test for {@link Ecn4Util#getFieldChangesAsList}.
     */
    @Test
    public void testGetFieldChangesAsList() {
        FieldChange change1 = new FieldChange(MetafieldIdFactory.valueOf("foo"), 77);
        FieldChange change2 = new FieldChange(MetafieldIdFactory.valueOf("bar"), 88);
        FieldChanges fcChanges = new FieldChanges();
        fcChanges.setFieldChange(change1);
        fcChanges.setFieldChange(change2);
        List<FieldChange> resultChanges = Ecn4Util.getFieldChangesAsList(fcChanges);
        assertEquals(change1, resultChanges.get(0));
        assertEquals(change2, resultChanges.get(1));
    }

    /**
     * Test for {@link Ecn4Util#setValue}.
     */
    @Test
    public void testSetValue() {
        Ecn4Context ctx = createEcn4Context();
        IDomainObject wa = WorkAssignmentFactory.createWorkAssignment(ctx);
        Ecn4Util.setValue(wa, "_key", 123L);
        assertEquals(new Long(123), wa.getKey());

        // The anonymous subclass declares no fields, so "_key" can only be found by searching
        // superclasses; setValue must walk the class hierarchy.
        Pool pool = new Pool() {
        }; // create an anonymous subclass to test setValue() on inherited field
        Ecn4Util.setValue(pool, "_key", 678L);
        assertEquals(new Long(678), pool.getKey());

        try {
            // An unknown field name must raise IllegalStateException, not return silently.
            Ecn4Util.setValue(wa, "nonExistingField", null);
            fail("setting value on a non-existing field should cause exception");
        } catch (IllegalStateException ise) {
        }
    }

    /**
     * Test for {@link Ecn4Util#buildString}.
     */
    @Test
    public void testBuildString() {
        Element exampleElement = new Element("foo");
        exampleElement.addContent(new Element("bar"));
        exampleElement.setAttribute("id", "123");
        Document docWithElement = new Document(exampleElement);
        // Without a format the output has no line breaks or indentation, and an empty element is
        // written as "<bar />".
        String exampleElementAsXMLStringWithoutFormatting = "<foo id=\"123\"><bar /></foo>";
        assertEquals(exampleElementAsXMLStringWithoutFormatting, Ecn4Util.buildString(docWithElement.getRootElement()));
        // The pretty format uses two-space indents and CRLF line ends, so the expected text is
        // fixed to "\r\n" whatever the platform line separator.
        String exampleElementAsXMLStringWithDefaultFormatting = "<foo id=\"123\">\r\n  <bar />\r\n</foo>";
        Format format = Format.getPrettyFormat();
        String actualExample = Ecn4Util.buildString(docWithElement.getRootElement(), format);
        assertEquals(exampleElementAsXMLStringWithDefaultFormatting, actualExample);
    }

    /**
     * Test for {@link Ecn4Util#instanceForName}.
     */
    @Test
    public void testInstanceForName() {
        // try to instantiate an unknown class
        try {
            Ecn4Util.instanceForName(IEcn4Context.class, "li.antonio.not.Here", null, null);
            fail("Should not accept unknown class");
        } catch (IllegalArgumentException e) {
        }

        // try to instantiate a class that is not derived from a given class
        try {
            // This case expects ClassCastException, while classForName below expects
            // IllegalArgumentException for the same non-assignable class; the two methods differ
            // in what they throw.
            Ecn4Util.instanceForName(IEcn4Context.class, "com.talbero.ecn4.Ecn4Bootstrap", null, null);
            fail("Should not accept classes that don't extend/implement the base class");
        } catch (ClassCastException cce) {
        }

        // pass an invalid constructor parameter list to the class ctor
        try {
            // Ecn4Context implements the requested interface but has no no-arg constructor, so a
            // null parameter list has nothing to call and is rejected.
            Ecn4Util.instanceForName(IEcn4Context.class, "com.talbero.ecn4.Ecn4Context", null, null);
            fail("Should not accept classes that can't be instantiated (The class doesn't have an empty constuctor!))");
        } catch (IllegalArgumentException iae) {
        }

        // pass an invalid constructor parameter list to the class ctor (inverse test of previous test)
        try {
            // Declaring a RunMode parameter but passing no arguments must fail instead of falling
            // back to the no-arg constructor.
            Ecn4Util.instanceForName(IService.class, "com.talbero.ecn4.Ecn4Bootstrap", new Class[]{RunMode.class}, null);
            fail("Should not accept missing constructor parameters.");
        } catch (IllegalArgumentException iae) {
        }

        // pass parameter list to the class ctor
        assertEquals("Parameter list is passed to constructor", RunMode.TEST,
                Ecn4Bootstrap.class.cast(
                        Ecn4Util.instanceForName(IService.class, "com.talbero.ecn4.Ecn4Bootstrap", new Class[]{RunMode.class}, new Object[]{RunMode.TEST}))
                        .getRunMode());

        // instantiate a class - successful and with empty parameter list
        assertEquals("Empty parameter list -> empty constructor", RunMode.PROD,
                Ecn4Bootstrap.class.cast(
                        Ecn4Util.instanceForName(IService.class, "com.talbero.ecn4.Ecn4Bootstrap", null, null))
                        .getRunMode());

        // pass wrong parameter list to the class ctor
        assertEquals("Wrong parameter list -> empty constructor", RunMode.PROD,
                Ecn4Bootstrap.class.cast(
                        Ecn4Util.instanceForName(IService.class, "com.talbero.ecn4.Ecn4Bootstrap", new Class[]{boolean.class}, new Object[]{Boolean.TRUE}))
                        .getRunMode());
    }

    /**
     * Test for {@link Ecn4Util#classForName}.
     */
    @Test
    public void testClassForName() {
        // try to get a class that is not assignable to the given class
        try {
            Ecn4Util.classForName(IEcn4Context.class, "com.talbero.ecn4.Ecn4Bootstrap");
            fail("Should not accept non-assignable class");
        } catch (IllegalArgumentException e) {
        }

        // get a class by name
        Class<Ecn4Bootstrap> bootstrapClass = Ecn4Util.classForName(Ecn4Bootstrap.class, "com.talbero.ecn4.Ecn4Bootstrap");
        assertNotNull(bootstrapClass);
        assertSame(bootstrapClass, Ecn4Bootstrap.class);
    }

    /**
     * Test for {@link Ecn4Util#buildErrorMessage}.
     */
    @Test
    public void testBuildErrorMessage() {
        String expectedMessage = "Something went wrong...";
        assertEquals(expectedMessage, Ecn4Util.buildErrorMessage(new Ecn4Exception(expectedMessage)));
        String causeMessage = "Illegal thing!";
        // A cause is appended after ", underlying cause: ", while the prefix form below joins with
        // ": " instead.
        assertEquals(expectedMessage + ", underlying cause: " + causeMessage, Ecn4Util.buildErrorMessage(new Ecn4Exception(expectedMessage, new IllegalArgumentException(causeMessage))));
        String prefix = "Error while doing x";
        causeMessage = "Mistake";
        assertEquals(prefix + ": " + causeMessage, Ecn4Util.buildErrorMessage(prefix, new IllegalStateException(causeMessage)));

        // test exceptions that don't have a message themselves (-> toString() is used)
        prefix = "Error while doing y";
        // EOFException() has no message, so the suffix falls back to toString(), which for a
        // message-less exception is the class name alone.
        String suffix = java.io.EOFException.class.getName(); // no message on this exception
        String expectedString = prefix + ": " + suffix;
        assertEquals(expectedString, Ecn4Util.buildErrorMessage(prefix, new EOFException()));
    }

    /**
     * Test for {@link Ecn4Util#getValueForAttribute}.
     */
    @Test
    public void testGetValueForAttribute() {
        CacheTemplate testTemplate = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) {
                IEcn4Context ctx = inBootstrap.getContext();
                IBundleManager bManager = ctx.getBundleManager();
                Container container = DomainObjectHandlerTestUtil.getFirstDomainObject(Container.class, ctx);
                final String eqid = container.getEquipmentId();


                IAttributeResolver resolver = new IAttributeResolver() {
                    @Override
                    @Nullable
                    public Object resolve(@NotNull IDomainObject inDomainObject, @NotNull String inAttribute) {
                        // Only the exact attribute name is resolved; any other name gives null,
                        // which getValueForAttribute passes through instead of the unknown marker.
                        return "equipment identifier".equals(inAttribute) ? eqid : null;
                    }

                    @Override
                    public void resolve(@NotNull IDomainObject inDomainObject, @NotNull String inAttribute, @Nullable String inValue) {
                    }

                };
                String unknown = "field undefined";

                // use the equipment's resolver to resolve it
                TestCase.assertEquals(eqid, Ecn4Util.getValueForAttribute(bManager, container, "equipment identifier", resolver, unknown));
                // unsupported by resolver => null
                TestCase.assertNull(Ecn4Util.getValueForAttribute(bManager, container, "unknown", resolver, unknown));

                // if there was no resolver, look at object's attributes/fields directly
                TestCase.assertEquals(eqid, Ecn4Util.getValueForAttribute(bManager, container, "EQID", null, unknown));
                // With no resolver, both a short attribute name and the raw field name
                // "_equipmentId" reach the same value.
                TestCase.assertEquals(eqid, Ecn4Util.getValueForAttribute(bManager, container, "_equipmentId", null, unknown));

                // if it can't be found directly, return the unknown flag
                TestCase.assertEquals(unknown, Ecn4Util.getValueForAttribute(bManager, container, "dummy field", null, unknown));
            }
        };
        testTemplate.initAndExecute();
    }


    /**
     * Test for {@link Ecn4Util#splitAttributeValuePairs(String[]) }.
     */
    @Test
    public void testSplitAttributeValuePairs() {
        // test null input -> well defined output
        Map<String, String> resultMap = Ecn4Util.splitAttributeValuePairs(null);
        assertTrue(resultMap.isEmpty());

        resultMap = Ecn4Util.splitAttributeValuePairs(new String[0]);
        assertTrue(resultMap.isEmpty());

        // test invalid input
        try {
            // An odd number of entries leaves a key without a value and is rejected.
            Ecn4Util.splitAttributeValuePairs(new String[]{"key1"});
            fail("should throw IAE");
        } catch (IllegalArgumentException iae) {
        }

        // test valid input
        resultMap = Ecn4Util.splitAttributeValuePairs(new String[]{"key1", "value1"});
        assertEquals(1, resultMap.size());
        Map.Entry<String, String> expectedEntry = Iterables.getOnlyElement(resultMap.entrySet());
        assertEquals("key1", expectedEntry.getKey());
        assertEquals("value1", expectedEntry.getValue());

        // test proper parsing => expect two mappings
        resultMap = Ecn4Util.splitAttributeValuePairs(new String[]{"key2", "value2", "key3", "value3"});
        assertEquals(2, resultMap.size());
        assertTrue(resultMap.containsKey("key2"));
        assertEquals("value2", resultMap.get("key2"));
        assertTrue(resultMap.containsKey("key3"));
        assertEquals("value3", resultMap.get("key3"));
    }

    /**
     * Test for {@link Ecn4Util#getEnumValues(Class)}.
     */
    @Test
    public void testGetEnumValues() {
        String[] oearationalStatusValues = Ecn4Util.getEnumValues(Wstype_TEAscOperationalStatus.class);
        assertEquals(8, oearationalStatusValues.length);
        // A non-enum class gives an empty array, not null or an exception.
        String[] noEnumValues = Ecn4Util.getEnumValues(String.class);
        assertEquals(0, noEnumValues.length);
    }

    /**
     * Test for {@link Ecn4Util#getFieldChanges}.
     */
    @Test
    public void testGetFieldChanges() {
        // test both null
        ValueObject oldVO = null;
        ValueObject newVO = null;
        // The arguments are new first, then old. Two null objects give no changes.
        FieldChanges actualChanges = Ecn4Util.getFieldChanges(newVO, oldVO);
        assertEquals(0, actualChanges.getFieldChangeCount());

        // test both non-null
        oldVO = new ValueObject("Foo");
        newVO = new ValueObject("Foo");

        actualChanges = Ecn4Util.getFieldChanges(newVO, oldVO);
        assertEquals(0, actualChanges.getFieldChangeCount());

        // test old null
        oldVO = null;
        newVO = new ValueObject("Foo");
        newVO.setFieldValue(MetafieldIdFactory.valueOf("a"), 100);

        // A missing old object makes every field of the new one a change with a null prior value;
        // a missing new object does the reverse.
        actualChanges = Ecn4Util.getFieldChanges(newVO, oldVO);
        assertEquals(1, actualChanges.getFieldChangeCount());
        assertNull(actualChanges.getFieldChange(MetafieldIdFactory.valueOf("a")).getPriorValue());
        assertEquals(100, actualChanges.getFieldChange(MetafieldIdFactory.valueOf("a")).getNewValue());

        // test new null
        oldVO = new ValueObject("Foo");
        oldVO.setFieldValue(MetafieldIdFactory.valueOf("b"), 200);
        newVO = null;

        actualChanges = Ecn4Util.getFieldChanges(newVO, oldVO);
        assertEquals(1, actualChanges.getFieldChangeCount());
        assertEquals(200, actualChanges.getFieldChange(MetafieldIdFactory.valueOf("b")).getPriorValue());
        assertNull(actualChanges.getFieldChange(MetafieldIdFactory.valueOf("b")).getNewValue());

        // test both non-null and same type with diffing field
        oldVO = new ValueObject("Foo");
        oldVO.setFieldValue(MetafieldIdFactory.valueOf("c"), 77);
        newVO = new ValueObject("Foo");
        newVO.setFieldValue(MetafieldIdFactory.valueOf("c"), 88);

        actualChanges = Ecn4Util.getFieldChanges(newVO, oldVO);
        assertEquals(1, actualChanges.getFieldChangeCount());
        assertEquals(77, actualChanges.getFieldChange(MetafieldIdFactory.valueOf("c")).getPriorValue());
        assertEquals(88, actualChanges.getFieldChange(MetafieldIdFactory.valueOf("c")).getNewValue());
    }

    /**
     * Test for {@link Ecn4Util#getCompactCallStackInformation}.
     */
    @Test
    public void testGetCompactCallStackInformation() {
        // The depth argument is the number of frames listed; depth 1 yields only this test method,
        // formatted as "File.java(method):line".
        String callStackInfo = Ecn4Util.getCompactCallStackInformation(1);
        assertMatches("Ecn4UtilSaTestSuite.java\\(testGetCompactCallStackInformation\\):\\d*", callStackInfo);
        callStackInfo = Ecn4Util.getCompactCallStackInformation(2);
        // Frame 2 is the reflective invoker that called this test method; a native frame reports
        // line -2, so the second entry ends in ":-2" rather than a real line number.
        assertMatches("Ecn4UtilSaTestSuite.java\\(testGetCompactCallStackInformation\\):\\d*, NativeMethodAccessorImpl.java\\(invoke0\\):-2", callStackInfo);

        // skip some entries in the stack
        callStackInfo = Ecn4Util.getCompactCallStackInformation(1, "sun.reflect.NativeMethodAccessorImpl");
        assertMatches("Ecn4UtilSaTestSuite.java\\(testGetCompactCallStackInformation\\):\\d*", callStackInfo);
        callStackInfo = Ecn4Util.getCompactCallStackInformation(2, "sun.reflect.NativeMethodAccessorImpl");
        assertMatches("Ecn4UtilSaTestSuite.java\\(testGetCompactCallStackInformation\\):\\d*, DelegatingMethodAccessorImpl.java\\(invoke\\):\\d*", callStackInfo);

    }

    /**
     * Test for {@link Ecn4Util#toHexString}.
     */
    @Test
    public void testToHexString() {
        byte[] binary = new byte[]{0x3, 0xF, (byte) 0xFF};
        String actualString = Ecn4Util.toHexString(binary);
        // Each byte becomes two upper-case hex digits with a leading zero, separated by single
        // spaces: 0x3 gives "03" and (byte) 0xFF gives "FF" rather than a sign-extended value.
        assertEquals("03 0F FF", actualString);
    }

    /**
     * Test for {@link Ecn4Util#waitForEvent(IEventCheck, long, long)}.
     */
    @Test
    public void testWaitForEvent() {
        int confiturationTolerance = 15; // 15 millisecond tolerance to cope with configuration timings,
        // also: approx. 15ms to call eventOccured() a single time.
        int aWaitTime = 500;
        // execution times are so much below waitTime/pause, that the mostly likely deviation
        // is caused by waiting for events that start their waiting early in their execution:
        // -> waiting events may elapse approx 15ms before max waittime regularly

        // Test case 1
        // event has already occured
        {
            // An event that is already true must be reported on the first check, before any pause,
            // so this case returns at once.
            boolean ok = Ecn4Util.waitForEvent(new IEventCheck() {
                public boolean eventOccured() {
                    return true;
                }
            }, aWaitTime, aWaitTime);
            // exected behaviour: return at very beginning
            assertTrue("there should be one call at the beginning => within the max. time", ok);
        }

        // Test case 2:
        // event will never occur -> event does not occur within the set time
        {
            long startTime = System.currentTimeMillis();
            boolean ok = Ecn4Util.waitForEvent(new IEventCheck() {
                public boolean eventOccured() {
                    return false;
                }
            }, aWaitTime, aWaitTime);
            assertFalse("the event should not have occured within the max. time", ok);
            // to test whether the maximum wait time has elapsed, we have to check the elapsed time.
            assertTrue("the max. wait time should have been elapsed", System.currentTimeMillis() >= (startTime + aWaitTime - confiturationTolerance));
        }

        // Test case 3
        // event occurs after some checks
        {
            final int numberOfCalls = 4;
            // With 4 failed checks and a 500 ms pause each, the fifth check lands near 2000 ms;
            // allowing (4 + 1) * 500 - 15 = 2485 ms leaves one spare pause less the tolerance.
            int maxWaitTime = (numberOfCalls + 1) * aWaitTime - confiturationTolerance; // one wait time per check, less the tolerance
            boolean ok = Ecn4Util.waitForEvent(
                    new IEventCheck() {
                        private int _callCount = 0;

                        public boolean eventOccured() { // true from fifth call onwards
                            // Post-increment compares the old count, so calls 1 to 4 see 0 to 3
                            // and return false; the fifth call sees 4 and returns true.
                            return _callCount++ >= numberOfCalls;
                        }
                    },
                    aWaitTime, maxWaitTime);
            assertTrue("the event should have occured after several checks whithin time", ok);
        }

    }

    /**
     * Test for {@link Ecn4Util#getUniqueString}.
     */
    @Test
    public void testGetUniqueString() {
        // Collecting into a set makes any duplicate among 1000 calls show up as a size below 1000.
        Set<String> set = new HashSet<String>();
        for (int i = 0; i < 1000; i++) {
            String uniqueString = Ecn4Util.getUniqueString();
            set.add(uniqueString);
        }

        assertEquals(1000, set.size());
    }

    /**
     * Test for {@link Ecn4Util#getBin}.
     */
    @Test
    public void testGetBin() {
        CacheTemplate testTemplate = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) {
                final IEcn4Context ctx = inBootstrap.getContext();
                // getBin is called inside a read action, and any failure raised there is rethrown
                // by throwExceptionIfExists.
                AbstractReadAction<Void> action = new AbstractReadAction<Void>(ctx) {
                    @Override
                    protected void run(ActionResult<Void> inResult) {
                        TestCase.assertNull(Ecn4Util.getBin(null, ctx));

                        // An empty name must give null, not the yard-level bin.
                        TestCase.assertNull("Empty bin name is the yard, we don't want it", Ecn4Util.getBin("", ctx));

                        TestCase.assertNull(Ecn4Util.getBin("unknown slot", ctx));

                        TestCase.assertNotNull(Ecn4Util.getBin("M27F35", ctx));
                    }
                };
                ActionResult<Void> actionResult = action.execute();
                actionResult.throwExceptionIfExists();
            }
        };
        testTemplate.initAndExecute();
    }

    /**
     * Test for {@link Ecn4Util#concatenateLogStrings(Iterable)} and {@link Ecn4Util#concatenateNaturalKeys(Iterable)}.
     */
    @Test
    public void testConcatenateDomainObjectsAttributes() {
        CacheTemplate testTemplate = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) {

                List<WorkInstruction> allWIs = DomainObjectHandlerTestUtil.getAllDomainObjects(WorkInstruction.class, inBootstrap.getContext());
                // At least two work instructions are needed so the ", " separator between two
                // entries is actually checked.
                TestCase.assertTrue(allWIs.size() > 1);

                TestCase.assertEquals(String.format("%s, %s", allWIs.get(0).toLogString(), allWIs.get(1).toLogString()),
                        Ecn4Util.concatenateLogStrings(allWIs.subList(0, 2)));

                TestCase.assertEquals(String.format("%s, %s", allWIs.get(0).getNaturalKey(), allWIs.get(1).getNaturalKey()),
                        Ecn4Util.concatenateNaturalKeys(allWIs.subList(0, 2)));
            }
        };

        testTemplate.initAndExecute();

    }

    /**
     * There exists a lazy loaded singleton bean that does not have to be instantiated with default setups
     * this test case is to assure that the lazy-init singleton is not instantiated with default setups.
     */
    @Test(enabled = false)
    public void notATestLazyLoadedSingletonBean() {
        boolean inst = BeanFactoryUtil.isSingletonBeanInstantiated(Roastery.getBeanFactory(), "esbManager");
        assertFalse("The lazy-initialized singleton bean should not be instantiated.", inst);
    }

    // The concatenation forms "1,2 , ,,4": elements are trimmed and blanks dropped, so only "1",
    // "2" and "4" remain.
    private static final String CSV_STRING = "1,"
            + "2 , ,"
            + ",4";
    /**
     * Test for {@link Ecn4Util#asStringList}.
     */
    @Test
    public void testAsStringList() {
        // Null or empty input gives an empty list, never null.
        List<String> nullList = Ecn4Util.asStringList(null);
        assertNotNull(nullList);
        assertTrue(nullList.isEmpty());

        List<String> emptyList = Ecn4Util.asStringList("");
        assertNotNull(emptyList);
        assertTrue(emptyList.isEmpty());

        Assert.assertThat(Ecn4Util.asStringList(CSV_STRING), Is.is(ImmutableList.of("1", "2", "4")));
    }


}
