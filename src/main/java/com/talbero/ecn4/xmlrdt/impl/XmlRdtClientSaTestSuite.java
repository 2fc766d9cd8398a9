/*
 * Integration tests that boot an ECN4 cache with the XMLRDT server enabled on port 13101, send
 * ASCII-encoded envelopes to it through XmlRdtClient, and compare each response with expected XML
 * using assertXmlSimilar. The single-message path (the checkMessageReturned overloads) expects
 * responses in the order given. The multi-message test creates 50 Che copies, sends a login and a
 * logoff for each, and accepts responses in any order. Both paths go through runXmlRdtAsyncClient,
 * which counts responses with a latch. Failures raised in callbacks are recorded with
 * rememberErrorForLaterAssertion and only fail the test when assertNoRememberedErrors runs after
 * the template.
 */
package com.talbero.ecn4.xmlrdt.impl;

import com.google.common.collect.Lists;
import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.Ecn4TestCase;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.LoggingSuppressor;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractWriteAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.mapper.api.ICheMapper;
import com.talbero.ecn4.mapper.api.Updater;
import com.talbero.ecn4.model.api.IDomainObject;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheHandler;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.xpscache.util.CacheHelper;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import junit.framework.TestCase;

import org.apache.log4j.Logger;
import org.jdom.JDOMException;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;
import org.xml.sax.SAXException;

/**
 * Sends XMLRDT messages encoded in ASCII to the XMLRDT server and checks the responses.
 */
@Test(groups = "xmlrdt2")
public class XmlRdtClientSaTestSuite extends Ecn4TestCase {

    /**
     * Encoding name passed to the XmlRdtEnvelope constructor for every outgoing message.
     */
    private static final String ASCII = "ASCII";

    @Test
    public void testWrongFormat() throws UnsupportedEncodingException {

        // The execute body runs when initAndExecute is called on the suppressor.
        LoggingSuppressor loggingSuppressor = new LoggingSuppressor(XmlRdtRequestProcessor.class) {

            /** {@inheritDoc} */
            @Override
            protected void execute() throws IOException {

                // The payload has no opening '<', so the server's XML parse fails, and the
                // expected answer carries that parse error.
                final String xmlRdtMessageEnvelope =
                        "wrongFormat type=\'2632\' />";
                final String xmlRdtAnswer =
                        "<message type='1599' MSID='-0' ack='Y'>  <errmsg msgID='2'>"
                                + "XML request violates XMLRDT schema (MSID=null): Could not parse "
                                + "XML: Error on line 1: Content is not allowed in prolog.  </errmsg></message>";

                checkMessageReturned( xmlRdtMessageEnvelope, xmlRdtAnswer);
            }
        };
        loggingSuppressor.initAndExecute();
        // Errors recorded during the exchange are only checked here, because checkMessageReturned
        // does not assert them itself.
        assertNoRememberedErrors();

    }

