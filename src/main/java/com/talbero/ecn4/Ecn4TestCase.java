package com.talbero.ecn4;

import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractWriteAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.extensions.impl.ExtensionDirectoryConfigurator;
import com.talbero.ecn4.mapper.api.Updater;
import com.talbero.ecn4.memory.api.IBundle;
import com.talbero.ecn4.memory.api.ITaskQueue;
import com.talbero.ecn4.memory.impl.TaskQueue;
import com.talbero.ecn4.model.api.IDomainObjectFactory;
import com.talbero.ecn4.model.impl.StackStatus;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.util.Ecn4XmlFactory;
import com.talbero.ecn4.util.SystemPropertyKeeper;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.metafields.MetafieldIdList;
import com.talbero.xpscache.CheBizMetafield;
import com.talbero.xpscache.ContainerArgoBizMetafield;
import com.talbero.xpscache.StackStatusBizMetafield;
import com.talbero.xpscache.WorkInstructionBizMetafield;
import com.talbero.xpscache.XpsObject;
import com.talbero.xpscache.XpsObjectSharedBizMetafield;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import junit.framework.TestCase;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.ObjectUtils;
import org.custommonkey.xmlunit.XMLAssert;
import org.custommonkey.xmlunit.XMLUnit;
import org.custommonkey.xmlunit.exceptions.XpathException;
import org.intellij.lang.annotations.Language;
import org.jdom.Document;
import org.jdom.JDOMException;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.testng.annotations.AfterMethod;
import org.testng.annotations.BeforeMethod;
import org.xml.sax.SAXException;

/**
 * Provides some default mechanisms to use within a unit test of Argo Engine for Container Navigator.
 * <p/>
 * Provides checks to assert that no unexpected errors happended during message processing.
 */
public abstract class Ecn4TestCase extends TestCase {

    @Override
    @BeforeMethod(alwaysRun = true)
    protected void setUp() throws Exception {
        super.setUp();

        // Remembers the system properties so they can be restored in tearDown.
        _systemPropertyKeeper = new SystemPropertyKeeper();

        //Do not touch this line; binds Coherence to the loopback address.
        System.setProperty("tangosol.coherence.localhost", "127.0.0.1");

        // Errors are per test method; clearing here stops an error from a previous test failing
        // the next one.
        _errors.clear();
    }

    @Override
    @AfterMethod(alwaysRun = true)
    protected void tearDown() throws Exception {
        // The keeper is null if setUp failed before creating it, so only reset what was actually
        // captured.
        if (_systemPropertyKeeper != null) {
            _systemPropertyKeeper.reset();
        }

        //Unset extension directory path and remove all the extensions references from cache
        ExtensionDirectoryConfigurator.INSTANCE.clearExtensionDirectoryPath();

        super.tearDown();
    }

    public Ecn4Bootstrap getEcn4Bootstrap() {
        return _ecn4Bootstrap;
    }

    /**
     * Creates a new instance of the {@link IEcn4Context} that can be used in test cases.
     * <p/>
     * This method provides a ready version of the context. All bootstrap steps are disabled.
     *
     * @return a ready version of Ecn4Context that can be used in test cases.
     * @see Ecn4TestBootstrap
     */
    protected Ecn4Context createEcn4Context() {
        // Test should not depend on application specific configurations.
        // All the bootstrap elements will be disabled
        _ecn4Bootstrap = new Ecn4TestBootstrap() {
            @Override
            protected void lookupCaches() {
            }

            @Override
            protected void populateNetworkNodes() {
            }

            @Override
            protected void verifyExistingEcn4Daemon() {
            }

            @Override
            protected void registerMBeans() {
            }

            @Override
            protected void initializeMuleService() {
            }

            @Override
            protected void populateDataSource() {
            }

            @Override
            protected void initializeDomainModelIndexers() {
            }

            @Override
            protected void populateDomainModel() {
            }

            @Override
            protected void populateYardModel() {
            }

            @Override
            protected void registerListeners() {
            }

            @Override
            protected void initDomainManagers() {
            }

            @Override
            protected void activateCaches() {
            }

            @Override
            protected void initializeGarbageCollector() {
            }

            @Override
            protected void initializeCheLogOutTask() {
            }

            @Override
            protected void postInit() {
            }

            @Override
            protected void destroyCaches() {
            }

            @Override
            protected void destroyDomainManagers() {
            }

        };
        // The bootstrap is kept in a field so getEcn4Bootstrap() returns the instance behind the
        // most recent context; it stays null until this method has been called.
        _ecn4Bootstrap.init();
        // The cast assumes the test bootstrap always produces an Ecn4Context; any other context
        // type fails here with a ClassCastException.
        final Ecn4Context ecn4Context = (Ecn4Context) _ecn4Bootstrap.getContext();
        return ecn4Context;
    }

