package com.talbero.ecn4.ocr.protocol.aps;

import com.google.common.collect.Maps;
import com.google.common.primitives.Bytes;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Defines a set of headers that prefix the body.
 */
final class Headers {

    /**
     * Keyed by the header name string, so setting the same header twice keeps only the last value.
     */
    @NotNull
    private final Map<String, HeaderValue> _headerValues;
    /**
     * Stays null until buildCompleteHeaders runs; only a built instance returns real bytes from
     * completeHeaders.
     */
    @NotNull
    private byte[] _completeHeaders;

    private Headers() {
        _headerValues = Maps.newHashMap();
    }

    @Nullable
    public HeaderValue name() {

        return _headerValues.get(NAME_AS_STRING);
    }

    /**
     * Set a {@linkplain HeaderValue name} header. The name header has no separator: <code>name\r\n</code>.
     *
     * @param inHeaderValue contains the complete name header
     */
    private void name(@NotNull HeaderValue inHeaderValue) {
        _headerValues.put(NAME_AS_STRING, inHeaderValue);
    }

    @Nullable
    public HeaderValue site() {

        return _headerValues.get(SITE_AS_STRING);
    }

    /**
     * Set a {@linkplain HeaderValue site} header of the form <code>SITE:siteId</code>.
     *
     * @param inHeaderValue contains the complete site header and its value
     */
    private void site(@NotNull HeaderValue inHeaderValue) {
        _headerValues.put(SITE_AS_STRING, inHeaderValue);
    }

    @Nullable
    public HeaderValue version() {

        return _headerValues.get(VERSION_AS_STRING);
    }

    /**
     * Set a {@linkplain HeaderValue version} header of the form <code>VERSION:versionId</code>.
     *
     * @param inHeaderValue contains the complete version header and its value
     */
    private void version(@NotNull HeaderValue inHeaderValue) {
        _headerValues.put(VERSION_AS_STRING, inHeaderValue);
    }

    @Nullable
    public HeaderValue messageId() {

        return _headerValues.get(MESSAGE_ID_AS_STRING);
    }

    /**
     * Set a {@linkplain HeaderValue message-id} header of the form <code>MESSAGE-ID:senderMsgId</code>.
     *
     * @param inHeaderValue contains the complete message-id header and its value
     */
    private void messageId(@NotNull HeaderValue inHeaderValue) {
        _headerValues.put(MESSAGE_ID_AS_STRING, inHeaderValue);
    }

    @Nullable
    public HeaderValue msgId() {

        return _headerValues.get(MSGID_AS_STRING);
    }

    /**
     * Set a {@linkplain HeaderValue msgid} header of the form <code>MSGID:msgId</code>.
     *
     * @param inHeaderValue contains the complete msgid header and its value
     */
    private void msgId(@NotNull HeaderValue inHeaderValue) {
        _headerValues.put(MSGID_AS_STRING, inHeaderValue);
    }

    @Nullable
    public HeaderValue contentLength() {

        return _headerValues.get(CONTENT_LENGTH_AS_STRING);
    }

    /**
     * Set a {@linkplain HeaderValue content-length} header of the form <code>CONTENT-LENGTH:contentLength</code>,
     * where <b>contentLength</b> is the length of the message body.
     *
     * @param inHeaderValue contains the complete content-length header and its value
     */
    private void contentLength(@NotNull HeaderValue inHeaderValue) {
        _headerValues.put(CONTENT_LENGTH_AS_STRING, inHeaderValue);
    }

    /**
     * Emits headers in a fixed order whatever order they were added in, then the CRLF
     * end-of-headers marker. Each stored header already ends in its own CRLF, so the block ends
     * with a blank line.
     */
    private Headers buildCompleteHeaders() {
        byte[] name = safeHeaderValue(name());
        byte[] site = safeHeaderValue(site());
        byte[] version = safeHeaderValue(version());
        byte[] messageId = safeHeaderValue(messageId());
        byte[] msgId = safeHeaderValue(msgId());
        byte[] contentLength = safeHeaderValue(contentLength());
        _completeHeaders = Bytes.concat(name, site, version, messageId, msgId, contentLength, EOH);

        return this;
    }

