package com.talbero.ecn4.xmlrdt.impl;

import com.google.common.collect.Lists;
import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.Ecn4TestBootstrap;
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
import com.talbero.ecn4.util.AcceptSocketServer;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.xpscache.util.CacheHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.SocketAcceptor;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;
import org.jdom.JDOMException;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.BeforeMethod;
import org.testng.annotations.Test;
import org.xml.sax.SAXException;

/**
 * Test suite for class {@link Ecn4XmlRdtBootstrap}.
 */
@Test(groups = "xmlrdt")
public class Ecn4XmlRdtBootstrapSaTestSuite extends Ecn4TestCase {

    /**
     * Inits the test case.
     *
     * @throws Exception
     *             thrown by the parent setUp
     */
    @Override
    @BeforeMethod
    protected void setUp() throws Exception {
        // The error list is shared by all tests in the instance and filled from client threads, so
        // it is cleared before every test so one failure is not reported again later.
        super.setUp();
        _errors.clear();
    }

    /**
     * Tests that no {@link AcceptSocketServer} is instantiated if the XmlRdt configuration indicates that the interface
     * is disabled.
     */
    @Test
    public void testAcceptSocketServerDisabled() {

        // Disable the Xml rdt with configuration
        System.setProperty("com.talbero.ecn4.xmlrdt.ENABLED", "false");

        Ecn4Bootstrap bootstrap = new Ecn4TestBootstrap();
        Ecn4XmlRdtBootstrap xmlrdtBootstrap = new Ecn4XmlRdtBootstrap(bootstrap);
        try {
            bootstrap.init();
            xmlrdtBootstrap.init();
            assertNull(xmlrdtBootstrap.getAcceptSocketServer());
        } finally {
            // The xml rdt bootstrap is destroyed before the bootstrap it was built from, the
            // reverse of the init order.
            xmlrdtBootstrap.destroy();
            bootstrap.destroy();
        }
    }

    /**
     * Tests that an {@link IllegalArgumentException} is thrown when activating Xml rdt without the port being provided.
     */
    @Test
    public void testAcceptSocketServerNoPortDefined() {

        // Enable the Xml rdt with blank port
        System.setProperty("com.talbero.ecn4.xmlrdt.ENABLED", "true");
        // An empty PORT with ENABLED true must fail during init with a message naming PORT; the
        // catch asserts on that text.
        System.setProperty("com.talbero.ecn4.xmlrdt.PORT", "");

        Ecn4Bootstrap bootstrap = new Ecn4TestBootstrap();
        Ecn4XmlRdtBootstrap xmlrdtBootstrap = new Ecn4XmlRdtBootstrap(bootstrap);
        try {
            bootstrap.init();
            xmlrdtBootstrap.init();
            fail("Should not accept missing PORT");
        } catch (IllegalArgumentException iae) {
            assertTrue(iae.getMessage().contains("PORT"));
        } finally {
            xmlrdtBootstrap.destroy();
            bootstrap.destroy();
        }
    }

    /**
     * Tests that an {@link IllegalArgumentException} is thrown when activating Xml rdt without a valid port being provided.
     */
    @Test
    public void testAcceptSocketServerNonNumericPortDefined() {

        // Enable the Xml rdt with non-numeric port
        System.setProperty("com.talbero.ecn4.xmlrdt.ENABLED", "true");
        // A non-numeric PORT must also be rejected with a message naming PORT rather than a
        // NumberFormatException escaping.
        System.setProperty("com.talbero.ecn4.xmlrdt.PORT", "achttausend achtzig");

        Ecn4Bootstrap bootstrap = new Ecn4TestBootstrap();
        Ecn4XmlRdtBootstrap xmlrdtBootstrap = new Ecn4XmlRdtBootstrap(bootstrap);
        try {
            bootstrap.init();
            xmlrdtBootstrap.init();
            fail("Should not accept non-numeric PORT");
        } catch (IllegalArgumentException iae) {
            assertTrue(iae.getMessage().contains("PORT"));
        } finally {
            xmlrdtBootstrap.destroy();
            bootstrap.destroy();
        }
    }

    /**
     * Test that the accept socket server is instantiated and bound to the port when the xml rdt interface is enabled.
     */
    @Test
    public void testAcceptSocketServer() {

        int expectedPort = 13101;

        // Enable the Xml rdt with specific port
        System.setProperty("com.talbero.ecn4.xmlrdt.ENABLED", "true");
        // The port is padded with spaces on both sides, so this passes only if the bootstrap trims
        // the value before parsing it.
        System.setProperty("com.talbero.ecn4.xmlrdt.PORT", String.format("  %d  ", expectedPort));

        Ecn4Bootstrap bootstrap = new Ecn4TestBootstrap();
        Ecn4XmlRdtBootstrap xmlrdtBootstrap = new Ecn4XmlRdtBootstrap(bootstrap);
        try {
            bootstrap.init();
            xmlrdtBootstrap.init();
            AcceptSocketServer server = xmlrdtBootstrap.getAcceptSocketServer();
            assertNotNull(server);
            assertEquals(expectedPort, server.getPort());
        } finally {
            xmlrdtBootstrap.destroy();
            bootstrap.destroy();
            // Checked after destroy to prove that shutting down releases the server and clears the
            // reference.
            assertNull(xmlrdtBootstrap.getAcceptSocketServer());
        }
    }

    /**
     * Verifies that the XmlRdtEnvelope is properly created and readable.
     *
     * @throws IOException  if the envelope cannot be created or read
     */
    @Test
    public void testCreateXmlRdtEnvelope() throws IOException {

        // Create the XmlRdtEnvelope
        XmlRdtEnvelope envelope = new XmlRdtEnvelope();
        envelope.setMessage("<message/>");

        // Test the values
        assertEquals(10, envelope.getMessageLength());
        // 8001 is the message id every envelope carries; the stream tests below expect the same
        // value after a round trip.
        assertEquals(8001, envelope.getMessageId());
        assertEquals("<message/>", envelope.getMessage());
    }

