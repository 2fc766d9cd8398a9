package com.talbero.ecn4.xmlrdt.impl;

import com.talbero.ecn4.util.Ecn4Util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.apache.mina.core.buffer.BufferDataException;
import org.apache.mina.core.buffer.IoBuffer;
import org.intellij.lang.annotations.Language;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Length is 2 bytes
 * 2 bytes of message ID constant 8001
 * the rest is XML string
 * and last is 1 byte trailer
 */
public final class XmlRdtEnvelope {
    static XmlRdtEnvelope createFromFullMessage(@NotNull byte[] inRawMessage) throws IOException {
        XmlRdtEnvelope result = new XmlRdtEnvelope();
        result.fromByteBuffer(IoBuffer.wrap(inRawMessage));
        return result;
    }

    public XmlRdtEnvelope() {
        this("US-ASCII");
    }

    public XmlRdtEnvelope(@NotNull String inCharacterEncoding) {
        _characterEncoding = inCharacterEncoding;
    }

    public void fromByteBuffer(@NotNull IoBuffer inByteBuffer) throws IOException {
        InputStream in = inByteBuffer.asInputStream();
        fromStream(in);
    }

    /**
     * Reads one envelope (header, XML payload and trailer) from the stream.
     *
     * @param inStream - stream to read the envelope from
     * @throws IOException if the header is corrupted or the stream ends early
     */
    public void fromStream(@NotNull InputStream inStream) throws IOException {

        // step 1 - read the header, 4 bytes
        byte[] tempArray = new byte[HEADER_FIELD_SIZE];
        readFromStream(inStream, tempArray, 0, HEADER_FIELD_SIZE);

        // step 2 - validate the header and read the rest of the message
        int messageID = getMessageId(tempArray);
        if (messageID != MESSAGE_ID) {
            String message = String.format("Incoming corrupted XMLRDT message ID >%d<, valid ID >%d<, header >%s<", messageID, MESSAGE_ID, Ecn4Util.toHexString(tempArray));
            throw new IOException(message);
        }
        int messageLength = getMessageLength(tempArray);
        if (messageLength < 0 || messageLength > MAX_XML_MSG_LENGTH) {
            String message = String.format("Incoming corrupted XMLRDT message lists its length >%d<, max length >%d<, header >%s<", messageLength, MAX_XML_MSG_LENGTH, Ecn4Util.toHexString(tempArray));
            throw new IOException(message);
        }

        int fullMessageLength = HEADER_FIELD_SIZE + messageLength + TRAILER_FIELD_SIZE;
        _fullMessageAsByteArray = new byte[fullMessageLength];

        System.arraycopy(tempArray, 0, _fullMessageAsByteArray, 0, HEADER_FIELD_SIZE);

        readFromStream(inStream, _fullMessageAsByteArray, HEADER_FIELD_SIZE, messageLength + TRAILER_FIELD_SIZE);

    }

    public void toStream(@NotNull OutputStream inWriter) throws IOException {
        inWriter.write(_fullMessageAsByteArray);
    }