    /**
     * Remembers the given error for later assertion by {@link #assertNoRememberedErrors()}.
     *
     * @param inError The error.
     */
    protected void rememberErrorForLaterAssertion(@NotNull final Throwable inError) {
        // The list is synchronized, so worker threads of the code under test may report errors
        // here while the test thread runs.
        _errors.add(inError);
    }

    /**
     * Asserts that there were no error remembered by {@link #rememberErrorForLaterAssertion(Throwable)}.
     */
    protected void assertNoRememberedErrors() {
        // An empty list means success; nothing is printed or built.
        if (_errors.isEmpty()) {
            //everything ok
            return;
        }

        final StringWriter stringWriter = new StringWriter();
        final PrintWriter writer = new PrintWriter(stringWriter);

        try {
            // All remembered stack traces are joined into one failure message, so every error is
            // visible, not just the first.
            for (Throwable error : _errors) {
                error.printStackTrace(writer);
            }
        } finally {
            writer.close();
        }

        final StringBuffer detailsBuffer = stringWriter.getBuffer();
        fail("At least one error occured. Error details:\n" + detailsBuffer);
    }

    public static String ecn4HomePath() {
        final String separator = System.getProperty("file.separator");
        final String userDir = System.getProperty("user.dir");
        final String ecn4HomePath;

        // Lets tests run from either the project root or the ecn4 module directory, e.g. "/work"
        // gives "/work/ecn4" while "/work/ecn4" is kept as is.
        ecn4HomePath = userDir.endsWith("ecn4") ? userDir : userDir + separator + "ecn4";
        return ecn4HomePath;
    }

    protected static void assertContains(@NotNull String inExpectedSubString, @NotNull String inRealString) {
        assertTrue(String.format("'%s' does not contain '%s'", inRealString, inExpectedSubString),
                inRealString.contains(inExpectedSubString)
        );
    }

    protected static void assertEqualCollectionElements(@NotNull final Collection<?> inValuesA,
                                                        @NotNull final Collection<?> inValuesB) {

        // Checks membership only, ignoring counts: [a, a, b] and [a, b] pass as equal.
        assertTrue(inValuesA.containsAll(inValuesB)
                && inValuesB.containsAll(inValuesA));

    }

    protected static void assertLessThan(@Nullable String inMessage, long inExpected, long inResult) {
        // The message reads "Expected inExpected < inResult", so the assertion passes only when
        // inResult is strictly larger.
        assertTrue(String.format("%s: Expected %d < %d", inMessage, inExpected, inResult),
                inExpected < inResult
        );
    }

    /**
     * Assert that inExpected value is greater than or equal to the inResult.
     *
     * @param inMessage  The message to display when the assertion is false.
     * @param inExpected The expected value.
     * @param inResult   The real value.
     */
    protected static void assertGreaterThanOrEqual(@Nullable String inMessage, long inExpected, long inResult) {
        // Passes when inExpected is the larger or equal value, e.g. (10, 7) passes and (7, 10)
        // fails.
        assertTrue(String.format("%s: Expected %d >= %d", inMessage, inExpected, inResult),
                inExpected >= inResult
        );
    }

