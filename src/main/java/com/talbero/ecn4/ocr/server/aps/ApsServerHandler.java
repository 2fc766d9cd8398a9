/*
 * Handles APS connections on a MINA session: each incoming envelope's payload is unmarshalled with
 * a shared JAXB context through a reader that has DTD and external entity support turned off, and
 * is then routed by bean type. ACKA and other system messages are only logged. OCR event messages
 * are dispatched to the Mule OCR queue and answered with an ACKA whose status reflects the
 * dispatch outcome. Unreadable payloads are answered with an ACKA ERROR keyed by the envelope's
 * MESSAGE-ID header. Every reply goes through sendAcknowledgementMessage, which marshals into a
 * byte buffer, wraps it in an envelope derived from the request and writes it back on the same
 * session.
 */
package com.talbero.ecn4.ocr.server.aps;

import com.talbero.ecn4.Ecn4RuntimeException;
import com.talbero.ecn4.beans.ACKA;
import com.talbero.ecn4.beans.APSSystemMessage;
import com.talbero.ecn4.beans.OCREventMessage;
import com.talbero.ecn4.esb.mule.Ecn4Endpoints;
import com.talbero.ecn4.esb.mule.MuleUtils;
import com.talbero.ecn4.ocr.messages.aps.MessageFactory;
import com.talbero.ecn4.ocr.protocol.IOcrEnvelope;
import com.talbero.ecn4.ocr.protocol.aps.ApsEnvelope;
import com.talbero.ecn4.ocr.server.IOcrServerHandlerDelegate;
import com.talbero.ecn4.util.Ecn4Util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;

import org.apache.log4j.Logger;
import org.apache.mina.core.session.IoSession;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.mule.api.client.MuleClient;