    /**
     * @return the XML payload decoded with the configured character encoding, with characters
     *         illegal in XML 1.0 removed.
     */
    @NotNull
    @Language("XML")
    public String getMessage() {
        try {
            int messageLength = getMessageLength();
            String message = new String(_fullMessageAsByteArray, HEADER_FIELD_SIZE, messageLength, _characterEncoding);

            // filter out characters that are illegal in XML 1.0
            message = ILLEGAL_XML10_CHARACTERS.matcher(message).replaceAll("");
            return message;
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    @NotNull
    public byte[] getFullMessageAsByteArray() {
        byte[] fullMessageBytes = new byte[_fullMessageAsByteArray.length];
        System.arraycopy(_fullMessageAsByteArray, 0, fullMessageBytes, 0, _fullMessageAsByteArray.length);
        return fullMessageBytes;
    }

    /**
     * @param inString XML message; it is encoded with the configured character encoding
     * @throws IOException
     */
    public void setMessage(@NotNull @Language("XML") String inString) throws IOException {

        // filter out characters that are illegal in XML 1.0
        inString = ILLEGAL_XML10_CHARACTERS.matcher(inString).replaceAll("");

        byte[] tempArray = inString.getBytes(_characterEncoding);
        setMessage(tempArray);

    }

    private void setMessage(@NotNull byte[] inMessage) {
        int arraySize = HEADER_FIELD_SIZE + inMessage.length + TRAILER_FIELD_SIZE;
        _fullMessageAsByteArray = new byte[arraySize];
        setShortValue(_fullMessageAsByteArray,
                0,
                MESSAGE_ID_FIELD_SIZE + inMessage.length);
        setShortValue(_fullMessageAsByteArray,
                LENGTH_FIELD_SIZE,
                MESSAGE_ID);
        System.arraycopy(inMessage, 0, _fullMessageAsByteArray, HEADER_FIELD_SIZE, inMessage.length);
        _fullMessageAsByteArray[arraySize - 1] = TRAILER_BYTE;
    }

    public int getMessageLength() {
        int messageLength = getMessageLength(_fullMessageAsByteArray);
        return messageLength;
    }

    public int getMessageId() {
        int messageID = getMessageId(_fullMessageAsByteArray);
        return messageID;
    }

    private static int getMessageLength(@Nullable byte[] inArray) {
        return getShortValue(inArray, 0) - 2;
    }

    private static int getMessageId(@Nullable byte[] inArray) {
        return getShortValue(inArray, 2);
    }

    private static int getShortValue(@Nullable byte[] inArray, int inOffset) {
        if (null == inArray || inArray.length < inOffset + 2) {
            return 0;
        }
        int messageSize = ((0xff & inArray[inOffset]) << 8) + (0xff & inArray[inOffset + 1]);
        return messageSize;
    }

    private static void setShortValue(@NotNull byte[] inArray, int inOffset, int inValue) {
        inArray[inOffset] = (byte) ((((long) inValue) & 0xFF00) >> 8);
        inArray[inOffset + 1] = (byte) (inValue & 0xFF);

    }

    @NotNull
    public String getSocketInfo() {
        return _socketInfo;
    }

    public void setSocketInfo(@NotNull String inSocketInfo) {
        _socketInfo = inSocketInfo;
    }

    @NotNull
    private byte[] _fullMessageAsByteArray;
    @NotNull
    private final String _characterEncoding;
    @NotNull
    private String _socketInfo = "";

    private final static int LENGTH_FIELD_SIZE = 2;
    private final static int MESSAGE_ID_FIELD_SIZE = 2;
    private final static int TRAILER_FIELD_SIZE = 1;
    private final static int HEADER_FIELD_SIZE = LENGTH_FIELD_SIZE + MESSAGE_ID_FIELD_SIZE;

    private final static short MESSAGE_ID = 8001;
    private final static byte TRAILER_BYTE = (byte) 0xFF;

    private static final int MAX_XML_MSG_LENGTH = 20000;

    private static final Logger LOGGER = Logger.getLogger(XmlRdtEnvelope.class);

    /**
     * Matches every character outside the set allowed by XML 1.0.
     */
    public static final Pattern ILLEGAL_XML10_CHARACTERS = Pattern.compile("[^" +
            "\u0009\r\n" +
            "\u0020-\uD7FF" +
            "\uE000-\uFFFD" +
            "\uD800\uDC00-\uDBFF\uDFFF" +
            "]");

    public static int getNumberOfXmlRdtEnvelopesInBuffer(@NotNull IoBuffer inByteBuffer) {
        int discoveredWholeXmlRdtEnvelopesInBuffer = 0;
        int bytesInBuffer = inByteBuffer.remaining();
        int byteOffset = 0;
        while(bytesInBuffer >= LENGTH_FIELD_SIZE) {
            // read message size without moving the buffer position
            int dataSize = inByteBuffer.getUnsignedShort(inByteBuffer.position() + byteOffset) - MESSAGE_ID_FIELD_SIZE; // minus 2 bytes for message id
            if (dataSize < 0 || dataSize > MAX_XML_MSG_LENGTH) {
                throw new BufferDataException("Illegal message length: " + dataSize);
            }
            // add header fields length
            int oneXmlRdtEnvelopeSize = HEADER_FIELD_SIZE + dataSize + TRAILER_FIELD_SIZE;
            if (bytesInBuffer >= oneXmlRdtEnvelopeSize) {
                // fully contained envelope
                ++discoveredWholeXmlRdtEnvelopesInBuffer;
            }
            if (bytesInBuffer <= oneXmlRdtEnvelopeSize) {
                break;
            } else {
                bytesInBuffer -= oneXmlRdtEnvelopeSize;
                byteOffset += oneXmlRdtEnvelopeSize;
            }
        }
        return discoveredWholeXmlRdtEnvelopesInBuffer;
    }

    private static void readFromStream(@NotNull InputStream inStream, byte[] inArray, int inOffset, int inBytesToRead) throws IOException {
        while (inBytesToRead > 0) {
            int bytesRead = inStream.read(inArray, inOffset, inBytesToRead);
            if (bytesRead == -1) {
                String message = "Unexpected end of stream";
                LOGGER.error(message);
                throw new IOException(message);
            }
            inBytesToRead = inBytesToRead - bytesRead;
            inOffset = inOffset + bytesRead;
        }
    }
}