    /**
     * An absent header adds zero bytes rather than failing, so any subset of headers can be built.
     */
    @NotNull
    private static byte[] safeHeaderValue(@Nullable HeaderValue inHeaderValue) {

        return inHeaderValue != null ? inHeaderValue.completeHeaderAsByteArray() : new byte[0];
    }

    @NotNull
    public byte[] completeHeaders() {

        return _completeHeaders;
    }

    static Builder builder() {
        return new Builder();
    }

    final static class Builder {

        private Builder() {
        }

        /**
         * Each call takes exactly one complete header line; an empty array throws
         * IllegalArgumentException.
         */
        public void add(@NotNull byte[] inCompleteHeader) {
            parseHeader(inCompleteHeader);
        }

        private void parseHeader(@NotNull byte[] inCompleteHeader) {
            if (inCompleteHeader.length <= 0) {
                throw new IllegalArgumentException("Unexpected error parsing stream, header incomplete");
            }
            // Only the first colon splits the line, so a value may itself contain colons. For
            // "SITE:7", the offset is 4, the name is "SITE" and the value is "7".
            int headerSeperatorOffset = Bytes.indexOf(inCompleteHeader, SEPERATOR);

            // A line with no colon at all is treated as the name header, and its whole content
            // serves as both value and complete header.
            if (headerSeperatorOffset == -1) {
                // must be a name header
                HeaderValue headerValue = new HeaderValue(NAME, inCompleteHeader, inCompleteHeader);
                _header.name(headerValue);
            } else {
                // must be the other type
                byte[] nameArray = new byte[headerSeperatorOffset];
                System.arraycopy(inCompleteHeader, 0, nameArray, 0, headerSeperatorOffset);
                // This is the byte count after the colon. For a 6-byte "SITE:7", 6 - (4 + 1) = 1.
                int valueLength = inCompleteHeader.length - (headerSeperatorOffset + 1);
                byte[] valueArray = new byte[valueLength];
                System.arraycopy(inCompleteHeader, headerSeperatorOffset + 1, valueArray, 0, valueLength);
                HeaderValue headerValue = new HeaderValue(nameArray, valueArray, inCompleteHeader);
                if (Arrays.equals(SITE, nameArray)) {
                    _header.site(headerValue);
                } else if (Arrays.equals(VERSION, nameArray)) {
                    _header.version(headerValue);
                } else if (Arrays.equals(MESSAGE_ID, nameArray)) {
                    _header.messageId(headerValue);
                } else if (Arrays.equals(MSGID, nameArray)) {
                    _header.msgId(headerValue);
                } else if (Arrays.equals(CONTENT_LENGTH, nameArray)) {
                    _header.contentLength(headerValue);
                } else {
                    // is an unexpected name
                    LOGGER.error(String.format("unexpected error parsing header >%s<", new String(inCompleteHeader)));
                }
            }
        }

        /**
         * Set a {@linkplain HeaderValue name} header built as <code>name\r\n</code>.
         *
         * @param inMessageName message name for a byte array body
         * @throws IllegalArgumentException if {@link UnsupportedEncodingException} is thrown
         */
        public void name(@NotNull String inMessageName) {
            try {
                // The stored name carries its trailing CRLF, so build copies it out as one
                // complete line.
                byte[] completeHeader = Bytes.concat(inMessageName.getBytes(ENCODING), EOH);
                HeaderValue headerValue = new HeaderValue(NAME, completeHeader, completeHeader);
                _header.name(headerValue);
            } catch (UnsupportedEncodingException ioe) {
                throw new IllegalArgumentException("unable to set the message name", ioe);
            }
        }

        /**
         * Returns -1 when no content-length header has been set. A value that is not an integer
         * after trimming throws NumberFormatException.
         */
        public int contentLength() {
            HeaderValue value = _header.contentLength();
            if (value == null) {

                return -1;
            }
            String contentLengthString = value.valueAsString().trim();

            return Integer.parseInt(contentLengthString);
        }

