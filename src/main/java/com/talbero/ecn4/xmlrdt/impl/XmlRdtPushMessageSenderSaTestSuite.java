/*
 * Tests the xmlrdt server end to end by running it inside a CacheTemplate and connecting
 * XmlRdtClient instances over loopback. System properties enable the server and set its port
 * before each template runs. One test checks the handler's session count as clients connect and
 * close. Two others push messages through the manager and count receipts on a shared
 * CountDownLatch. Failures inside the template and in client callbacks go to
 * rememberErrorForLaterAssertion and are checked by assertNoRememberedErrors after initAndExecute
 * returns.
 */
package com.talbero.ecn4.xmlrdt.impl;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.Ecn4Launcher;
import com.talbero.ecn4.Ecn4TestCase;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.xmlrdt.api.IXmlRdtManager;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import junit.framework.TestCase;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

/**
 * The class-level TestNG annotation makes every public method here a test in group xmlrdt2.
 */
@Test(groups={"xmlrdt2"})
public class XmlRdtPushMessageSenderSaTestSuite extends Ecn4TestCase {

	// Charset name given to the XmlRdtEnvelope constructor for every envelope these tests build.
	private static final String ASCII = "ASCII";

	// Each test writes this value into the PORT property and connects clients to it, so the server
	// and the clients use the same port.
	private static final int SERVER_PORT = 13101;
	// MESSAGE1 and MESSAGE2 differ only in CHID, 150 against 160, so the in-order comparison can
	// tell whether they arrive swapped; neither contains "1509", so neither is skipped as an
	// answer.
	private static final String MESSAGE1 = "<message formId='FORM_LOGIN' ack='Y' MSID='8'>" +
		"    <che CHID='150' equipType='FORK' status='Unavail'>" +
		"        <pool name='UNASSIGNED'>" +
		"            <list count='6' type='pow'>" +
		"                <pow name='K32' mode='Manual' />" +
		"                <pow name='K33' mode='Manual' />" +
		"                <pow name='K34' mode='Manual' />" +
		"                <pow name='K35' mode='Manual' />" +
		"                <pow name='K36' mode='Manual' />" +
		"                <pow name='UNASSIGNED' mode='Custom' />" +
		"            </list>" +
		"        </pool>" +
		"        <displayMsg msgID='0'>No Error</displayMsg>" +
		"    </che>" +
		"</message>";
	private static final String MESSAGE2 = "<message formId='FORM_LOGIN' ack='Y' MSID='8'>" +
		"    <che CHID='160' equipType='FORK' status='Unavail'>" +
		"        <pool name='UNASSIGNED'>" +
		"            <list count='6' type='pow'>" +
		"                <pow name='K32' mode='Manual' />" +
		"                <pow name='K33' mode='Manual' />" +
		"                <pow name='K34' mode='Manual' />" +
		"                <pow name='K35' mode='Manual' />" +
		"                <pow name='K36' mode='Manual' />" +
		"                <pow name='UNASSIGNED' mode='Custom' />" +
		"            </list>" +
		"        </pool>" +
		"        <displayMsg msgID='0'>No Error</displayMsg>" +
		"    </che>" +
		"</message>";


	@Test
	public void testNumberOfIoSessions() {
		System.setProperty("com.talbero.ecn4.xmlrdt.ENABLED", "true");
		System.setProperty("com.talbero.ecn4.xmlrdt.PORT", Integer.toString(SERVER_PORT));

		CacheTemplate cacheTemplate = new CacheTemplate(TestConfiguration.DEFAULT) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) { /* no-op */ }