    @Test
    public void testExchangeMultipleMessages() throws IOException {

        final int expectedPort = 13101;
        // Set before the template is initialised, so the values are already in place when it
        // boots.
        System.setProperty("com.talbero.ecn4.xmlrdt.ENABLED", "true");
        System.setProperty("com.talbero.ecn4.xmlrdt.PORT", Integer.toString(expectedPort));

        // The expected list is shared with the processor below, which removes each matched entry,
        // so an empty list at the end means every expected response arrived.
        final List<byte[]> allClientMessages = new ArrayList<byte[]>();
        final List<String> allExpectedMessages = new ArrayList<String>();
        final CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            /**
             * {@inheritDoc}
             */
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws IOException {
                IEcn4Context context = inBootstrap.getContext();
                createClientAndExpectedMessages(allClientMessages, allExpectedMessages, context);

                try {
                    runXmlRdtAsyncClient(expectedPort,
                            allClientMessages,
                            allExpectedMessages,
                            new IMessageProcesser() {
                                @Override
                                public void processMessage(@NotNull final XmlRdtEnvelope inReceivedMessage) {
                                    final String xmlRdtMessage = inReceivedMessage.getMessage();

                                    // Responses may arrive in any order, so each one is compared
                                    // with the remaining expected messages and the first similar
                                    // one is removed. A response that matches none removes
                                    // nothing, and the emptiness check afterwards then fails.
                                    final ListIterator<String> listIterator = allExpectedMessages.listIterator();
                                    while (listIterator.hasNext()) {
                                        try {
                                            final String expectedMessage = listIterator.next();
                                            assertXmlSimilar(expectedMessage, xmlRdtMessage);
                                            listIterator.remove();
                                            break;
                                        } catch (Throwable e) {
                                            // A failed comparison throws, and the loop moves on to
                                            // the next candidate.
                                            continue;
                                        }
                                    }
                                }
                            }
                            );
                } catch (Throwable t) {
                    // Recording the failure instead of rethrowing lets execute reach the assertion
                    // below and lets the template finish.
                    LOGGER.error(t.getMessage(), t);
                    rememberErrorForLaterAssertion(t);
                }
                // Runs after runXmlRdtAsyncClient has waited for the latch, so all responses that
                // arrived in time have already been matched.
                TestCase.assertTrue(String.format("all expected messages should have been processed >%s<", allExpectedMessages), allExpectedMessages.isEmpty());
            }
        };
        template.initAndExecute();
        assertNoRememberedErrors();
    }

    private void createClientAndExpectedMessages(@NotNull List<byte[]> inClientMessages, @NotNull List<String> inExpectedMessages, @NotNull IEcn4Context inContext) throws IOException {

        // 50 Ches with two messages each give 100 requests, 100 expected responses and a latch
        // starting at 100.
        final int numberOfChes = 50;
        List<Che> ches = Lists.newArrayListWithCapacity(numberOfChes);
        createChes(numberOfChes, ches, inContext);

        // All logins are listed before any logoff, and messages are sent in list order, so each
        // Che logs in before it logs off.
        for (Che che : ches) {
            String cheId = che.getNaturalKey().value();
            byte[] loginMsgBytes = prepareXmlRdtMessageEnvelope(
                    "<message type=\'2632\' formId=\'FORM_LOGIN\' MSID=\'8\'>\n"
                            + "  <che CHID=\'" + cheId + "\' SPOS=\'T\'>\n"
                            + "    <user AVAL=\'L\' PGRM=\'CHE\' LOGN=\'1234\'>\n"
                            + "      <pool name=\'UNASSIGNED\'/>\n"
                            + "    </user>\n"
                            + "  </che>\n"
                            + "</message>");
            // The response embeds the Che id, so each response can only match the entry for its
            // own Che.
            String loginResponse = "<message formId='FORM_UNAVAILABLE' ack='Y' MSID='8'>    "
                    + "<che CHID='" + cheId + "' equipType='FORK' MTEU='2' DSTA='IDLE' OPMD='REQUIRE_HANDLER' "
                    + "APOW='K31' status='Unavail' locale='en_US' userID='1234'>"
                    + "        <pool name='UNASSIGNED'>"
                    + "            <list count='6' type='pow'>"
                    + "                <pow name='K32' mode='Manual' />"
                    + "                <pow name='K33' mode='Manual' />"
                    + "                <pow name='K34' mode='Manual' />"
                    + "                <pow name='K35' mode='Manual' />"
                    + "                <pow name='K36' mode='Manual' />"
                    + "                <pow name='UNASSIGNED' mode='OptimizeStrads' />"
                    + "            </list>"
                    + "        </pool>"
                    + "        <displayMsg msgID='0'>No Error</displayMsg>"
                    + "    </che></message>";
            inClientMessages.add(loginMsgBytes);
            inExpectedMessages.add(loginResponse);
        }

        for (Che che : ches) {
            String cheId = che.getNaturalKey().value();
            byte[] logoffMsgBytes = prepareXmlRdtMessageEnvelope(
                    "<message type=\'2632\' formId=\'FORM_UNAVAILABLE\' MSID=\'8\'>\n"
                            + "  <che CHID=\'" + cheId + "\' SPOS=\'T\'>\n"
                            + "    <user AVAL=\'X\'/>\n"
                            + "  </che>\n"
                            + "</message>");
            // Differs from the login response in formId and DSTA and has no userID, so a login
            // reply cannot match a logoff entry.
            String logoffResponse = "<message formId='FORM_LOGIN' ack='Y' MSID='8'>    <che CHID='" + cheId + "' equipType='FORK' MTEU='2' DSTA='XOUT' OPMD='REQUIRE_HANDLER' APOW='K31' status='Unavail' locale='en_US'>"
                    + "        <pool name='UNASSIGNED'>"
                    + "            <list count='6' type='pow'>"
                    + "                <pow name='K32' mode='Manual' />"
                    + "                <pow name='K33' mode='Manual' />"
                    + "                <pow name='K34' mode='Manual' />"
                    + "                <pow name='K35' mode='Manual' />"
                    + "                <pow name='K36' mode='Manual' />"
                    + "                <pow name='UNASSIGNED' mode='OptimizeStrads' />"
                    + "            </list>"
                    + "        </pool>"
                    + "        <displayMsg msgID='0'>No Error</displayMsg>"
                    + "    </che></message>";
            inClientMessages.add(logoffMsgBytes);
            inExpectedMessages.add(logoffResponse);
        }
    }

    private void createChes(final int inNumberOfChes, @NotNull final List<Che> inChes, @NotNull final IEcn4Context inContext) {

        // Che 150 is the template, and the copies are written inside a write action.
        AbstractAction<Void> creatChes = new AbstractWriteAction<Void>(inContext) {
            @Override
            protected void run(ActionResult<Void> inResult) {
                CheHandler cheHandler = new CheHandler(inContext);
                Che che = cheHandler.getCheByNaturalKey(CheNaturalKey.get("150"));
                TestCase.assertNotNull("che does not exist", che);
                // Converted before copying so every copy inherits the FORK kind, which matches
                // equipType='FORK' in the expected responses.
                DomainModelTestUtil.convertCheKind(che.getNaturalKey(), CheKind.FORK, inContext);

                ICheMapper cheMapper = inContext.getCheMapper();
                for (int i = 1; i <= inNumberOfChes; i++) {
                    // Each copy gets keys 1 to N and short names test-1 to test-50 and is marked
                    // as not replicated before it is added through the mapper.
                    IDomainObject newChe = che.replicate(0);
                    Ecn4Util.setValue(newChe, "_key", (long) i);
                    Ecn4Util.setValue(newChe, "_shortName", String.format("test-%s", i));
                    Ecn4Util.setValue(newChe, "_replicated", false);
                    cheMapper.add((Che) newChe, Updater.ECN4);
                    inChes.add((Che) newChe);
                }
            }
        };
        final ActionResult<Void> result = creatChes.execute();
        // Rethrows any failure from the action, so the test cannot go on with a partial Che list.
        result.throwExceptionIfExists();
    }

    /**
     * Implementations may throw, and runXmlRdtAsyncClient records the error and still counts the
     * response.
     */
    private interface IMessageProcesser {
        abstract void processMessage(@NotNull final XmlRdtEnvelope inReceivedMessage) throws Exception;
    }

    /**
     * Returns the fully framed bytes, which runXmlRdtAsyncClient parses back with
     * createFromFullMessage before sending.
     */
    private byte[] prepareXmlRdtMessageEnvelope(final String inMessage) throws IOException {
        final XmlRdtEnvelope xmlRdtEnvelope = new XmlRdtEnvelope(ASCII);
        xmlRdtEnvelope.setMessage(inMessage);
        return xmlRdtEnvelope.getFullMessageAsByteArray();
    }

    /**
     * The overloads wrap a text message into bytes, then into one-element lists for the list
     * overload.
     */
    private void checkMessageReturned(@NotNull final String inClientMessage, @NotNull final String inExpectedMessage) throws IOException {
        final byte[] clientMessageBytes = prepareXmlRdtMessageEnvelope(inClientMessage);
        checkMessageReturned(clientMessageBytes, inExpectedMessage);
    }

    /**
     * Arrays.asList returns a fixed-size list, which the list overload copies before removing from
     * it.
     */
    private void checkMessageReturned(@NotNull final byte[] inClientMessage, @NotNull final String inExpectedMessage) {
        final List<byte[]> clientMessagesList = new ArrayList<byte[]>();
        clientMessagesList.add(inClientMessage);
        checkMessageReturned(clientMessagesList, Arrays.asList(inExpectedMessage));
    }

    private void checkMessageReturned(@NotNull final List<byte[]> inClientMessages, @NotNull final List<String> inExpectedMessages) {
        // Uses the same port and properties as testExchangeMultipleMessages.
        final int expectedPort = 13101;
        System.setProperty("com.talbero.ecn4.xmlrdt.ENABLED", "true");
        System.setProperty("com.talbero.ecn4.xmlrdt.PORT", Integer.toString(expectedPort));

        final CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) {
                // Converted on each run, because the template boots a fresh cache.
                DomainModelTestUtil.convertCheKind(CheNaturalKey.get("150"), CheKind.FORK, inBootstrap.getContext());

                try {
                    // Copies keep the processor's removals from changing the caller's lists.
                    final List<byte[]> clientMessages = new ArrayList<byte[]>(inClientMessages);
                    final List<String> expectedMessages = new ArrayList<String>(inExpectedMessages);

                    runXmlRdtAsyncClient(expectedPort,
                            clientMessages,
                            expectedMessages,
                            new IMessageProcesser() {
                                @Override
                                public void processMessage(@NotNull final XmlRdtEnvelope inReceivedMessage) throws SAXException, JDOMException, IOException {
                                    final String xmlRdtMessage = inReceivedMessage.getMessage();
                                    // Responses must arrive in the order of the expected list. An
                                    // extra response makes remove(0) throw on the empty list, and
                                    // that error is recorded.
                                    assertXmlSimilar(expectedMessages.remove(0), xmlRdtMessage);
                                }
                            });
                } catch (Throwable t) {
                    LOGGER.error(t.getMessage(), t);
                    rememberErrorForLaterAssertion(t);
                }

            }
        };
        template.initAndExecute();
    }

    private void runXmlRdtAsyncClient(
            final int inPort,
            @NotNull final List<byte[]> inClientMessages,
            @NotNull final List<String> inExpectedMessages,
            @NotNull final IMessageProcesser inMessageProcesser) throws IOException, InterruptedException {
        // Counts expected responses, not requests sent.
        final CountDownLatch latch = new CountDownLatch(inExpectedMessages.size());
        final XmlRdtClient client = new XmlRdtClient(new XmlRdtClient.ResponseProcessor() {
            @Override
            public void messageReceived(@NotNull final XmlRdtEnvelope inReceivedMessage) {
                try {
                    inMessageProcesser.processMessage(inReceivedMessage);
                } catch (Throwable t) {
                    LOGGER.error(t.getMessage(), t);
                    rememberErrorForLaterAssertion(t);
                } finally {
                    // Counting down even when processing fails keeps the wait from hanging on a
                    // mismatched response.
                    latch.countDown();
                }
            }

            @Override
            public void exceptionCaught(@NotNull final Throwable inCause) {
                // Connection errors are recorded but do not count the latch down, so after such an
                // error the wait can last the full timeout.
                LOGGER.error(inCause.getMessage(), inCause);
                rememberErrorForLaterAssertion(inCause);
            }

        });
        try {
            // A null host name resolves to the loopback address.
            client.connect(InetAddress.getByName(null), inPort);
            for (byte[] inClientMessage : inClientMessages) {
                XmlRdtEnvelope xmlRdtEnvelope = XmlRdtEnvelope.createFromFullMessage(inClientMessage);
                client.send(xmlRdtEnvelope);
                // A 200 ms pause after each send, so the 100-message test spends at least 20 s
                // sending.
                CacheHelper.sleepMillis(200);
            }

        } finally {
            // Placed in finally so that the client waits up to 60 s for outstanding responses even
            // when a send throws. Responses still missing then fail the test.
            if (!latch.await(60, TimeUnit.SECONDS)) {
                rememberErrorForLaterAssertion(new AssertionError("responses not received within 60 s"));
            }
            // Closing after the wait keeps the session open for late responses.
            client.close();
        }
    }

    /**
     * Used by the callbacks above to log each failure before it is recorded.
     */
    private static final Logger LOGGER = Logger.getLogger(XmlRdtClientSaTestSuite.class);
}
