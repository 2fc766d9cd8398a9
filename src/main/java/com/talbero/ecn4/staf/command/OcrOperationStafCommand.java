package com.talbero.ecn4.staf.command;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.ocr.OcrClient;
import com.talbero.ecn4.ocr.protocol.IOcrEnvelope;
import com.talbero.ecn4.ocr.protocol.aps.ApsEnvelope;
import com.talbero.ecn4.util.Ecn4XmlFactory;
import com.talbero.framework.configuration.setting.AppSettings;
import com.talbero.xpscache.staf.command.IStafCommand;

import java.io.StringReader;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.apache.mina.core.buffer.IoBuffer;
import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.xpath.XPath;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Staf command to handle OCR operations.
 * The given XML message is wrapped in an APS envelope and sent
 * to the OCR port on the local host, then the ACKA replies are checked.
 */
public final class OcrOperationStafCommand implements IStafCommand {

    /**
     * Context supplies the app settings read in the constructor and is kept for the life of the
     * command.
     */
    @NotNull
    private final IEcn4Context _context;

    @NotNull
    private final String _message;
    
    @NotNull
    private final Integer _ocrPort;
    
    /**
     * Setting key for the local OCR port; it is read once, when the command is built.
     */
    private static final String COM_NAVIS_ECN4_OCR_PORT = "com.talbero.ecn4.ocr.PORT";
    private static final String OCR_OPERATION_OK_MSG = "OcrOperation OK";
    private static final String OCR_OPERATION_ARGUMENT_ERR_MSG = "Argument(s) error. Syntax is: OcrOperation(Message)";

    /**
     * Creates a command sending the given OCR message.
     * 
     * @param inMessage An OCR message in XML
     * @param inContext A valid ECN context
     * @return A valid command
     */
    @NotNull
    public static OcrOperationStafCommand createCommand(@NotNull final String inMessage, @NotNull final IEcn4Context inContext) {
        final OcrOperationStafCommand command = new OcrOperationStafCommand(inContext, inMessage);
        return command;
    }

    
    /**
     * Builds the command from parsed STAF parameters; exactly one parameter, the XML message, is
     * accepted.
     */
    @NotNull
    public static OcrOperationStafCommand createCommand(@NotNull final List<String>  inParameters,  @NotNull final IEcn4Context inContext) {
        // Zero or several parameters are rejected, and the caller sees this message instead of a
        // command.
        if (inParameters.size() != 1) {
            throw new IllegalArgumentException(OCR_OPERATION_ARGUMENT_ERR_MSG);
        }
        final OcrOperationStafCommand command = new OcrOperationStafCommand(inContext, inParameters.get(0));
        return command;
    }
    
