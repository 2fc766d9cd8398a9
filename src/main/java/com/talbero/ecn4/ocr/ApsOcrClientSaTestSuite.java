/*
 * End-to-end tests that start the OCR bootstrap and drive its socket server with a local client.
 * setUp writes the enabled, port and provider properties before each method. The tests then either
 * check that the bootstrap initialises, or build a CEDA or CODC event with JAXB, frame it with a
 * CRLF header block and send it over loopback to port 14100. runOcrAsyncClient waits on a latch
 * for acknowledgements and checks that each ack's msgid attribute matches the MESSAGE-ID header
 * that was sent. Failures inside callbacks and templates are collected with
 * rememberErrorForLaterAssertion and raised afterwards by assertNoRememberedErrors, so teardown
 * still runs.
 */
package com.talbero.ecn4.ocr;

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.primitives.Bytes;
import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.Ecn4MuleTestCase;
import com.talbero.ecn4.Ecn4TestBootstrap;
import com.talbero.ecn4.beans.CEDA;
import com.talbero.ecn4.beans.CODC;
import com.talbero.ecn4.beans.CameraViewType;
import com.talbero.ecn4.beans.ContainerScanElemType;
import com.talbero.ecn4.beans.CraneContainerPositionType;
import com.talbero.ecn4.beans.CraneContainerScanElemType;
import com.talbero.ecn4.beans.CraneType;
import com.talbero.ecn4.beans.ImageElemType;
import com.talbero.ecn4.beans.ImageType;
import com.talbero.ecn4.beans.OCREventMessage;
import com.talbero.ecn4.beans.ObjectFactory;
import com.talbero.ecn4.beans.PlcPositionType;
import com.talbero.ecn4.beans.ScanMatchType;
import com.talbero.ecn4.beans.ScanResultType;
import com.talbero.ecn4.beans.SenderInfoType;
import com.talbero.ecn4.beans.TwistlockStateType;
import com.talbero.ecn4.beans.VesselVoyageType;
import com.talbero.ecn4.ocr.protocol.IOcrEnvelope;
import com.talbero.ecn4.ocr.protocol.aps.ApsEnvelope;
import com.talbero.ecn4.util.Ecn4XmlFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.InetAddress;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;

import junit.framework.TestCase;

import org.apache.log4j.Logger;
import org.apache.mina.core.buffer.IoBuffer;
import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.xpath.XPath;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.BeforeMethod;
import org.testng.annotations.Test;

/**
 * Tests an APS OCR client talking to the OCR server.
 *
 */
@SuppressWarnings("MagicNumber")
@Test
public final class ApsOcrClientSaTestSuite extends Ecn4MuleTestCase {
	/**
	 * Port the client connects to; kept as a string because it goes straight into a system
	 * property and is parsed with Integer.valueOf for the client.
	 */
	private static final String PORT = "14100";
	/**
	 * Same key strings that Ecn4OcrBootstrap looks up for its port and provider settings.
	 */
	private static final String COM_NAVIS_ECN4_OCR_PORT = "com.talbero.ecn4.ocr.PORT";
	private static final String COM_NAVIS_ECN4_OCR_PROVIDER = "com.talbero.ecn4.ocr.PROVIDER";

	/**
	 * Runs before each test method; the three properties are set after super.setUp() so they are
	 * in place before any bootstrap in the test is initialised.
	 */
	@Override
	@BeforeMethod
	protected void setUp() throws Exception {
		super.setUp();
		System.setProperty("com.talbero.ecn4.ocr.ENABLED", "true");
		System.setProperty(COM_NAVIS_ECN4_OCR_PORT, PORT);
		System.setProperty(COM_NAVIS_ECN4_OCR_PROVIDER, "APS");
	}

	/**
	 * Checks that the {@link Ecn4OcrBootstrap} initializes the OCR server.
	 */
	@Test
	public void testOcrServerHandler() {
		final Ecn4Bootstrap ecn4Bootstrap = new Ecn4TestBootstrap();
		final Ecn4OcrBootstrap ocrBootstrap = new Ecn4OcrBootstrap(ecn4Bootstrap);
		// The general bootstrap is initialised first because the OCR bootstrap's initService reads
		// its context and app settings through it.
		ecn4Bootstrap.init();
		ocrBootstrap.init();

		// Assertion failures are remembered instead of thrown, so the finally block always
		// destroys both bootstraps in reverse order of init; the error is raised after teardown.
		try {
			assertTrue("OCR Server not initialized", ocrBootstrap.isInitialized());
		} catch (Throwable t) {
			LOGGER.error(t.getMessage(), t);
			rememberErrorForLaterAssertion(t);
		} finally {
			ocrBootstrap.destroy();
			ecn4Bootstrap.destroy();
		}

		assertNoRememberedErrors();
	}