public final class ApsServerHandler
		implements IOcrServerHandlerDelegate {

	/**
	 * Created once in the constructor and shared by every message; marshallers and unmarshallers
	 * are made from it per call, since JAXB marshallers and unmarshallers are not meant to be
	 * shared across threads.
	 */
	@NotNull
	private final JAXBContext	_jaxbContext;

	/**
	 * The context covers the whole bean package, so a binding problem surfaces here as an
	 * unchecked Ecn4RuntimeException rather than on the first message.
	 */
	public ApsServerHandler() {
		try {
			_jaxbContext = JAXBContext.newInstance("com.talbero.ecn4.beans");
		} catch (JAXBException bindEx) {
			throw new Ecn4RuntimeException(bindEx);
		}
	}

	/**
	 * The message must be an IOcrEnvelope, and on the reply paths an ApsEnvelope, or the casts
	 * throw ClassCastException. A JAXBException raised while writing an acknowledgement propagates
	 * to the caller; system messages and unsupported beans get no reply at all.
	 */
	@Override
	public void messageReceived(@NotNull final IoSession inSession, @NotNull final Object inMessage)
			throws JAXBException {
		// The received message is an envelope wrapping the payload...
		final IOcrEnvelope request = (IOcrEnvelope)inMessage;

		// Extract data from body....
		final byte[] messagePayloadAsByteArray = request.getMessagePayloadAsByteArray();
		// The payload must be a complete XML document for one bean of the com.talbero.ecn4.beans
		// package.
		final ByteArrayInputStream inputStream = new ByteArrayInputStream(messagePayloadAsByteArray);

		// A new unmarshaller per message; a reader creation failure in entityFreeReader also
		// arrives here as a JAXBException, so it takes the same ERROR acknowledgement path as
		// malformed XML.
		final Unmarshaller unmarshaller = _jaxbContext.createUnmarshaller();
		final Object rawMessage;
		try {
			rawMessage = unmarshaller.unmarshal(entityFreeReader(inputStream));
		} catch (JAXBException unmarshalEx) {
			// A payload that cannot be read is answered too: ACKA ERROR under the envelope's MESSAGE-ID.
			LOGGER.error(String.format("unable to read message >%s<", request.toLogString()), unmarshalEx);
			// No bean was read, so the message id comes from the envelope headers and may be null;
			// a fresh buffer is used because none exists yet on this path.
			sendAcknowledgementMessage(new ByteArrayOutputStream(), inSession, messageIdHeader(request), (ApsEnvelope)request,
			                           MessageFactory.AckaMessageStatus.ERROR);
			return;
		}
		// ACKA is tested inside this branch and any other system message is logged as a heartbeat;
		// none of them is acknowledged.
		if (rawMessage instanceof APSSystemMessage) {
			if (LOGGER.isInfoEnabled()) {
				if (rawMessage instanceof ACKA) {
					final ACKA ackMessage = (ACKA)rawMessage;
					if (LOGGER.isInfoEnabled()) {
						LOGGER.info(String.format("received ACKA message (msgId >%s< status >%s<" + "  msgTime >%s<)",
						                          ackMessage.getMsgid(), ackMessage.getStatus(), ackMessage.getMsgtime()));
					}
				} else {
					final APSSystemMessage systemMessage = (APSSystemMessage)rawMessage;
					if (LOGGER.isInfoEnabled()) {
						LOGGER.info(String.format("received heartbeat message (msgId >%s< msgTime >%s<)",
						                          systemMessage.getMsgid(), systemMessage.getMsgtime()));
					}
				}
			}
		} else if (rawMessage instanceof OCREventMessage) {
			final ByteArrayOutputStream bout = new ByteArrayOutputStream();
			final OCREventMessage eventMessage = (OCREventMessage)rawMessage;

			if (LOGGER.isInfoEnabled()) {
				LOGGER.info(String.format("[APS] Received message >%s< with transaction Id >%s<", eventMessage,
				                          eventMessage.getTranid()));
			}

			// The buffer created above is handed down so the acknowledgement is marshalled into
			// it, and it is reset after use.
			processOcrMessage(bout, inSession, eventMessage, (ApsEnvelope)request);
		} else {
			// Beans of any other type in the package are logged and dropped without an
			// acknowledgement.
			LOGGER.error(String.format("received unsupported message >%s<", rawMessage));
		}
	}

	/**
	 * The acknowledgement is sent from the finally block, so an ACKA is attempted whether dispatch
	 * succeeds or fails; OK only means the event was handed to the OCR queue, since
	 * MuleClient.dispatch is a one-way, asynchronous send.
	 */
	private void processOcrMessage(@NotNull final ByteArrayOutputStream inOutByteArrayOutputStream, @NotNull final IoSession inSession,
	                               @NotNull final OCREventMessage inEventMessage, @NotNull final ApsEnvelope inApsEnvelope)
			throws JAXBException {

		// Starts as OK and is downgraded only when obtaining the client or dispatching throws.
		MessageFactory.AckaMessageStatus ackaMessageStatus = MessageFactory.AckaMessageStatus.OK;

		try {
			// -------------------------------------
			// Place Message on Queue for processing
			// -------------------------------------

			final MuleClient dispatcher = MuleUtils.muleClient();

			if (LOGGER.isInfoEnabled()) {
				LOGGER.info(String.format("dispatching ocr message >%s< with transaction Id >%s<", inEventMessage,
				                          inEventMessage.getTranid()));
			}

			// dispatch with no client data, dispatching a pure Java object
			dispatcher.dispatch(Ecn4Endpoints.OCR_QUEUE.toString(), inEventMessage, null);
		} catch (Throwable dispatchEx) {
			// Only the exception's toString is logged, so its stack trace is not recorded here.
			LOGGER.error(String.format("unable to dispatch message >%s< with transaction Id >%s< " +
					                           "encountered the following error '%s'", inEventMessage,
			                           inEventMessage.getTranid(), dispatchEx.toString()));

			ackaMessageStatus = MessageFactory.AckaMessageStatus.ERROR;
		} finally {

			// ---------------------------------------------------
			// Create Acknowledgment message and place on Pipeline
			// ---------------------------------------------------

			sendAcknowledgementMessage(inOutByteArrayOutputStream, inSession, inEventMessage.getMsgid(), inApsEnvelope,
			                           ackaMessageStatus);
		}
	}

	/**
	 * inMessageId may be null when the request had no MESSAGE-ID header, and it is passed
	 * unchanged to MessageFactory. The buffer must be empty on entry, because the envelope payload
	 * is the whole buffer content.
	 */
	private void sendAcknowledgementMessage(@NotNull final ByteArrayOutputStream inOutByteArrayOutputStream,
	                                        @NotNull final IoSession inSession, @Nullable final String inMessageId,
	                                        @NotNull final ApsEnvelope inApsEnvelope, @NotNull final MessageFactory.AckaMessageStatus inAckaMessageStatus)
			throws JAXBException {

		// The finally reset empties the buffer even when marshalling or writing fails, so it is
		// ready for reuse.
		try {
			final Marshaller marshaller = _jaxbContext.createMarshaller();

			// Create Acknowledgement message to send to APS system...
			final APSSystemMessage acka = MessageFactory.createACKAMessage(inMessageId, inAckaMessageStatus, null);

			// Marshall ACKA message to send back to the APS system...
			marshaller.marshal(acka, inOutByteArrayOutputStream);

			if (LOGGER.isInfoEnabled()) {
				LOGGER.info(String.format("[APS] ACKA sent >%s< with msgId >%s< status >%s<", acka, acka.getMsgid(),
				                          inAckaMessageStatus));
			}

			// The reply envelope is built from the request envelope plus the marshalled bytes,
			// under the payload type name ACKA.
			final ApsEnvelope.Builder builder = ApsEnvelope.builder();
			builder.addNewMessagePayload(inApsEnvelope, "ACKA", inOutByteArrayOutputStream.toByteArray());
			final IOcrEnvelope ocrEnvelope = builder.build();

			inSession.write(ocrEnvelope);
		} finally {
			// Output buffer may be reused hence clear
			inOutByteArrayOutputStream.reset();
		}
	}

	/**
	 * A stream reader over the payload that neither processes DTDs nor resolves external entities.
	 */
	@NotNull
	private static XMLStreamReader entityFreeReader(@NotNull final ByteArrayInputStream inInputStream)
			throws JAXBException {
		// A new factory per call; both properties are set before createXMLStreamReader, because
		// they apply to readers created afterwards.
		final XMLInputFactory factory = XMLInputFactory.newInstance();
		factory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
		factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
		try {
			return factory.createXMLStreamReader(inInputStream);
		} catch (XMLStreamException streamEx) {
			// Wrapping the error as a JAXBException lets messageReceived treat a reader failure
			// like any other unreadable payload.
			throw new JAXBException(streamEx);
		}
	}

	/**
	 * The value of the envelope's MESSAGE-ID header, or null when it has none.
	 */
	@Nullable
	private static String messageIdHeader(@NotNull final IOcrEnvelope inEnvelope) {
		// Headers are split on CRLF, and the first line starting with the case-sensitive prefix
		// wins; the value is returned untrimmed, so 'MESSAGE-ID: 42' gives ' 42'.
		for (final String header : inEnvelope.getMessageHeaders().split("\r\n")) {
			if (header.startsWith(MESSAGE_ID_HEADER)) {
				return header.substring(MESSAGE_ID_HEADER.length());
			}
		}
		return null;
	}

	@Override
	public void exceptionCaught(@NotNull final IoSession inSession, @NotNull final Throwable inCause) {
		// Only logs; the session is left open here and no acknowledgement is sent.
		LOGGER.error(Ecn4Util.buildErrorMessage("Uncaught Exception:", inCause), inCause);
	}

	private static final String MESSAGE_ID_HEADER = "MESSAGE-ID:";

	private static final Logger LOGGER = Logger.getLogger(ApsServerHandler.class);
}