			@Override
			protected void execute(@NotNull Ecn4Launcher inLauncher) {
				Ecn4XmlRdtBootstrap xmlRdtBootstrap = inLauncher.getXmlRdtBootstrap();
				XmlRdtServerHandler xmlRdtHandler = xmlRdtBootstrap.getXmlRdtHandler();

				TestCase.assertNotNull(xmlRdtHandler);

				try {
					XmlRdtClient client1 = createSimpleClient();
					XmlRdtClient client2 = createSimpleClient();

					try {
						// InetAddress.getByName(null) returns the loopback address, so the client
						// reaches the server started in this JVM.
						client1.connect(InetAddress.getByName(null), SERVER_PORT);
						Thread.sleep(500);
						TestCase.assertEquals(1, xmlRdtHandler.getClientSessions().size());

						client2.connect(InetAddress.getByName(null), SERVER_PORT);
						Thread.sleep(500);
						TestCase.assertEquals(2, xmlRdtHandler.getClientSessions().size());

						client1.close();
						Thread.sleep(500);
						TestCase.assertEquals(1, xmlRdtHandler.getClientSessions().size());

						client2.close();
						Thread.sleep(500);
						TestCase.assertEquals(0, xmlRdtHandler.getClientSessions().size());
					} finally {
						client1.close();
						client2.close();
					}
				} catch (Throwable t) {
					LOGGER.error(t.getMessage(), t);
					rememberErrorForLaterAssertion(t);
				}
			}
		};

		cacheTemplate.initAndExecute();
		assertNoRememberedErrors();
	}

	@Test
	public void testPushOneClient() throws IOException {
		final List<XmlRdtEnvelope> pushMessages = new ArrayList<XmlRdtEnvelope>();
		pushMessages.add(prepareXmlRdtMessageEnvelope(MESSAGE1));
		pushMessages.add(prepareXmlRdtMessageEnvelope(MESSAGE2));
		// One client receiving two pushed messages; the answer to the ping also counts the latch
		// down when it arrives, so it is counted too: 1 answer plus 2 messages gives 3.
		final int messageReceivedCount = 3;

		final CountDownLatch clientReceivedPushedMessagesLatch = new CountDownLatch(messageReceivedCount);
		System.setProperty("com.talbero.ecn4.xmlrdt.ENABLED", "true");
		System.setProperty("com.talbero.ecn4.xmlrdt.PORT", Integer.toString(SERVER_PORT));

		CacheTemplate cacheTemplate = new CacheTemplate(TestConfiguration.DEFAULT) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) { /* no-op */ }

			@Override
			protected void execute(@NotNull Ecn4Launcher inLauncher) {
				Ecn4XmlRdtBootstrap xmlRdtBootstrap = inLauncher.getXmlRdtBootstrap();
				IXmlRdtManager xmlRdtManager = xmlRdtBootstrap.getBootstrap().getContext().getXmlRdtManager();
				XmlRdtClient client = createMessageAssertingClient(pushMessages, clientReceivedPushedMessagesLatch);

				try {
					client.connect(InetAddress.getByName(null), SERVER_PORT);
					XmlRdtEnvelope xmlRdtEnvelope = new XmlRdtEnvelope(ASCII);
					xmlRdtEnvelope.setMessage("<message type='2509' MSID='4'/>");
					client.send(xmlRdtEnvelope);

					for (XmlRdtEnvelope pushMessage : pushMessages) {
						xmlRdtManager.pushMessage(CheNaturalKey.get("test-single-client"), pushMessage);
					}
				} catch (Throwable t) {
					LOGGER.error(t.getMessage(), t);
					rememberErrorForLaterAssertion(t);
				} finally {
					try {
						// The latch wait is bounded at 1000 ms; a message still missing then fails the test.
						if (!clientReceivedPushedMessagesLatch.await(1000, TimeUnit.MILLISECONDS)) {
							rememberErrorForLaterAssertion(new AssertionError("pushed messages not received within 1000 ms"));
						}
					} catch (InterruptedException ie) {
						rememberErrorForLaterAssertion(ie);
					}
					// Closing and destroying only after the latch wait lets messages that arrive
					// late still reach the client during the wait.
					client.close();
					xmlRdtBootstrap.destroy();
				}
			}
		};

		cacheTemplate.initAndExecute();
		assertNoRememberedErrors();
	}

	@Test
	public void testPushToMultipleClients() throws IOException {
		final List<XmlRdtEnvelope> pushMessages = new ArrayList<XmlRdtEnvelope>();
		pushMessages.add(prepareXmlRdtMessageEnvelope(MESSAGE1));
		pushMessages.add(prepareXmlRdtMessageEnvelope(MESSAGE2));
		// 4 is 2 clients times 2 pushed messages; neither client sends a request here, so no
		// answer counts the latch down.
		final int messageReceivedCount = 4;

		final CountDownLatch clientReceivedPushedMessageLatch = new CountDownLatch(messageReceivedCount);
		System.setProperty("com.talbero.ecn4.xmlrdt.ENABLED", "true");
		System.setProperty("com.talbero.ecn4.xmlrdt.PORT", Integer.toString(SERVER_PORT));

		CacheTemplate cacheTemplate = new CacheTemplate(TestConfiguration.DEFAULT) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) { /* no-op */ }

			@Override
			protected void execute(@NotNull Ecn4Launcher inLauncher) {
				Ecn4XmlRdtBootstrap xmlRdtBootstrap = inLauncher.getXmlRdtBootstrap();
				IXmlRdtManager xmlRdtManager = xmlRdtBootstrap.getBootstrap().getContext().getXmlRdtManager();

				// Each client gets its own copy of the expected list but both share one latch, so
				// the wait ends only when the total number of receipts across both clients reaches
				// 4.
				XmlRdtClient client1 = createMessageAssertingClient(pushMessages, clientReceivedPushedMessageLatch);
				XmlRdtClient client2 = createMessageAssertingClient(pushMessages, clientReceivedPushedMessageLatch);

				try {
					client1.connect(InetAddress.getByName(null), SERVER_PORT);
					client2.connect(InetAddress.getByName(null), SERVER_PORT);

					for (XmlRdtEnvelope pushMessage : pushMessages) {
						xmlRdtManager.pushMessage(CheNaturalKey.get("test-single-client"), pushMessage);
					}
				} catch (Throwable t) {
					LOGGER.error(t.getMessage(), t);
					rememberErrorForLaterAssertion(t);
				} finally {
					try {
						// The wait allows 2000 ms here against 1000 ms for one client.
						if (!clientReceivedPushedMessageLatch.await(2000, TimeUnit.MILLISECONDS)) {
							rememberErrorForLaterAssertion(new AssertionError("pushed messages not received by both clients within 2000 ms"));
						}
					} catch (InterruptedException e) {
						rememberErrorForLaterAssertion(e);
					}
					client1.close();
					client2.close();
					xmlRdtBootstrap.destroy();
				}
			}
		};

		cacheTemplate.initAndExecute();
		assertNoRememberedErrors();
	}

	@NotNull
	private XmlRdtClient createSimpleClient() {
		// Ignores every incoming message and records only transport errors, which is enough for
		// the session-count test.
		return new XmlRdtClient(new XmlRdtClient.ResponseProcessor() {
			@Override
			public void messageReceived(@NotNull XmlRdtEnvelope inReceivedMessage) { /* no-op */ }

			@Override
			public void exceptionCaught(@NotNull Throwable inCause) {
				LOGGER.error(inCause.getMessage(), inCause);
				rememberErrorForLaterAssertion(inCause);
			}
		});
	}

	@NotNull
	private XmlRdtClient createMessageAssertingClient(@NotNull final List<XmlRdtEnvelope> inExpectedMessages,
													  @NotNull final CountDownLatch inMessageReceivedLatch) {
		// The copy lets each client remove expected messages without affecting other clients;
		// remove(0) requires pushed messages to arrive in list order, and an unexpected extra
		// message throws IndexOutOfBoundsException, which is recorded.
		final List<XmlRdtEnvelope> remainingExpectedMessages = new ArrayList<XmlRdtEnvelope>(inExpectedMessages);
		XmlRdtClient client = new XmlRdtClient(new XmlRdtClient.ResponseProcessor() {
			@Override
			public void messageReceived(@NotNull XmlRdtEnvelope inReceivedMessage) {
				try {
					String message = inReceivedMessage.getMessage();
					// Any message containing "1509" is treated as the answer to the 2509 request;
					// it skips the comparison but still counts the latch down.
					boolean isAckMessage = message.contains("1509");
					if (!isAckMessage) {
						assertXmlSimilar(remainingExpectedMessages.remove(0).getMessage(), inReceivedMessage.getMessage());
					}
					if (LOGGER.isInfoEnabled()) {
						LOGGER.info("Client received message " + inReceivedMessage.getMessageId());
					}
				} catch (Throwable t) {
					LOGGER.error(t.getMessage(), t);
					rememberErrorForLaterAssertion(t);
				} finally {
					// Counting down in finally means a failed comparison still advances the latch,
					// so the error is reported through the recorded errors instead of as a
					// timeout.
					inMessageReceivedLatch.countDown();
				}
			}

			@Override
			public void exceptionCaught(@NotNull Throwable inCause) {
				LOGGER.error(inCause.getMessage(), inCause);
				rememberErrorForLaterAssertion(inCause);
			}
		});
		return client;
	}

	// Wraps raw XML in an ASCII envelope; an IOException from setMessage propagates to the test
	// method.
	private XmlRdtEnvelope prepareXmlRdtMessageEnvelope(String inMessage) throws IOException {
		XmlRdtEnvelope xmlRdtEnvelope = new XmlRdtEnvelope(ASCII);
		xmlRdtEnvelope.setMessage(inMessage);
		return xmlRdtEnvelope;
	}

	private static final Logger LOGGER = Logger.getLogger(XmlRdtPushMessageSenderSaTestSuite.class);

}
