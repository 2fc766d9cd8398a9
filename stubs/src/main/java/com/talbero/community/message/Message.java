// Stand-in for the maker's messaging library message frame (not served by any registry).
package com.talbero.community.message;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A message: an id and a body of bytes, sent and received as one frame.
 * <p>
 * Wire format of a frame (all integers big-endian, as written by {@link DataOutputStream}):
 * <pre>
 *   int32  body length in bytes (N, not counting these 8 header bytes)
 *   int32  message id
 *   N bytes body
 * </pre>
 * The body is filled through {@link #getOutputStream()} before {@link #send} (e.g. by
 * {@code BentoNode.writeToStream(Message)}) and read through {@link #getInputStream()} after {@link #receive}
 * (e.g. by {@code BentoNode.readFromStream(Message)}). {@link #receive} reads exactly one frame and nothing
 * beyond it, so frames can follow each other on one stream.
 */
public final class Message {

    /**
     * Creates a message for receiving; the id is set by {@link #receive}.
     */
    public Message() {
        this(-1);
    }

    /**
     * Creates a message with an empty body, to be filled and sent with the given id.
     */
    public Message(final int inMessageId) {
        _messageId = inMessageId;
    }

    public int getMessageID() {
        return _messageId;
    }

    /**
     * @return the stream the body is written to (appends to the body)
     */
    @NotNull
    public DataOutputStream getOutputStream() {
        return _output;
    }

    /**
     * @return a stream reading the body from its start
     */
    @NotNull
    public DataInputStream getInputStream() {
        return new DataInputStream(new ByteArrayInputStream(_body.toByteArray()));
    }

    /**
     * @return the body length in bytes
     */
    public int getDataLength() {
        return _body.size();
    }

    /**
     * Writes this message as one frame and flushes the stream.
     */
    public void send(@NotNull final DataOutputStream inOutputStream, @NotNull final IMessageIdMapper inMapper)
        throws IOException {
        _output.flush();
        byte[] body = _body.toByteArray();
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("Sending message %s (%d), %d bytes", inMapper.messageIdToString(_messageId),
                                       _messageId, body.length));
        }
        inOutputStream.writeInt(body.length);
        inOutputStream.writeInt(_messageId);
        inOutputStream.write(body);
        inOutputStream.flush();
    }

    /**
     * Reads one frame into this message, replacing its id and body.
     *
     * @throws java.io.EOFException if the stream ends within the frame
     * @throws IOException for a negative length
     */
    public void receive(@NotNull final DataInputStream inInputStream, @NotNull final IMessageIdMapper inMapper)
        throws IOException {
        receive(inInputStream, inMapper, null);
    }

    /**
     * Reads one frame into this message, replacing its id and body. The validator (if any) sees the header before
     * the body is read and may reject the frame by throwing.
     */
    public void receive(@NotNull final DataInputStream inInputStream, @NotNull final IMessageIdMapper inMapper,
                        @Nullable final IMessageHeaderValidator inValidator) throws IOException {
        int length = inInputStream.readInt();
        int messageId = inInputStream.readInt();
        if (inValidator != null) {
            inValidator.validateHeader(length, messageId, inInputStream);
        }
        if (length < 0) {
            throw new IOException(String.format("Negative body length %d in message %s", length,
                                                inMapper.messageIdToString(messageId)));
        }
        byte[] body = new byte[length];
        inInputStream.readFully(body);
        _messageId = messageId;
        _body.reset();
        _body.write(body, 0, body.length);
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("Received message %s (%d), %d bytes", inMapper.messageIdToString(messageId),
                                       messageId, length));
        }
    }

    @Override
    public String toString() {
        return "Message[id=" + _messageId + ", length=" + _body.size() + "]";
    }

    private int _messageId;
    @NotNull
    private final ByteArrayOutputStream _body = new ByteArrayOutputStream();
    @NotNull
    private final DataOutputStream _output = new DataOutputStream(_body);
    private static final Logger LOGGER = Logger.getLogger(Message.class);
}