    /**
     * Verifies that a stream with an invalid message length is rejected.
     */
    @Test
    public void testBadMessageSize() {

        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap)  {
                try {
                    byte[] streamArray = prepareByteArrayStream( );
                    // Overwriting the high length byte with 0xFF makes the declared length 0xFF19,
                    // far beyond the 28 bytes actually present, so fromStream must fail with an
                    // IOException.
                    streamArray[0] = (byte) 0xff;
                    ByteArrayInputStream inputStream = new ByteArrayInputStream(streamArray);
                    XmlRdtEnvelope xmlRdtEnvelope = new XmlRdtEnvelope("ASCII");
                    xmlRdtEnvelope.fromStream(inputStream);
                    fail("the array stream has an invalid length");
                } catch (IOException e) {
                    //ignore
                }
            }
        };

        template.initAndExecute();
    }

    /**
     * Verifies that a stream with an invalid message id is rejected.
     */
    @Test
    public void testBadMessageID() {

        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) {
                try {
                    byte[] streamArray = prepareByteArrayStream();
                    // The high byte of the message id becomes 0xFF, so the id is no longer 8001
                    // and fromStream must reject the frame with an IOException.
                    streamArray[2] = (byte) 0xff;
                    ByteArrayInputStream inputStream = new ByteArrayInputStream(streamArray);
                    XmlRdtEnvelope xmlRdtEnvelope = new XmlRdtEnvelope("ASCII");
                    xmlRdtEnvelope.fromStream(inputStream);
                    fail("the array stream has an invalid message id");
                } catch (IOException e) {
                    //ignore
                }
            }
        };

        template.initAndExecute();
    }

    /**
     * Verifies that the XmlRdtEnvelope will be parsed correctly if it reads it from a byte stream.
     */
    @Test
    public void testReadXmlRdtEnvelope() {

        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws IOException {

                // Prepare the messages and create a byte array
                String originalMessage = "<message type='2632' />";
                byte[] xmlRdtMessageEnvelope = prepareXmlRdtMessageEnvelope(originalMessage);
                ByteArrayInputStream inputStream = new ByteArrayInputStream(xmlRdtMessageEnvelope);

                XmlRdtEnvelope xmlRdtEnvelope = new XmlRdtEnvelope(ASCII);
                xmlRdtEnvelope.fromStream(inputStream);

                // Test the values
                assertEquals(23, xmlRdtEnvelope.getMessageLength());
                assertEquals(8001, xmlRdtEnvelope.getMessageId());
                assertEquals("<message type='2632' />", xmlRdtEnvelope.getMessage());
            }
        };

        template.initAndExecute();
    }

    /**
     * Verifies that the XmlRdtEnvelopes will be parsed correctly if it reads it from a byte stream where several messages are available.
     */
    @Test
    public void testReadMultipleXmlRdtEnvelope() {

        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws IOException {

                // Prepare the messages and create a byte array
                String originalMessage1 = "<message type='2632' />";
                byte[] xmlRdtMessageEnvelope1 = prepareXmlRdtMessageEnvelope(originalMessage1);
                String originalMessage2 = "<message type='272' />";
                byte[] xmlRdtMessageEnvelope2 = prepareXmlRdtMessageEnvelope(originalMessage2);
                byte[] byteArray = concatenateMessageEnvelopes(xmlRdtMessageEnvelope1, xmlRdtMessageEnvelope2);
                ByteArrayInputStream inputStream = new ByteArrayInputStream(byteArray);

                XmlRdtEnvelope xmlRdtEnvelope = new XmlRdtEnvelope(ASCII);
                xmlRdtEnvelope.fromStream(inputStream);

                // Test the first message envelope
                assertEquals(23, xmlRdtEnvelope.getMessageLength());
                assertEquals(8001, xmlRdtEnvelope.getMessageId());
                assertEquals("<message type='2632' />", xmlRdtEnvelope.getMessage());

                // Retrieve the second message envelope available and test it
                xmlRdtEnvelope.fromStream(inputStream);
                assertEquals(22, xmlRdtEnvelope.getMessageLength());
                assertEquals(8001, xmlRdtEnvelope.getMessageId());
                assertEquals("<message type='272' />", xmlRdtEnvelope.getMessage());
            }
        };

        template.initAndExecute();
    }

    /**
     *  Verifies that a message which does not comply with the xml rdt schema,
     *  is processed by the xml rdt
     */
    @Test
    public void testWrongRoot( ) throws UnsupportedEncodingException {
        LoggingSuppressor loggingSuppressor = new LoggingSuppressor( XmlRdtRequestProcessor.class ) {
            protected void execute() throws IOException {
                String xmlRdtMessageEnvelope = "<messageWrong type='2632' />";
                // MSID='-0' together with "(MSID=null)" in the text is the answer produced when
                // the request could not be parsed far enough to read an MSID.
                String xmlRdtAnswer = "<message type='1599' MSID='-0' ack='Y'>" +
                        "  <errmsg msgID='2'>XML request violates XMLRDT schema (MSID=null): Could not parse XML: Error on line 1: cvc-elt.1: Cannot find the declaration of element 'messageWrong'." +
                        "  </errmsg></message>";
                checkMessageReturned(xmlRdtMessageEnvelope, xmlRdtAnswer );
            }
        };

        loggingSuppressor.initAndExecute();
    }

    /**
     *  Verifies that a wrong xml format is correctly processed.
     */
    @Test
    public void testWrongFormat( ) throws UnsupportedEncodingException {
        LoggingSuppressor loggingSuppressor = new LoggingSuppressor(XmlRdtRequestProcessor.class) {
            protected void execute( ) throws IOException {
                String xmlRdtMessageEnvelope = "wrongFormat type='2632' />";
                String xmlRdtAnswer = "<message type='1599' MSID='-0' ack='Y'>" +
                        "  <errmsg msgID='2'>XML request violates XMLRDT schema (MSID=null): Could not parse XML: Error on line 1: Content is not allowed in prolog." +
                        "  </errmsg></message>";
                checkMessageReturned(xmlRdtMessageEnvelope, xmlRdtAnswer );
            }
        };

        loggingSuppressor.initAndExecute();
    }

    /**
     * Tests that a corrupting message is correctly processed
     *
     * @throws IOException
     * thrown when preparing the message envelope
     */
    @Test
    public void testThrowMinaException() throws IOException {
        byte[] xmlRdtMessageEnvelope = prepareXmlRdtMessageEnvelope("<wrongFormat type='2632' /");
        // Two bytes of 127 are prepended with no header of their own, so the codec reads them as
        // the frame length: 0x7F7F is 32637, the number the expected error text reports.
        byte[] messageBytes = CORRUPTING__BYTES;
        byte[] corruptedMessageEnvelope = concatenateMessageEnvelopes(messageBytes, xmlRdtMessageEnvelope);
        // The hexdump in the expected answer must match the concatenated bytes exactly: the two
        // corrupting bytes, then the length, id, payload and trailing 0xFF of the framed message,
        // 33 bytes in all.
        String xmlRdtAnswer = "<message type='1599' MSID='-0' ack='Y'>  <errmsg msgID='1'>Communication problem (MSID=null): " +
                "org.apache.mina.core.buffer.BufferDataException: Illegal message length: 32637 " +
                "(Hexdump: 7F 7F 00 1C 1F 41 3C 77 72 6F 6E 67 46 6F 72 6D 61 74 20 74 79 70 65 3D " +
                "27 32 36 33 32 27 20 2F FF)" +
                "  </errmsg></message>";
        checkMessageReturned(corruptedMessageEnvelope, xmlRdtAnswer);
    }


    /**
     * Verifies that a wrong message with che specific output {@link XmlRdtRequestProcessor} is processed correctly
     */
    @Test
    public void testMessageCheSpecificWithoutChe( ) throws IOException {
        String xmlRdtMessageEnvelope = "<message type='2632' MSID='4'/>";
        String xmlRdtAnswer = "<message type='1599' MSID='4' ack='Y'>" +
                "  <errmsg msgID='5'>Unable to execute command " +
                "(MSID=4): No che associated with XmlRdt message (MSID=4) " +
                " </errmsg>" +
                "</message>";
        checkMessageReturned(xmlRdtMessageEnvelope, xmlRdtAnswer );
    }


    /**
     * Verifies that a wrong message with form id in xml rdt request is processed correctly
     */
    @Test
    public void testWrongMessageCheUnspecific( ) throws UnsupportedEncodingException {
        LoggingSuppressor loggingSuppressor = new LoggingSuppressor(XmlRdtRequestProcessor.class) {
            protected void execute( ) throws Exception {
                String messageType = "2509";
                String xmlRdtMessageEnvelope = "<message MSID='10' type='2509' formId='FORM_LOGIN'></message>";
                // Angle brackets in the expected error text are escaped as &gt; and &lt;, matching
                // how the server writes them into the XML reply.
                String xmlRdtAnswer = "<message type='1599' MSID='10' ack='Y'>" +
                        "  <errmsg msgID='4'>Cannot create command for XML request (MSID=10): Message type &gt;2509&lt; " +
                        "with form id &gt;FORM_LOGIN&lt; needs to be in range 26.. or 27..  " +
                        "</errmsg>" +
                        "</message>";
                checkMessageReturned(xmlRdtMessageEnvelope, xmlRdtAnswer );
            }
        };

        loggingSuppressor.initAndExecute();

    }

    /**
     * Verifies that a wrong message with form id in xml rdt request is processed correctly
     */
    @Test
    public void testWrongMessageCheSpecific( ) throws IOException {
        String messageType = "2632";
        String xmlRdtMessageEnvelope = "<message type='2632' MSID='4'>" +
                "  <che CHID='720' action='C'/>" +
                "</message>";
        // CHE 720 is answered with a display message rather than an errmsg, so a recognised CHE
        // with an unknown action yields a normal che reply carrying msgID 6.
        String xmlRdtAnswer = "<message formId='FORM_LOGIN' ack='Y' MSID='4'>" +
                "<che CHID='720' equipType='STRAD'  MTEU='2' DSTA='IDLE' OPMD='SELF_COMPLETE' APOW='K31' twinCapable='N' status='Unavail' locale='en_US'>" +
                    "<pool name='UNASSIGNED'>" +
                    "<list count='6' type='pow'>" +
                    "<pow name='K32' mode='Manual' />" +
                    "<pow name='K33' mode='Manual' />" +
                    "<pow name='K34' mode='Manual' />" +
                    "<pow name='K35' mode='Manual' />" +
                    "<pow name='K36' mode='Manual' />" +
                    "<pow name='UNASSIGNED' mode='OptimizeStrads' />" +
                    "</list>" +
                    "</pool>" +
                    "<displayMsg msgID='6'>Unable to resolve command to transition event " +
                    "(MSID=4)</displayMsg>" +
                    "</che>" +
                "</message>";
        checkMessageReturned(xmlRdtMessageEnvelope, xmlRdtAnswer );
    }

    /**
     * Verifies that multiple messages for multiple CHEs are processed correctly, including different messages received
     * on the same socket or different sockets.
     */
    @Test
    public void testExchangeMultipleMessages( ) throws IOException {
        final List<byte[]> allClientEcn4WebMessages = new ArrayList<byte[]>();
        final List<byte[]> allClientPdsMessages = new ArrayList<byte[]>();
        final List<String> allExpectedEcn4WebMessages = new ArrayList<String>();
        final List<String> allExpectedPdsMessages = new ArrayList<String>();

        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws IOException {

                int expectedPort = 13101;

                // Enable the Xml rdt on the expected port
                System.setProperty("com.talbero.ecn4.xmlrdt.ENABLED", "true");
                System.setProperty("com.talbero.ecn4.xmlrdt.PORT", Integer.toString(expectedPort));

                IEcn4Context context = inBootstrap.getContext();
                // Each CHE produces two ECN4WEB messages and two Pds messages, so 100 CHEs mean
                // 200 frames sent on each connection.
                createClientAndExpectedMessages(100, allClientEcn4WebMessages, allClientPdsMessages,
                        allExpectedEcn4WebMessages, allExpectedPdsMessages, context);

                // Create and start the XmlRdtBootStrap
                Ecn4XmlRdtBootstrap xmlrdtBootstrap = new Ecn4XmlRdtBootstrap(inBootstrap);
                try {
                    xmlrdtBootstrap.init();

                    // We have two connections to the server
                    Socket ecn4WebConnection = new Socket(InetAddress.getByName(null), expectedPort);
                    Socket pdsConnection = new Socket(InetAddress.getByName(null), expectedPort);
                    try {
                        // Now send the messages from the client to the server
                        OutputStream writer = ecn4WebConnection.getOutputStream();
                        for (byte[] clientMessage : allClientEcn4WebMessages) {
                            writer.write(clientMessage);
                            writer.flush();
                            // The 100 ms pause between frames keeps each write separate on the
                            // wire; with 200 frames this loop alone takes about 20 seconds.
                            CacheHelper.sleepMillis(100);
                        }

                        // All messages sent, now answers should be the same
                        XmlRdtEnvelope receivedEnvelope = new XmlRdtEnvelope(ASCII);
                        List<String> expectedReceivedMessages = new ArrayList<String>(allExpectedEcn4WebMessages);

                        // Replies may arrive in any order, so each received message is matched
                        // against every still-unmatched expected message and the first similar one
                        // is removed.
                        for (ListIterator<String> outter = allExpectedEcn4WebMessages.listIterator(); outter.hasNext();) {

                            // Read the next message from the server and get its content
                            receivedEnvelope.fromStream(ecn4WebConnection.getInputStream());
                            String message = receivedEnvelope.getMessage();

                            // We need to check if the message can be found in any position
                            for (ListIterator<String> inner = expectedReceivedMessages.listIterator(); inner.hasNext(); ) {
                                try {
                                    String expectedMessage = inner.next();
                                    // A failed comparison throws, and the catch below swallows it
                                    // so the search goes on to the next candidate; that catch also
                                    // hides any other Throwable raised here.
                                    assertXmlSimilar(expectedMessage, message);

                                    // We could remove the message
                                    inner.remove();
                                    break;
                                } catch (Throwable e) {
                                    // Ignore and keep trying
                                }
                            }

                            // Advance to the next expected answer, whether or not a match was found
                            outter.next();
                        }

                        // If our list is not empty, there was a message that we expected but we never received
                        assertTrue(String.format("all messages should have been processed >%s<", expectedReceivedMessages),
                                expectedReceivedMessages.isEmpty());

                        // The Pds exchange runs only when both lists are non-empty; the
                        // single-message helpers pass empty Pds lists and never use the second
                        // socket.
                        if ((!allClientPdsMessages.isEmpty()) && (!allExpectedPdsMessages.isEmpty())) {
                            OutputStream pdsWriter = pdsConnection.getOutputStream();

                            for (byte[] clientMessage : allClientPdsMessages) {

                                pdsWriter.write(clientMessage);
                                pdsWriter.flush();
                                CacheHelper.sleepMillis(100);
                            }

                            // All messages sent, now answers should be the same
                            XmlRdtEnvelope receivedPdsEnvelope = new XmlRdtEnvelope(ASCII);
                            List<String> expectedReceivedPdsMessages = new ArrayList<String>(allExpectedPdsMessages);

                            for (ListIterator<String> outter = allExpectedPdsMessages.listIterator(); outter.hasNext(); ) {

                                // Read the next message from the server and get its content
                                receivedPdsEnvelope.fromStream(pdsConnection.getInputStream());
                                String message = receivedPdsEnvelope.getMessage();

                                // We need to check if the message can be found in any position
                                for (ListIterator<String> inner = expectedReceivedPdsMessages.listIterator(); inner.hasNext(); ) {
                                    try {
                                        String expectedMessage = inner.next();
                                        assertXmlSimilar(expectedMessage, message);

                                        // We could remove the message
                                        inner.remove();
                                        break;
                                    } catch (Throwable e) {
                                        // Ignore and keep trying
                                    }
                                }

                                // Advance to the next expected answer, whether or not a match was found
                                outter.next();
                            }

                            // If our list is not empty, there was a message that we expected but we never received
                            assertTrue(String.format("all Pds messages should have been processed >%s<", expectedReceivedPdsMessages),
                                    expectedReceivedPdsMessages.isEmpty());
                    }

                   } finally {
                        try {
                            ecn4WebConnection.close();
                        } catch (IOException ioe) {
                            LOGGER.error("Error closing stream: " + ioe.getMessage());
                        }

                        try {
                            pdsConnection.close();
                        } catch (IOException ioe) {
                            LOGGER.error("Error closing stream: " + ioe.getMessage());
                        }
                    }

                } finally {
                    xmlrdtBootstrap.destroy();
                }
            }

        };

        template.initAndExecute();
    }

    /**
     * Creates the messages needed for the login / logoff process and a list of messages expected as answers from the server.
     */
    private void createClientAndExpectedMessages(final int inNumberOfMessages, @NotNull final List<byte[]> inClientMessages, @NotNull final List<byte[]> inClientPdsMessages, @NotNull final List<String> inExpectedEcn4Messages, @NotNull final List<String> inExpectedPdsMessages, @NotNull IEcn4Context inContext) throws IOException {

        // Need to create from scratch, the Che might have already been logged in...
        List<Che> ches = Lists.newArrayListWithCapacity(inNumberOfMessages);
        createChes(inNumberOfMessages, ches, inContext);

        for (Che che : ches) {
            CheNaturalKey key = che.getNaturalKey();
            String cheId = key.value();

            // The ECN4WEB requests carry a formId and are answered with ack='Y'. The Pds requests
            // further down omit formId and are answered with ack='N'.
            byte[] loginMsgBytes = prepareXmlRdtMessageEnvelope( "<message type='2632' formId='FORM_LOGIN' MSID='8'>\n" +
                    "  <che CHID='" + cheId + "' SPOS='T'>\n" +
                    "    <user AVAL='L' PGRM='CHE' LOGN='1234'>\n" +
                    "      <pool name='UNASSIGNED'/>\n" +
                    "    </user>\n" +
                    "  </che>\n" +
                    "</message>" );

            String loginResponse = "<message formId='FORM_UNAVAILABLE' ack='Y' MSID='8'>" +
                    "    <che CHID='" + cheId + "' equipType='FORK' MTEU='2' DSTA='IDLE' OPMD='REQUIRE_HANDLER' APOW='K31' status='Unavail' locale='en_US' userID='1234'>" +
                    "        <pool name='UNASSIGNED'>" +
                    "            <list count='6' type='pow'>" +
                    "                <pow name='K32' mode='Manual' />" +
                    "                <pow name='K33' mode='Manual' />" +
                    "                <pow name='K34' mode='Manual' />" +
                    "                <pow name='K35' mode='Manual' />" +
                    "                <pow name='K36' mode='Manual' />" +
                    "                <pow name='UNASSIGNED' mode='OptimizeStrads' />" +
                    "            </list>" +
                    "        </pool>" +
                    "        <displayMsg msgID='0'>No Error</displayMsg>" +
                    "    </che>" +
                    "</message>";

            inClientMessages.add(loginMsgBytes);
            inExpectedEcn4Messages.add(loginResponse);
        }

        // All logins are queued before any logoff, so each CHE is logged in before its own logoff
        // frame is sent.
        for (Che che : ches) {
            CheNaturalKey key = che.getNaturalKey();
            String cheId = key.value();

            byte[] logoffMsgBytes = prepareXmlRdtMessageEnvelope("<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>\n" +
                    "  <che CHID='" + cheId + "' SPOS='T'>\n" +
                    "    <user AVAL='X'/>\n" +
                    "  </che>\n" +
                    "</message>");
            String logoffResponse = "<message formId='FORM_LOGIN' ack='Y' MSID='8'>" +
                    "    <che CHID='" + cheId + "' equipType='FORK' MTEU='2' DSTA='XOUT' OPMD='REQUIRE_HANDLER' APOW='K31' status='Unavail' locale='en_US'>" +
                    "        <pool name='UNASSIGNED'>" +
                    "            <list count='6' type='pow'>" +
                    "                <pow name='K32' mode='Manual' />" +
                    "                <pow name='K33' mode='Manual' />" +
                    "                <pow name='K34' mode='Manual' />" +
                    "                <pow name='K35' mode='Manual' />" +
                    "                <pow name='K36' mode='Manual' />" +
                    "                <pow name='UNASSIGNED' mode='OptimizeStrads' />" +
                    "            </list>" +
                    "        </pool>" +
                    "        <displayMsg msgID='0'>No Error</displayMsg>" +
                    "    </che>" +
                    "</message>";

            inClientMessages.add(logoffMsgBytes);
            inExpectedEcn4Messages.add(logoffResponse);
        }

        for (Che che : ches) {
            CheNaturalKey key = che.getNaturalKey();
            String cheId = key.value();

            byte[] loginPdsMsgBytes = prepareXmlRdtMessageEnvelope("<message type='2632' MSID='8'>\n" +
                    "  <che CHID='" + cheId + "' SPOS='T'>\n" +
                    "    <user AVAL='L' PGRM='CHE' LOGN='1234'>\n" +
                    "      <pool name='UNASSIGNED'/>\n" +
                    "    </user>\n" +
                    "  </che>\n" +
                    "</message>");

            String loginPdsResponse = "<message formId='FORM_UNAVAILABLE' ack='N' MSID='8'>" +
                    "    <che CHID='" + cheId + "' equipType='FORK' MTEU='2' DSTA='IDLE' OPMD='REQUIRE_HANDLER' APOW='K31' status='Unavail' locale='en_US' userID='1234'>" +
                    "        <pool name='UNASSIGNED'>" +
                    "            <list count='6' type='pow'>" +
                    "                <pow name='K32' mode='Manual' />" +
                    "                <pow name='K33' mode='Manual' />" +
                    "                <pow name='K34' mode='Manual' />" +
                    "                <pow name='K35' mode='Manual' />" +
                    "                <pow name='K36' mode='Manual' />" +
                    "                <pow name='UNASSIGNED' mode='OptimizeStrads' />" +
                    "            </list>" +
                    "        </pool>" +
                    "        <displayMsg msgID='0'>No Error</displayMsg>" +
                    "    </che>" +
                    "</message>";
            inClientPdsMessages.add(loginPdsMsgBytes);
            inExpectedPdsMessages.add(loginPdsResponse);
        }

        for (Che che : ches) {
            CheNaturalKey key = che.getNaturalKey();
            String cheId = key.value();

            byte[] logoffPdsMsgBytes = prepareXmlRdtMessageEnvelope("<message type='2632' MSID='8'>\n" +
                    "  <che CHID='" + cheId + "' SPOS='T'>\n" +
                    "    <user AVAL='X'/>\n" +
                    "  </che>\n" +
                    "</message>");

            String logoffPdsResponse = "<message formId='FORM_LOGIN' ack='N' MSID='8'>" +
                    "    <che CHID='" + cheId + "' equipType='FORK' MTEU='2' DSTA='XOUT' OPMD='REQUIRE_HANDLER' APOW='K31' status='Unavail' locale='en_US'>" +
                    "        <pool name='UNASSIGNED'>" +
                    "            <list count='6' type='pow'>" +
                    "                <pow name='K32' mode='Manual' />" +
                    "                <pow name='K33' mode='Manual' />" +
                    "                <pow name='K34' mode='Manual' />" +
                    "                <pow name='K35' mode='Manual' />" +
                    "                <pow name='K36' mode='Manual' />" +
                    "                <pow name='UNASSIGNED' mode='OptimizeStrads' />" +
                    "            </list>" +
                    "        </pool>" +
                    "        <displayMsg msgID='0'>No Error</displayMsg>" +
                    "    </che>" +
                    "</message>";
            inClientPdsMessages.add(logoffPdsMsgBytes);
            inExpectedPdsMessages.add(logoffPdsResponse);
        }
    }

    /**
     * Creates a set of CHEs cloned from CHE 150 but with new keys and name
     *
     * @param inNumberOfChes
     *            number of ches to be created
     * @param inChes
     *            list with the created ches
     */
    private void createChes(final int inNumberOfChes, @NotNull final List<Che> inChes, @NotNull final IEcn4Context inContext) {
        AbstractAction<Void> creatChes = new AbstractWriteAction<Void>(inContext) {
            @Override
            protected void run(ActionResult<Void> inResult) {
                CheHandler cheHandler = new CheHandler(inContext);
                // CHE 150 must exist in the default test configuration; it is converted to a FORK,
                // so the clones report equipType='FORK' as the expected replies require.
                Che che = cheHandler.getCheByNaturalKey(CheNaturalKey.get("150"));
                assertNotNull("che does not exist", che);
                DomainModelTestUtil.convertCheKind(che.getNaturalKey(), CheKind.FORK, inContext);

                ICheMapper cheMapper = inContext.getCheMapper();

                // The keys run from 1 to inNumberOfChes and names from test-1 upward, so a count
                // of zero creates no CHEs and sends no messages.
                for (int i = 1; i <= inNumberOfChes; i++) {
                    IDomainObject newChe = che.replicate(0);
                    Ecn4Util.setValue(newChe, "_key", Long.valueOf(i));
                    Ecn4Util.setValue(newChe, "_shortName", String.format("test-%s", Integer.valueOf(i)));
                    // Each replica is marked not replicated before the mapper adds it with the
                    // ECN4 updater.
                    Ecn4Util.setValue(newChe, "_replicated", Boolean.FALSE);
                    cheMapper.add((Che)newChe, Updater.ECN4);
                    inChes.add((Che)newChe);
                }
            }
        };

        ActionResult<Void> result = creatChes.execute();
        // Errors raised inside the write action are held in the result, so they are rethrown here
        // to fail the calling test.
        result.throwExceptionIfExists();
    }

    /**
     * Concatenates two envelopes with headers into one byte array
     *
     * @param inXmlRdtMessageEnvelope1
     * byte array containing already prepared XML message envelope
     * @param inXmlRdtMessageEnvelope2
     * byte array containing already prepared XML message envelope
     *
     * @return
     * byte array
     */

    private byte[] concatenateMessageEnvelopes(@NotNull final byte[] inXmlRdtMessageEnvelope1,@NotNull final byte[] inXmlRdtMessageEnvelope2) {
        int messageLength1 = inXmlRdtMessageEnvelope1.length;
        int messageLength2 = inXmlRdtMessageEnvelope2.length;
        // The sum of the two lengths is assumed to fit in an int. The first array comes first in
        // the output, and the frames are not validated.
        byte[] byteArray = new byte[messageLength1 + messageLength2];
        System.arraycopy(inXmlRdtMessageEnvelope1, 0, byteArray, 0 , messageLength1);
        System.arraycopy(inXmlRdtMessageEnvelope2, 0, byteArray, messageLength1 , messageLength2);
        return byteArray;
    }

    /**
     * Prepares a message envelope for sending to the {@link AcceptSocketServer}
     *
     * @param inMessage
     *            The message to be inserted on the message envelope
     *
     * @return The full message containing the envelope as a byte array
     * @throws IOException
     * if the envelope cannot be built
     */
    private byte[] prepareXmlRdtMessageEnvelope(@NotNull final String inMessage) throws IOException {
        // Prepare the message
        XmlRdtEnvelope xmlRdtEnvelope = new XmlRdtEnvelope(ASCII);
        xmlRdtEnvelope.setMessage(inMessage);

        // Create our byte array and return it
        return xmlRdtEnvelope.getFullMessageAsByteArray();
    }

    /**
     * Prepares a byte array stream holding a framed message, to be corrupted by the caller
     *
     * @return The byte array containing an ASCII content.
     * @throws IOException
     * thrown when writing the message bytes
     */
    private byte[] prepareByteArrayStream() throws IOException {

        String originalMessage = "<message type='2632' />";

        // Create a byte array where we add some mock data with a message
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

        // Write the length 0x19 as two bytes
        byteArrayOutputStream.write(0);
        byteArrayOutputStream.write(25);

        // Write the message ID "8001" (0x1F41)
        byteArrayOutputStream.write(31);
        byteArrayOutputStream.write(65);

        // Write the actual message and demarcator
        byteArrayOutputStream.write(originalMessage.getBytes("ASCII"));
        byteArrayOutputStream.write(255);

        return byteArrayOutputStream.toByteArray();
    }

    /**
     * Sends a single message through the {@link AcceptSocketServer} and verifies that the returned
     * {@link XmlRdtEnvelope} contains the expected {@link XmlRdtEnvelope}.
     *
     * @param inClientMessage
     * string containing the message to be framed in an {@link XmlRdtEnvelope}
     *
     * @param inExpectedMessage
     * string containing an expected answer.
     *
     * @throws IOException
     * thrown when preparing the message envelope
     */
    private void checkMessageReturned(@NotNull final String inClientMessage, @NotNull final String inExpectedMessage ) throws IOException {
        checkMessageReturned(prepareXmlRdtMessageEnvelope(inClientMessage), inExpectedMessage);
    }

    /**
     * Sends a single message through the {@link AcceptSocketServer} and verifies that the returned
     * {@link XmlRdtEnvelope} contains the expected {@link XmlRdtEnvelope}.
     *
     * @param inClientMessage
     * byte array containing the message framed in an {@link XmlRdtEnvelope}
     *
     * @param inExpectedMessage
     * string containing an expected answer.
     */
    private void checkMessageReturned( @NotNull final byte[] inClientMessage, @NotNull final String inExpectedMessage ){

        List<byte[]> clientMessagesList = new ArrayList<>();
        clientMessagesList.add(inClientMessage);
        checkMessageReturned( clientMessagesList,
                Collections.<byte[]>emptyList(),
                Arrays.asList(inExpectedMessage),
                Collections.<String>emptyList()
        );
    }

    /**
     * Sends multiple messages through an {@link AcceptSocketServer} and verifies that all the returned
     * {@link XmlRdtEnvelope}s are equal to the expected {@link XmlRdtEnvelope}.
     *
     * @param inClientMessages
     * all client ECN4WEB messages to be sent to ecn4 server
     *
     * @param inClientPdsMessages
     * all client Pds messages to be sent to ecn4 server
     *
     * @param inExpectedEcn4Messages
     * all ECN4WEB messages expected from the ecn4 server
     *
     * @param inExpectedPdsMessages
     * all Pds messages expected from the ecn4 server
     */
    private void checkMessageReturned( @NotNull final List<byte[]> inClientMessages,
                                         @NotNull final List<byte[]> inClientPdsMessages,
                                         @NotNull final List<String> inExpectedEcn4Messages,
                                         @NotNull final List<String> inExpectedPdsMessages) {


        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws IOException, SAXException, JDOMException {

                // Convert CHE 150 to a forklift for the XML RDT calls
                DomainModelTestUtil.convertCheKind(CheNaturalKey.get("150"), CheKind.FORK, inBootstrap.getContext());

                int expectedPort = 13101;

                // Enable the Xml rdt on the expected port
                System.setProperty("com.talbero.ecn4.xmlrdt.ENABLED", "true");
                System.setProperty("com.talbero.ecn4.xmlrdt.PORT", Integer.toString(expectedPort));

                // Create and start the XmlRdtBootStrap
                Ecn4XmlRdtBootstrap xmlrdtBootstrap = new Ecn4XmlRdtBootstrap(inBootstrap);
                try {
                    xmlrdtBootstrap.init();

                    // We have two connections to the server
                    Socket ecn4WebConnection = new Socket(InetAddress.getByName(null), expectedPort);
                    Socket pdsConnection = new Socket(InetAddress.getByName(null), expectedPort);
                    try {
                        // Now send the messages from the client to the server
                        OutputStream writer = ecn4WebConnection.getOutputStream();
                        for (byte[] clientMessage : inClientMessages) {

                            // Send the next message
                            writer.write(clientMessage);
                            writer.flush();
                        }

                        // All messages sent, now answers should be the same
                        XmlRdtEnvelope receivedEnvelope = new XmlRdtEnvelope(ASCII);
                        // This strict version expects the replies in the same order as the
                        // requests, unlike the order-free matching in
                        // testExchangeMultipleMessages.
                        for (String expectedMessage : inExpectedEcn4Messages) {

                            // Read the next message from the server and get its content
                            receivedEnvelope.fromStream(ecn4WebConnection.getInputStream());
                            String message = receivedEnvelope.getMessage();
                            assertXmlSimilar(expectedMessage, message);
                        }

                        if ((!inClientPdsMessages.isEmpty()) && (!inExpectedPdsMessages.isEmpty())) {
                            OutputStream pdsWriter = pdsConnection.getOutputStream();

                            for (byte[] clientMessage : inClientPdsMessages) {

                                pdsWriter.write(clientMessage);
                                pdsWriter.flush();
                            }

                            // All messages sent, now answers should be the same
                            XmlRdtEnvelope receivedPdsEnvelope = new XmlRdtEnvelope(ASCII);
                            for (String expectedMessage : inExpectedPdsMessages) {

                                // Read the next message from the server and get its content
                                receivedPdsEnvelope.fromStream(pdsConnection.getInputStream());
                                String message = receivedPdsEnvelope.getMessage();
                                assertXmlSimilar(expectedMessage, message);
                            }
                        }

                    } finally {
                        try {
                            ecn4WebConnection.close();
                        } catch (IOException ioe) {
                            LOGGER.error("Error closing stream: " + ioe.getMessage());
                        }

                        try {
                            pdsConnection.close();
                        } catch (IOException ioe) {
                            LOGGER.error("Error closing stream: " + ioe.getMessage());
                        }
                    }

                } finally {
                    xmlrdtBootstrap.destroy();
                }
            }

        };

        template.initAndExecute();
    }

    /**
     * Verifies that the {@link AcceptSocketServer} can process multiple sequential messages from multiple clients.
     */
    @Test
    public void testOpenConnectionWithBuffers() {

        final IoHandlerAdapter testStreamHandler = new IoHandlerAdapter() {
            @Override
            public void messageReceived(IoSession inSession, Object inMessage) {

                // The server codec delivers a list of decoded envelopes per event; each client
                // waits for its answer before sending again, so exactly one envelope is expected.
                @SuppressWarnings("unchecked")
                List<XmlRdtEnvelope> envelopes = (List<XmlRdtEnvelope>) inMessage;
                assertEquals(1, envelopes.size());

                XmlRdtEnvelope envelope = envelopes.get(0);

                try {

                    // Verify the content of the message
                    assertEquals(MESSAGE, envelope.getMessage());

                    // Create the answer for the client
                    XmlRdtEnvelope answerEnvelope = new XmlRdtEnvelope(ASCII);
                    answerEnvelope.setMessage(ANSWER);
                    inSession.write(answerEnvelope);
                } catch (Throwable t) {
                    // Assertion failures inside the handler run on an I/O thread and would not
                    // fail the test, so they are collected and reported by showErrorList.
                    _errors.add(t);
                }
            }
        };

        // Create the acceptor which will let us listen to multiple data packets
        SocketAcceptor acceptor = new NioSocketAcceptor();
        acceptor.getFilterChain().addLast("protocol", new ProtocolCodecFilter(new XmlRdtServerCodecFactory()));

        // Create the accept socket where we delegate messages to other handlers
        final AcceptSocketServer acceptSockerServer = new AcceptSocketServer(CUSTOM_XMLRDT_PORT, testStreamHandler, acceptor);

        try {
            acceptSockerServer.start();
        } catch (IOException ioe) {
            LOGGER.error("Error starting socket server: " + ioe.getMessage());
            // A failed start is recorded rather than thrown; the clients will then fail to connect
            // and add their own errors.
            _errors.add(ioe);
        }

        // Create some clients and let them interact via threads
        CountDownLatch latch = new CountDownLatch(CLIENT_THREADS);
        for (int i = 0; i < CLIENT_THREADS; i++) {
            Thread thread = new ClientThread(latch);
            thread.start();
        }

        try {
            // Wait until all threads have finished; a thread still waiting for its answers fails the test
            if (!latch.await(1500, TimeUnit.MILLISECONDS)) {
                _errors.add(new AssertionError("client threads did not finish within 1500 ms"));
            }
        } catch (InterruptedException ie) {
            fail("Interrupted latch await operation: " + ie.getMessage());
        }

        // In case we had any errors, show them now
        showErrorList();
    }

    /**
     * Thread which allows us to test multiple clients.
     */
    private final class ClientThread extends Thread {

        @NotNull
        private final CountDownLatch _latch;

        /**
         * Creates the thread and sets the latch.
         *
         * @param inLatch
         *            The latch to count down after the work is finished
         */
        private ClientThread(CountDownLatch inLatch) {
            _latch = inLatch;
        }

        @Override
        public void run() {
            try {
                Socket socket = new Socket(InetAddress.getByName(null), CUSTOM_XMLRDT_PORT);
                try {
                    OutputStream outputStream = socket.getOutputStream();
                    int correctAnswers = 0;
                    for (int i = 0; i < CLIENT_INTERACTIONS; i++) {
                        // isConnected stays true after the socket has once connected, so a closed
                        // peer shows up as a read failure in fromStream, not in this branch.
                        if (socket.isConnected()) {

                            // Send the message to the server
                            LOGGER.info("Client sending message...");
                            byte[] fullMessage = prepareXmlRdtMessageEnvelope(MESSAGE);
                            outputStream.write(fullMessage);
                            outputStream.flush();

                            if (LOGGER.isInfoEnabled()) {
                                LOGGER.info(i + ": message sent from client to server and flushed: " + new String(fullMessage));
                            }

                            // Wait and retrieve the answer that the server sends
                            XmlRdtEnvelope envelope = new XmlRdtEnvelope(ASCII);
                            envelope.fromStream(socket.getInputStream());
                            assertEquals(ANSWER, envelope.getMessage());
                            correctAnswers++;

                            if (LOGGER.isInfoEnabled()) {
                                LOGGER.info("Client received answer: " + envelope.getMessage());
                            }

                        } else {
                            fail("Socket closed by the server");
                        }
                    }
                    assertEquals(CLIENT_INTERACTIONS, correctAnswers);
                } finally {
                    try {
                        socket.close();
                    } catch (Exception e) {
                        LOGGER.error("Error closing socket: " + e.getMessage(), e);
                        _errors.add(e);
                    }
                }

            } catch (Throwable t) {
                LOGGER.error("Error while communicating with server: " + t.getMessage(), t);
                // Any failure, including assertion errors, is caught and added to the shared list,
                // because an exception thrown from this thread would not reach the test.
                _errors.add(t);
            } finally {
                _latch.countDown();
                LOGGER.info("Terminating client thread");
            }
        }
    }

    /**
     * Shows and asserts any error that occurred during the execution of the test.
     */
    private void showErrorList() {
        if (_errors.isEmpty()) {
            return;
        }
        for (Throwable error : _errors) {
            LOGGER.error(error.getMessage(), error);
        }
        fail("at least one error occured in a thread during test execution");
    }

    /** List of errors that occur in any running thread */
    private final List<Throwable> _errors = Collections.synchronizedList(new ArrayList<Throwable>());

    /** Message encoding to be used in the message envelope */
    private static final String ASCII = "ASCII";

    /** Message which the test client uses */
    private static final String MESSAGE = "xmlRdt test message sent to ECN4";

    /** Answer that our test server will return to the client */
    private static final String ANSWER = "<OK/>";

    /** The XML RDT port to be used in this test suite */
    private static final int CUSTOM_XMLRDT_PORT = 13336;

    /** Used to display informational messages */
    private static final Logger LOGGER = Logger.getLogger(Ecn4XmlRdtBootstrapSaTestSuite.class);

    /** Defines the number of client threads created during the middleware interface test case */
    private static final int CLIENT_THREADS = 4;

    /** Defines the number of interactions per client in the middleware interface test case */
    private static final int CLIENT_INTERACTIONS = 3;

    /** Array bytes with incorrect length */
    private static final byte[] CORRUPTING__BYTES = { 127,127};
}