	/**
	 * Simulates OCR Client sending multiple spreader state status event
	 * to OCR Handler and bootstrap will utilize one or more of pojo handlers
	 * ({@link com.talbero.ecn4.beans.ObjectFactory}) 's to transform the payload
	 * and triggers cache event.
	 */
	@Test
	public void testSpreaderStateStatus() {
		final CacheTemplate template = new CacheTemplate() {
			@Override
			protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) {
				try {
					final List<ApsMessage> apsMessages = Lists.newArrayList();
					// The same one-element list is passed as both the sent and the expected
					// messages, and runOcrAsyncClient accepts exactly one expected message.
					apsMessages.add(createCedaMessage());

					// message will be sent to aps server running on 14100
					runOcrAsyncClient(Integer.valueOf(PORT), apsMessages, apsMessages);
				} catch (Throwable t) {
					LOGGER.error(t.getMessage(), t);
					rememberErrorForLaterAssertion(t);
				}
			}
		};

		template.initAndExecute();
		assertNoRememberedErrors();
	}

	/**
	 * Simulates OCR Client sending a crane container image event
	 * to OCR Handler and bootstrap will utilize one or more of pojo handlers
	 * ({@link com.talbero.ecn4.beans.ObjectFactory}) 's to transform the payload
	 * and triggers cache event.
	 */
	@Test
	public void testCraneContainerImageEvent() {
		final CacheTemplate template = new CacheTemplate() {
			@Override
			protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) {
				try {
					final List<ApsMessage> apsMessages = Lists.newArrayList();
					// As in the spreader test, one CODC message is both sent and expected, so
					// exactly one acknowledgement is awaited.
					apsMessages.add(createCodcMessage());

					// message will be sent to aps server running on 14100
					runOcrAsyncClient(Integer.valueOf(PORT), apsMessages, apsMessages);
				} catch (Throwable t) {
					LOGGER.error(t.getMessage(), t);
					rememberErrorForLaterAssertion(t);
				}
			}
		};

		template.initAndExecute();
		assertNoRememberedErrors();
	}

	/**
	 * Connects to localhost, sends each message as an APS envelope, then blocks until one
	 * acknowledgement per expected message has arrived or 60 s pass, and closes the connection.
	 */
	private void runOcrAsyncClient(final int inPort, @NotNull final List<ApsMessage> inClientMessages,
	                               @NotNull final List<ApsMessage> inExpectedMessages)
			throws IOException, InterruptedException {

		// One count per expected acknowledgement; messageReceived counts down once per received
		// message whether its checks pass or fail.
		final CountDownLatch latch = new CountDownLatch(inExpectedMessages.size());

		final OcrClient client = new OcrClient(new OcrClient.ResponseProcessor(){

			@Override
			public void messageReceived(@NotNull final IOcrEnvelope inReceivedMessage) {
				try {
					// The ack payload is parsed as XML and searched for the first status and msgid
					// attributes anywhere in the document.
					final String ackaMessage = inReceivedMessage.getMessagePayload();
					// assert ack message id
					final Document document = Ecn4XmlFactory.buildDocument(new StringReader(ackaMessage), false);
					final String statusXpath = "//@status";
					final String msgIdXpath = "//@msgid";

					// XPath.selectSingleNode:
					// A utility method to allow one to just evaluate a single expression and get the Java object that the
					// expression returns. This is useful if an expression does not return Nodes, if only one Node is required,
					// or to simply query a single element.
					final Attribute messageStatus = (Attribute) XPath.selectSingleNode(document, statusXpath);
					TestCase.assertNotNull("message status not found", messageStatus);

					final Attribute messageId = (Attribute) XPath.selectSingleNode(document, msgIdXpath);
					TestCase.assertNotNull("message id not found", messageId);
					final String msgid = messageId.getValue();

					// getOnlyElement throws unless the expected list holds exactly one message;
					// that error is caught below and remembered like an assertion failure.
					final ApsMessage apsMessage = Iterables.getOnlyElement(inExpectedMessages);
					final byte[] headers = apsMessage.getHeaders();
					final String headerString = new String(headers);
					// Lines are split on CRLF, then each on the colon; only two-part lines are
					// checked, so the bare message-name line is skipped and split drops the
					// trailing empty lines. For MESSAGE-ID:1234 the pair is MESSAGE-ID and 1234,
					// and 1234 must equal the ack's msgid.
					final String[] headerStringArray = headerString.split("\r\n");
					for (String header : headerStringArray) {
						final String[] pair = header.split(":");
						if (pair != null && pair.length == 2) {
							final String name = pair[0];
							final String value = pair[1];
							if("MESSAGE-ID".equalsIgnoreCase(name)){
								TestCase.assertEquals("message id not equal", msgid, value);
							}
						}
					}


				} catch (Throwable t) {
					LOGGER.error(t.getMessage(), t);
					rememberErrorForLaterAssertion(t);
				} finally {
					// Counting down in finally releases the waiting sender even when a check
					// fails.
					latch.countDown();
				}
			}

			@Override
			public void exceptionCaught(@NotNull final Throwable inCause) {
				LOGGER.error(inCause.getMessage(), inCause);
				rememberErrorForLaterAssertion(inCause);
			}
		});

		try {
			// getByName(null) yields the loopback address, so only a server on the same machine is
			// reached.
			client.connect(InetAddress.getByName(null), inPort);
			for (ApsMessage inClientMessage : inClientMessages) {
				// A fresh builder per message; IoBuffer.wrap shares the payload array rather than
				// copying it.
				final ApsEnvelope.Builder builder = ApsEnvelope.builder();
				builder.addMessageHeaders(inClientMessage.getHeaders());
				builder.addMessagePayload(IoBuffer.wrap(inClientMessage.getPayload()));
				final IOcrEnvelope ocrEnvelope = builder.build();
				client.send(ocrEnvelope);
			}
		} finally {
			// wait for the expected acknowledgements before closing; missing ones fail the test
			if (!latch.await(60, TimeUnit.SECONDS)) {
				rememberErrorForLaterAssertion(new AssertionError("acknowledgement not received within 60 s"));
			}
			// The close happens only after the wait, even when connect or send threw.
			client.close();
		}
	}

	/**
	 * Builds a CEDA spreader-state event with id 1234; the header is made after marshalling
	 * because its CONTENT-LENGTH is the marshalled byte count.
	 */
	private ApsMessage createCedaMessage() {
		final String messageId = "1234";

		// Create a sample object xml file..
		final ObjectFactory objectFactory = new ObjectFactory();
		final CEDA ceda = objectFactory.createCEDA();
		ceda.setMsgid(messageId);
		ceda.setMsgtime(TIME);
		ceda.setTranid("123456");
		ceda.setEventTime(TIME);
		ceda.setVendor(VENDER);

		final CraneType crane = objectFactory.createCraneType();
		crane.setName("Crane01");
		ceda.setCrane(crane);

		// Sender Information
		final SenderInfoType senderInfo = objectFactory.createSenderInfoType();
		ceda.setSender(senderInfo);

		// container spreader
		createCedaSpreaderMessage(4, ceda, objectFactory);

		// marshall the object
		final byte[] payload = marshallPayload(ceda);

		// Content length and message header
		final String contentLength = String.valueOf(payload.length);
		final String headerString = createMessageHeader("CEDA", messageId, contentLength);
		// getBytes uses the platform charset; every header character here is ASCII, so the byte
		// count equals the character count.
		final byte[] headers = headerString.getBytes();

		final ApsMessage apsMessage = new ApsMessage(headers, payload);
		return apsMessage;
	}

	/**
	 * Appends numbered spreaders to the list returned by getSpreader, relying on JAXB list getters
	 * returning the live list; for 4 spreaders the names run name-1 to name-4 and the weights 1 to
	 * 4.
	 */
	private void createCedaSpreaderMessage(final int inNumberOfSpreader, @NotNull final CEDA inCeda,
	                                       @NotNull final ObjectFactory inObjectFactory) {

		final List<CEDA.Spreader> spreaderList = inCeda.getSpreader();
		for (int i = 1; i <= inNumberOfSpreader; i++) {
			final CEDA.Spreader spreader = inObjectFactory.createCEDASpreader();
			spreader.setName(String.format("name-%s", i));
			spreader.setArea(String.format("area-%s", i));

			final CEDA.Spreader.State state = inObjectFactory.createCEDASpreaderState();
			state.setLanded(true);
			state.setSize("SINGLE20");
			state.setWeight(BigInteger.valueOf(i));
			state.setAdjPosition(createPlcPosition(inObjectFactory));
			// createPlcPosition returns a new object per call, so the adjusted and raw positions
			// are separate instances with equal values.
			state.setRawPosition(createPlcPosition(inObjectFactory));
			state.setTwistlock(TwistlockStateType.LOCKED);

			spreader.setState(state);

			spreaderList.add(spreader);
		}
	}

	/**
	 * Builds a CODC container-scan event with id 9999999: 5 spreaders, each with 4 scans of 4
	 * images, so 20 scans and 80 images go into one payload.
	 */
	private ApsMessage createCodcMessage() {
		final ObjectFactory objectFactory = new ObjectFactory();
		final CODC codc = objectFactory.createCODC();

		final String messageId = "9999999";
		codc.setMsgid(messageId);
		codc.setMsgtime(TIME);
		codc.setTranid("123456");
		codc.setVendor(VENDER);

		final CraneType craneType = objectFactory.createCraneType();
		craneType.setName("Crane02");
		codc.setCrane(craneType);

		final SenderInfoType senderInfoType = objectFactory.createSenderInfoType();
		codc.setSender(senderInfoType);

		final VesselVoyageType vesselVoyageType = createVesselVoyageType(objectFactory);
		codc.setVesselVoyage(vesselVoyageType);

		// container spreader
		createCodcSpreaderMessage(5, codc, objectFactory);

		// marshall the object
		final byte[] payload = marshallPayload(codc);

		// Content length and message header
		final String contentLength = String.valueOf(payload.length);
		final String headerString = createMessageHeader("CODC", messageId, contentLength);
		final byte[] headers = headerString.getBytes();

		final ApsMessage apsMessage = new ApsMessage(headers, payload);
		return apsMessage;
	}

	private VesselVoyageType createVesselVoyageType(@NotNull final ObjectFactory inObjectFactory) {

		final VesselVoyageType vesselVoyageType = inObjectFactory.createVesselVoyageType();
		vesselVoyageType.setVessel("vessel2");
		vesselVoyageType.setVoyage("voyage2");

		return vesselVoyageType;
	}


	private void createCodcSpreaderMessage(final int inNumberOfSpreader,
	                                       @NotNull final CODC inCodc, @NotNull final ObjectFactory inObjectFactory) {
		final List<CODC.Spreader> spreaderList = inCodc.getSpreader();
		for (int i = 1; i <= inNumberOfSpreader; i++) {
			final CODC.Spreader spreader = inObjectFactory.createCODCSpreader();
			spreader.setName(String.format("name-%s", i));
			spreader.setArea(String.format("area-%s", i));

			// Each spreader gets its own 4 scans, appended in place to the spreader's container
			// list.
			createContainerScane(4, spreader, inObjectFactory);

			spreaderList.add(spreader);
		}
	}

	private void createContainerScane(final int inNumberOfScans, @NotNull final CODC.Spreader inSpreader,
	                                  @NotNull final ObjectFactory inObjectFactory) {

		final List<CraneContainerScanElemType> containerScanList = inSpreader.getContainer();
		for (int i = 1; i <= inNumberOfScans; i++) {
			final CraneContainerScanElemType craneContainerScan = inObjectFactory.createCraneContainerScanElemType();
			// Every scan carries identical values, including the class-wide TIME as its scan time.
			craneContainerScan.setConfidence(5);
			craneContainerScan.setLength("20");
			craneContainerScan.setNumber("12345");
			craneContainerScan.setScantime(TIME);
			craneContainerScan.setSizeType("size");
			craneContainerScan.setExpected(ScanMatchType.EXACT_MATCH);
			craneContainerScan.setScan(ScanResultType.FULL_READ);
			craneContainerScan.setSpreaderPosition(CraneContainerPositionType.SINGLE);

			// images
			createImages(4, craneContainerScan, inObjectFactory);

			containerScanList.add(craneContainerScan);

		}
	}

	private void createImages(final int inNumberOfImages,
	                          @NotNull final CraneContainerScanElemType inCraneContainerScan,
	                          @NotNull final ObjectFactory inObjectFactory) {
		// The Images holder is attached to the scan first; the list returned by getImage is then
		// filled in place.
		final ContainerScanElemType.Images images = inObjectFactory.createContainerScanElemTypeImages();
		inCraneContainerScan.setImages(images);

		final List<ImageElemType> imageList = images.getImage();
		for (int i = 1; i <= inNumberOfImages; i++) {
			final ImageElemType image = inObjectFactory.createImageElemType();
			image.setCamera("front");
			image.setConfidence(9L);
			image.setDistance(2.50);
			image.setType(ImageType.IMAGE);
			image.setUrl("http://localhost:1024/view/image.jpg");
			image.setView(CameraViewType.TOP);

			imageList.add(image);
		}
	}

	@NotNull
	private PlcPositionType createPlcPosition(@NotNull final ObjectFactory inObjectFactory) {
		final PlcPositionType plcPosition = inObjectFactory.createPlcPositionType();
		// Fixed hoist 85 and trolley 2025; new BigDecimal(int) gives values of scale 0.
		plcPosition.setHoist(new BigDecimal(85));
		plcPosition.setTrolley(new BigDecimal(2025));
		return plcPosition;
	}

	/**
	 * <ul>
	 * <li>MESSAGE-NAME\r\n</li>
	 * <li>SITE:WUT\r\n</li>
	 * <li>VERSION:4.0.0\r\n</li>
	 * <li>MESSAGE-ID:25e4f831-b769-1XdTM2yLK4E\r\n</li>
	 * <li>CONTENT-LENGTH:2777\r\n</li>
	 * <li>\r\n</li>
	 * </ul>
	 *
	 * @param inMessageName   Name of a message
	 * @param inMessageId     ID of the message (any big number)
	 * @param inContentLength Length of a payload.
	 */
	@NotNull
	private static String createMessageHeader(@NotNull final String inMessageName,
	                                          @NotNull final String inMessageId,
	                                          @NotNull final String inContentLength) {

		// Example: "CEDA", "1234", "812" give the lines CEDA, SITE:WUT, VERSION:4.0.0,
		// MESSAGE-ID:1234 and CONTENT-LENGTH:812, each ending in CRLF, then an empty CRLF line
		// that closes the header block.
		final String header = inMessageName + "\r\n"
				+ "SITE:WUT\r\n"
				+ "VERSION:4.0.0\r\n"
				+ "MESSAGE-ID:" + inMessageId + "\r\n"
				+ "CONTENT-LENGTH:" + inContentLength + "\r\n"
				+ "\r\n";
		return header;
	}


	/**
	 * Create a byte array payload  {@code OCREventMessage} object.
	 *
	 * @param inEventMessage event message to marshal
	 * @return bytes
	 */
	@NotNull
	private byte[] marshallPayload(@NotNull final OCREventMessage inEventMessage) {

		final ByteArrayOutputStream bout = new ByteArrayOutputStream();
		try {
			// A new Marshaller per call, because Marshaller instances are not thread-safe while
			// the shared JAXBContext is.
			final Marshaller marshaller = JAXB_CONTEXT.createMarshaller();
			marshaller.marshal(inEventMessage, bout);
		} catch (JAXBException jaxbEx) {
			// The checked JAXBException is wrapped so the message builders need no throws clause.
			throw new RuntimeException(jaxbEx);
		}

		return bout.toByteArray();
	}

	/**
	 * Class encapsulating byte arrays of
	 * headers and payload each separate,
	 * plus the complete message as their concatenation.
	 */
	private static class ApsMessage {
		/**
		 * The arrays are stored as given, without copying, so later changes by a caller show
		 * through getHeaders and getPayload.
		 */
		@NotNull
		private final byte[] _headers;
		@NotNull
		private final byte[] _payload;
		@NotNull
		private final byte[] _completeMessage;

		private ApsMessage(@NotNull final byte[] inHeaders, @NotNull final byte[] inPayload) {
			_headers = inHeaders;
			_payload = inPayload;
			// Bytes.concat builds a new array of header bytes followed by payload bytes, so it
			// does not track later changes to either input.
			_completeMessage = Bytes.concat(_headers, _payload);
		}

		@NotNull
		public byte[] getHeaders() {
			return _headers;
		}

		@NotNull
		public byte[] getPayload() {
			return _payload;
		}

		@NotNull
		public byte[] getCompleteMessage() {
			return _completeMessage;
		}
	}

	/**
	 * Captured once when the class loads, so every message built by the suite carries the same
	 * Date.toString() text.
	 */
	private static final String TIME = new Date().toString();

	private static final String VENDER = "APS";

	private static final JAXBContext JAXB_CONTEXT;

	static {
		try {
			// Built from the generated bean package; a failure here surfaces as an
			// ExceptionInInitializerError when the class is first loaded.
			JAXB_CONTEXT = JAXBContext.newInstance("com.talbero.ecn4.beans");
		} catch (JAXBException jaxbEx) {
			throw new RuntimeException(jaxbEx);
		}

	}

	private static final Logger LOGGER = Logger.getLogger(ApsOcrClientSaTestSuite.class);
}