        /**
         * Copies every header except content-length from inHeaders into this builder, then sets
         * content-length to inNewContentLength. For 42, the complete header is
         * "CONTENT-LENGTH:42\r\n".
         */
        public void contentLength(@NotNull Headers inHeaders, int inNewContentLength) {
            HeaderValue nameValue = inHeaders.name();
            if (nameValue != null) {
                _header.name(nameValue);
            }
            HeaderValue siteValue = inHeaders.site();
            if (siteValue != null) {
                _header.site(siteValue);
            }
            HeaderValue versionValue = inHeaders.version();
            if (versionValue != null) {
                _header.version(versionValue);
            }
            HeaderValue messageIdValue = inHeaders.messageId();
            if (messageIdValue != null) {
                _header.messageId(messageIdValue);
            }
            HeaderValue msgIdValue = inHeaders.msgId();
            if (msgIdValue != null) {
                _header.msgId(msgIdValue);
            }
            byte[] contentLengthAsByteArray;
            try {
                contentLengthAsByteArray = String.valueOf(inNewContentLength).getBytes(ENCODING);
            } catch (UnsupportedEncodingException uee) {
                throw new RuntimeException(String.format("encoding >%s<", ENCODING), uee);
            }
            byte[] completeHeader = Bytes.concat(CONTENT_LENGTH, SEPERATOR_AS_BYTE_ARRAY, contentLengthAsByteArray, EOH);
            // Unlike a parsed header, the value holds just the digits, without CRLF.
            HeaderValue headerValue = new HeaderValue(CONTENT_LENGTH, contentLengthAsByteArray, completeHeader);
            _header.contentLength(headerValue);
        }


        /**
             * Builds the complete header bytes from the headers that have been set, followed by the end of headers
             * marker.
             *
             * @return the fully built {@link Headers}, never {@code null}
             */
            public Headers build() {

            return _header.buildCompleteHeaders();
        }

        /**
         * Wraps the separator as an array so Bytes.concat can take it.
         */
        private static final byte[] SEPERATOR_AS_BYTE_ARRAY = new byte[]{SEPERATOR};
        @NotNull
        private final Headers _header = new Headers();
        private static final Logger LOGGER = Logger.getLogger(Builder.class);
    }

    /**
     * Every header name, value and marker is encoded with this charset.
     */
    public static final String ENCODING = "US-ASCII";
    private static final String NAME_AS_STRING = "NAME";
    private static final String SITE_AS_STRING = "SITE";
    private static final String VERSION_AS_STRING = "VERSION";
    private static final String MESSAGE_ID_AS_STRING = "MESSAGE-ID";
    private static final String MSGID_AS_STRING = "MSGID";
    private static final String CONTENT_LENGTH_AS_STRING = "CONTENT-LENGTH";

    public static final byte[] NAME;
    public static final byte[] SITE;
    public static final byte[] VERSION;
    public static final byte[] MESSAGE_ID;
    public static final byte[] MSGID;
    public static final byte[] CONTENT_LENGTH;
    public static final byte[] EOH;
    public static final byte SEPERATOR = (byte) ':';
    public static final byte CR = (byte) '\r';
    public static final byte LF = (byte) '\n';


    static {
        try {
            NAME = NAME_AS_STRING.getBytes(ENCODING);
            SITE = SITE_AS_STRING.getBytes(ENCODING);
            VERSION = VERSION_AS_STRING.getBytes(ENCODING);
            MESSAGE_ID = MESSAGE_ID_AS_STRING.getBytes(ENCODING);
            MSGID = MSGID_AS_STRING.getBytes(ENCODING);
            CONTENT_LENGTH = CONTENT_LENGTH_AS_STRING.getBytes(ENCODING);
            EOH = "\r\n".getBytes(ENCODING);
        } catch (UnsupportedEncodingException uee) {
            throw new RuntimeException(String.format("encoding >%s<", ENCODING), uee);
        }
    }

}