    /**
     * Asserts that the contents of the two metafield maps are equal.
     *
     * @param inValuesA               The first values.
     * @param inValuesB               The second values.
     * @param inIgnoreSyntheticFields the list of fields to ignore
     * @param inMapName               the name of the map being currently compared
     */
    protected static void assertEqualMetafieldMaps(final String inMapName,
                                                   final Map<MetafieldId, Object> inValuesA,
                                                   final Map<MetafieldId, Object> inValuesB,
                                                   final MetafieldIdList inIgnoreSyntheticFields) {
        // Keys are copied into new sets so removing ignored fields never modifies the caller's
        // maps.
        final Set<MetafieldId> keysA = new HashSet<MetafieldId>(inValuesA.keySet());
        final Set<MetafieldId> keysB = new HashSet<MetafieldId>(inValuesB.keySet());

        // For ignored fields
        final List<MetafieldId> ignoredFields = Arrays.asList(inIgnoreSyntheticFields.asMetafieldIdArray());
        keysA.removeAll(ignoredFields);
        keysB.removeAll(ignoredFields);

        // Comparing sizes first plus checking every key of A in B means the two key sets, less
        // ignored fields, are identical.
        assertEquals(String.format("%s: maps differ in size", inMapName), keysA.size(), keysB.size());

        for (final MetafieldId key : keysA) {
            final Object valueA = inValuesA.get(key);


            assertTrue(String.format("%s: key is not available in both maps: %s", inMapName, key),
                    inValuesB.containsKey(key));

            final Object valueB = inValuesB.get(key);

            assertEqualValues(String.format("%s: values are not equal for key: %s", inMapName, key), valueA, valueB);
        }

    }

    /**
     * Asserts that the two values are equal.
     *
     * @param inMessage The message.
     * @param inValueA  The first value.
     * @param inValueB  The second value.
     */
    protected static void assertEqualValues(final String inMessage, final Object inValueA, final Object inValueB) {
        // Arrays are compared element by element, since equals() on arrays only compares identity.
        if (inValueA != null && inValueA.getClass().isArray()) {
            assertTrue(inMessage,
                    ArrayUtils.isEquals(inValueA, inValueB));
        } else if (inValueA != null && inValueA instanceof Collection) {
            // Collections are turned into arrays so their elements are compared in iteration
            // order, whatever the collection's own equals() does; inValueB must then also be a
            // Collection or the cast fails.
            final Object[] objectsA = ((Collection<?>) inValueA).toArray();
            final Object[] objectsB = ((Collection<?>) inValueB).toArray();
            assertEqualValues(inMessage, objectsA, objectsB);
        } else {
            assertEquals(inMessage, inValueA, inValueB);
        }
    }

    protected static void assertNotEquals(@Nullable Object inExpected, @Nullable Object inActual) {
        // Null-safe: two nulls count as equal and fail the assertion.
        if (ObjectUtils.equals(inExpected, inActual)) {
            fail("Both values are equals: " + inExpected);
        }
    }

    protected static void assertMatches(
            @Language("RegExp") @NotNull String inExpectedRegexp, @NotNull String inResult) {
        // String.matches() needs the whole string to match, not just a part of it.
        assertTrue(String.format("\"%s\" does not match expression \"%s\"", inResult, inExpectedRegexp),
                inResult.matches(inExpectedRegexp)
        );
    }

    protected static void assertXmlSimilar(
            @Language("XML") @NotNull String inExpected, @NotNull Document inResult)
            throws IOException, SAXException, JDOMException {
        assertXmlSimilar(inExpected, Ecn4Util.buildString(inResult.getRootElement()));
    }