    private OcrOperationStafCommand(@NotNull final IEcn4Context inContext, @NotNull final String inMessage) {
        _context = inContext;
        _message = inMessage;
        // The port is resolved here, so a missing or non-integer setting fails at creation, before
        // execute runs.
        final AppSettings appSettings = _context.getAppSettings();

        _ocrPort = appSettings.getSetting(COM_NAVIS_ECN4_OCR_PORT).integerValue();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nullable
    public String execute() {
        // Any failure in building or sending is turned into an error string, so callers always get
        // a non-null result.
        try {
            // Wraps the message in an APS envelope.
            final IOcrEnvelope ocrEnvelope = buildOcrMesaage(_message);
            
            // Then run an async client to send the message
            runOcrAsyncClient(ocrEnvelope);
            
        } catch (final Exception e) {
            LOGGER.error(e, e);
            return "OcrOperation Error: " + e.toString();
        }
        return OCR_OPERATION_OK_MSG;
    }

    @NotNull
    public String getMessage() {
        return _message;
    }
    
    /**
     * Creates the header lines of an OCR message.
     * 
     * @param inMessageName the message type
     * @param inMessageId the message id
     * @param inContentLength the payload length in bytes
     * 
     * @return the header text
     */
    private String createMessageHeader(@NotNull final String inMessageName, @NotNull final String inMessageId, @NotNull final String inContentLength) {
        // Each header line ends in CRLF, and a blank line (CRLF CRLF) closes the header block
        // before the payload. SITE and VERSION are fixed values.
        final String header = inMessageName 
                + "\r\n" 
                + "SITE:WUT" 
                + "\r\n" 
                + "VERSION:4.0.0" 
                + "\r\n" 
                + "MESSAGE-ID:" + inMessageId 
                + "\r\n" 
                + "CONTENT-LENGTH:"  + inContentLength
                + "\r\n\r\n";
        return header;
    }
    
    
    /**
     * Builds an envelope message from a given string payload.
     * 
     * @param inPayload a string payload, in XML
     * 
     * @return The message in an envelope 
     * @throws JDOMException If payload cannot be parsed
     */
    private IOcrEnvelope buildOcrMesaage(@NotNull final String inPayload) throws JDOMException {

        // Parsing first means a payload that is not well-formed XML fails here with JDOMException
        // and nothing is sent.
        final Document document = Ecn4XmlFactory.buildDocument(new StringReader(inPayload), false);

        final Element rootElement = document.getRootElement();
        
        // The root element name becomes the first header line, the message type; for a CODA root
        // the header starts with "CODA".
        final String ocrMsgType = rootElement.getName();
        
        // The first msgid attribute anywhere in the document becomes the MESSAGE-ID header.
        final String msgIdXpath = "//@msgid";
        final Attribute messageId = (Attribute) XPath.selectSingleNode(document, msgIdXpath);
        
        final String msgid = messageId.getValue();
        
        // CONTENT-LENGTH counts the encoded bytes, not the characters. Both the header and the
        // payload use the platform default charset, so the two always agree.
        final byte[] messagePayloadAsByteArray = inPayload.getBytes();
        final String headerString = createMessageHeader(ocrMsgType, msgid, String.valueOf(messagePayloadAsByteArray.length));
        final byte[] headersAsByteArray = headerString.getBytes();
        
        final ApsEnvelope.Builder builder = ApsEnvelope.builder();
        builder.addMessageHeaders(headersAsByteArray);
        builder.addMessagePayload(IoBuffer.wrap(messagePayloadAsByteArray));
        return builder.build();

    }
    
    /**
     * Runs the OCR Client, establishes a connection to the local OCR port,
     * sends the message and waits up to 10 seconds for replies.
     * @param inClientMessage the message to send
     * @throws UnknownHostException
     * @throws InterruptedException
     */
    private void runOcrAsyncClient(@NotNull IOcrEnvelope inClientMessage) throws UnknownHostException, InterruptedException {

        // The count of 10 means the wait ends after ten replies have been handled or after the
        // timeout, whichever comes first.
        final CountDownLatch latch = new CountDownLatch(10); 
        
        final OcrClient client = new OcrClient(new OcrClient.ResponseProcessor() {

            @Override
            public void messageReceived(@NotNull IOcrEnvelope inReceivedMessage) {

                // Every reply counts the latch down in finally, even when parsing fails, so a bad
                // reply cannot make the sender wait longer.
                try {
                    final String ackaMessage = inReceivedMessage.getMessagePayload();
                    final Document document = Ecn4XmlFactory.buildDocument(new StringReader(ackaMessage), false);

                    final String statusXpath = "//@status";
                    final String msgIdXpath = "//@msgid";

                    final Attribute messageStatus = (Attribute) XPath.selectSingleNode(document, statusXpath);

                    // A missing status is only logged; the message ID check below still runs.
                    if (messageStatus == null) {
                        LOGGER.warn("OcrOperation ACKA status missing");
                    }

                    final Attribute messageId = (Attribute) XPath.selectSingleNode(document, msgIdXpath);

                    if (messageId == null) {
                        LOGGER.warn("OcrOperation ACKA message ID missing");
                    } else {
                        final String msgid = messageId.getValue();

                        final byte[] headers = inReceivedMessage.getMessageHeadersAsByteArray();
                        final String headerString = new String(headers);
                        // Headers are split into CRLF lines and then into NAME:VALUE. A line
                        // holding more than one colon gives more than two parts and is skipped.
                        final String[] headerStringArray = headerString.split("\r\n");
                        for (final String header : headerStringArray) {
                            String[] pair = header.split(":");
                            if (pair != null && pair.length == 2) {
                                final String name = pair[0];
                                final String value = pair[1];
                                // The name and the ID are both compared case-insensitively. A
                                // mismatch is only logged and does not fail the command.
                                if ("MESSAGE-ID".equalsIgnoreCase(name) && !msgid.equalsIgnoreCase(value)) {
                                    LOGGER.warn(String.format("OcrOperation ACKA msg ID mismatch: %s/%s", msgid, value));
                                }
                            }
                        }
                    }
                    
                } catch (Throwable t) {
                    LOGGER.error(t.getMessage(), t);
                }
                finally {
                    latch.countDown();
                }
                
            }

            // Transport errors are only logged and do not count down the latch, so they leave the
            // wait to the timeout.
            @Override
            public void exceptionCaught(@NotNull Throwable inCause) {
                LOGGER.error(inCause.getMessage(), inCause);
            }
        });
        
        try {
            // A null host name resolves to the loopback address, so the message only ever goes to
            // the local machine.
            client.connect(InetAddress.getByName(null), _ocrPort);
            client.send(inClientMessage);
        }
        finally {
            // The wait runs even when connect or send throws, and close always follows it. The
            // wait result is ignored, so a timeout still lets execute report OK.
            latch.await(10, TimeUnit.SECONDS);
            client.close();
        }

    }
    
    
    
    private static final Logger LOGGER = Logger.getLogger(OcrOperationStafCommand.class);
}