    /**
     * @see com.talbero.ecn4.Ecn4TestCase#assertXmlSimilar(String, String, java.util.List, java.util.List) for details
     * on the substitution
     */
    protected static void assertXmlSimilar(
            @Language("XML") @NotNull String inExpected,
            @NotNull Document inResult,
            @NotNull List<String> inPaths,
            @NotNull List<String> inPlaceHolderValues)
            throws IOException, SAXException, JDOMException {
        // Substitution changes the caller's Document in place.
        Ecn4Util.substituteAttributeValues(inResult, inPaths, inPlaceHolderValues);
        assertXmlSimilar(inExpected, Ecn4Util.buildString(inResult.getRootElement()));
    }

    protected static void assertXmlSimilar(
                @Language("XML") @NotNull String inExpected, @Language("XML") @NotNull String inResult)
                throws SAXException, IOException, JDOMException {

        // Both sides get their message MSID replaced with the same placeholder, so generated
        // message ids never cause a mismatch.
        final String expectedMessage = substituteMessageId(inExpected);
        final String expectedResult = substituteMessageId(inResult);
        // XMLUnit settings are static and global; they are set again before every comparison so
        // attribute order, comments and whitespace never count.
        setupXmlUnit();
        XMLAssert.assertXMLEqual("Result: " + expectedResult, expectedMessage, expectedResult);
    }

    protected static void assertXPath(
                @NotNull String inExpected, @Language("XML") @NotNull String inResult)
                throws SAXException, IOException, XpathException {
        setupXmlUnit();
        XMLAssert.assertXpathExists(inExpected, inResult);
    }

    private static void setupXmlUnit() {
        XMLUnit.setIgnoreAttributeOrder(true);
        XMLUnit.setIgnoreComments(true);
        XMLUnit.setIgnoreWhitespace(true);
        XMLUnit.setNormalizeWhitespace(true);
    }

    /**
     * @param inExpected          The expected XML document.
     * @param inResult            The result XML document.
     * @param inPaths             The paths of the elements having the attribute values that are to be substituted with other provided values. For example, "settings/component/setting/@value"
     * @param inPlaceHolderValues The values to substitute the given paths. The sequence of path sequence values in the {@code inPaths} and their equivalent substitute values in {@code inPlaceHolderValues} should be maintained the same.
     */
    protected static void assertXmlSimilar(
            @Language("XML") @NotNull String inExpected,
            @Language("XML") @NotNull String inResult,
            @NotNull List<String> inPaths,
            @NotNull List<String> inPlaceHolderValues)
            throws IOException, SAXException, JDOMException {

        // The result is parsed into a Document so that attribute values at the given paths can be
        // replaced before comparing.
        final Document resultDocument = Ecn4XmlFactory.buildDocument(new StringReader(inResult), false);
        Ecn4Util.substituteAttributeValues(resultDocument, inPaths, inPlaceHolderValues);

        assertXmlSimilar(inExpected, resultDocument);
    }

    /**
     * Asserts that a thread is not alive any more.
     *
     * @param inThread The thread.
     */
    protected static void assertThreadNotAlive(@NotNull Thread inThread) {
        assertFalse("Thread should not be alive anymore: " + inThread, inThread.isAlive());
    }

    private static String substituteMessageId(@NotNull String inXml) throws JDOMException {
        final Document expectedDocument = Ecn4XmlFactory.buildDocument(new StringReader(inXml), false);
        return substituteMessageId(expectedDocument);
    }

    private static String substituteMessageId(@NotNull Document inXml) throws JDOMException {
        final String msidReplacementXPath = "message/@MSID";
        // Only the MSID attribute on a root "message" element is replaced; documents without one
        // are left unchanged.
        Ecn4Util.substituteAttributeValues(inXml, Arrays.asList(msidReplacementXPath), Arrays.asList(MSID_PLACE_HOLDER));
        final String newXml = Ecn4Util.buildString(inXml.getRootElement());

        return newXml;
    }

    /**
     * Creates a stack status and stores it in the cache.
     *
     * @param inKey      - Stack Key
     * @param inPosition - Stack name
     * @param inContext  - Ecn4Context
     */

    protected void createStackStatus(long inKey, String inPosition, IEcn4Context inContext) {
        // Defaults the status chars to six 'X' characters.
        createStackStatus(inKey, inPosition, "XXXXXX", inContext);
    }

    /**
     * Creates a stack status and stores it in the cache.
     *
     * @param inKey         - Stack Key
     * @param inPosition    - Stack name
     * @param inStatusChars - Status chars
     * @param inContext     - Ecn4Context
     */
    protected void createStackStatus(long inKey, String inPosition, String inStatusChars, IEcn4Context inContext) {
        final IBundle<StackStatus> statusIBundle = inContext.getBundleManager().getBundleByDomainObjectClass(StackStatus.class);
        assertNotNull(statusIBundle);
        final IDomainObjectFactory<StackStatus> stackStatusFactory = statusIBundle.getFactory();
        final Map<MetafieldId, Object> stackstatusValues = new HashMap<MetafieldId, Object>();
        stackstatusValues.put(XpsObjectSharedBizMetafield.G_KEY, inKey);
        // The stack status is created with a fixed table id of 33.
        stackstatusValues.put(XpsObjectSharedBizMetafield.TABLE_ID, 33L);
        stackstatusValues.put(XpsObjectSharedBizMetafield.P_KEY, inKey);
        stackstatusValues.put(XpsObjectSharedBizMetafield.ENTITY_NAME, inPosition);
        stackstatusValues.put(XpsObjectSharedBizMetafield.OBJECT_VERSION, 0L);
        stackstatusValues.put(StackStatusBizMetafield.BIN_NAME, inPosition);
        stackstatusValues.put(StackStatusBizMetafield.STATUS_CHARS, inStatusChars);
        stackstatusValues.put(StackStatusBizMetafield.GRID_LANE, 0L);

        final XpsObject xpsStatus = stackStatusFactory.createXpsObject(stackstatusValues);
        final ITaskQueue taskQueue = new TaskQueue(inContext);
        final StackStatus domainObject = stackStatusFactory.createDomainObject(xpsStatus, taskQueue);
        // The task queue is processed before the object is added to the cache, so work queued
        // during creation has finished first.
        taskQueue.process();
        // Adding to the mapper must happen inside a write action; running add() outside one is not
        // done here.
        final AbstractAction<Void> testAction = new AbstractWriteAction<Void>(inContext) {
            @Override
            protected void run(@NotNull ActionResult<Void> inResult) {
                statusIBundle.getMapper(inContext).add(domainObject, Updater.CACHE);
            }
        };
        final ActionResult<Void> actionResult = testAction.execute();
        // Turns any failure inside the write action into an exception in the test instead of
        // losing it.
        actionResult.throwExceptionIfExists();
        assertNotNull(xpsStatus);
    }

    /**
     * These fields are left out of metafield map comparisons by assertEqualMetafieldMaps.
     */
    protected static MetafieldIdList creatListOfIgnoredFields() {
        final MetafieldIdList ignoreSyntheticFields = new MetafieldIdList();
        ignoreSyntheticFields.add(ContainerArgoBizMetafield.CONTAINER_POSITION_GKEY);
        ignoreSyntheticFields.add(CheBizMetafield.CHE_EC_STATE_PKEY);
        ignoreSyntheticFields.add(WorkInstructionBizMetafield.WORK_EXECUTION_GKEY);
        ignoreSyntheticFields.add(XpsObjectSharedBizMetafield.ENTITY_NAME);
        return ignoreSyntheticFields;
    }

    @NotNull
    private final List<Throwable> _errors = Collections.synchronizedList(new ArrayList<Throwable>());

    private SystemPropertyKeeper _systemPropertyKeeper;
    @NonNls
    protected static final String MSID_PLACE_HOLDER = "-1";
    private Ecn4Bootstrap _ecn4Bootstrap;
}
