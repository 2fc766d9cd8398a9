/*
 * Pairs a BentoNode with its numeric message id and converts between that pair and the framed wire
 * form. Incoming bytes go through isFullRequestAvailable and then fromByteBuffer, which reads a
 * Message from the buffer and rebuilds the node from it. Outgoing envelopes are built by
 * fromMessage and serialized by getFullMessageAsByteArray using the id given at construction.
 * Callers must check isFullRequestAvailable first, or fromByteBuffer throws.
 */
package com.talbero.ecn4.bento;

import com.talbero.community.bento.BentoNode;
import com.talbero.community.message.Message;
import com.talbero.xpscache.SharedMessageIds;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import org.apache.log4j.Logger;
import org.apache.mina.core.buffer.IoBuffer;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import org.jetbrains.annotations.NotNull;

public final class BentoNodeEnvelope {

  /**
   * Used only by fromByteBuffer, where readBentoNodeFromStream overwrites the -1 with the id read
   * from the stream.
   */
  private BentoNodeEnvelope() {
    this(-1);
  }

  private BentoNodeEnvelope(final int inMessageId) {
    _messageId = inMessageId;
  }

  @NotNull
  public static BentoNodeEnvelope fromByteBuffer(@NotNull final IoBuffer inByteBuffer) throws IOException {
    BentoNodeEnvelope bentoNodeEnvelope;
    // Rejecting an incomplete buffer here means readRequest only ever sees a whole frame.
    if (!isFullRequestAvailable(inByteBuffer)) {
      String message = "Unexpected end of stream";
      LOGGER.error(message);
      throw new IOException(message);
    }
    bentoNodeEnvelope = new BentoNodeEnvelope();
    bentoNodeEnvelope.readRequest(inByteBuffer);
    return bentoNodeEnvelope;
  }

  @NotNull
  public static BentoNodeEnvelope fromMessage(@NotNull final BentoNode inMessage, final int inMessageId) {
    BentoNodeEnvelope bentoNodeEnvelope;
    bentoNodeEnvelope = new BentoNodeEnvelope(inMessageId);
    bentoNodeEnvelope.setMessage(inMessage);
    return bentoNodeEnvelope;
  }

  /***
   * Returns true if given buffer is large enough to read the whole next PDU.
   * <p/>
   * This is done by examining the first 4 bytes for the PDU length and comparing this with the number of bytes
   * available in the buffer.
   *
   * @param inByteBuffer Pointer to incoming bytes
   * @return true if the full request can be read from the buffer
   */
  public static boolean isFullRequestAvailable(@NotNull final IoBuffer inByteBuffer) {
    int bytesInBuffer;

    bytesInBuffer = inByteBuffer.remaining();

    if (bytesInBuffer < SIZE_INT) {
      //entire message length not available
      return false;
    } else {
      //message length available
      final int receiveLength = inByteBuffer.getInt(inByteBuffer.position());
      // The length is read with an absolute getInt, so the buffer position does not move; a frame
      // needs the length field, the message id field and the payload, e.g. length 10 requires at
      // least 4 + 4 + 10 = 18 remaining bytes.
      if (bytesInBuffer < SIZE_INT + MESSAGE_ID_FIELD_SIZE + receiveLength) {
        //payload not completely available
        return false;
      } else {
        //payload completely available
        return true;
      }
    }
  }

  @NotNull
  public byte[] getFullMessageAsByteArray() throws IOException {
    ByteArrayOutputStream byteArrayOutputStream;

    byteArrayOutputStream = new ByteArrayOutputStream();
    // Serializes with _messageId, so an envelope from fromMessage is written with the id its
    // caller passed.
    writeBentoNodeToStream(_message, byteArrayOutputStream);
    return byteArrayOutputStream.toByteArray();
  }

  public int getMessageId() {
    return _messageId;
  }

  @NotNull
  public BentoNode getMessage() {
    return _message;
  }

  private void setMessage(@NotNull final BentoNode inMessage) {
    _message = inMessage;
  }

  private void readRequest(@NotNull final IoBuffer inBuffer) throws IOException {
    InputStream inputStream;

    inputStream = inBuffer.asInputStream();
    readBentoNodeFromStream(inputStream);
  }

  private void readBentoNodeFromStream(@NotNull final InputStream inInputStream) throws IOException {
    DataInputStream dataInputStream;

    dataInputStream = new DataInputStream(inInputStream);
    final Message message = new Message();
    // The message id is taken from the received Message rather than from the caller, and the node
    // is then rebuilt from that Message's contents.
    message.receive(dataInputStream, SharedMessageIds.DEFAULT_MESSAGE_ID_MAPPER, null);
    _messageId = message.getMessageID();
    final BentoNode dispatchRequest = new BentoNode();
    dispatchRequest.readFromStream(message);
    _message = dispatchRequest;
  }

  private void writeBentoNodeToStream(@NotNull final BentoNode inNode,
                                      @NotNull final OutputStream inOutputStream) throws IOException {
    final DataOutputStream dataOutputStream;

    dataOutputStream = new DataOutputStream(inOutputStream);
    // Wraps the node in a Message carrying this envelope's id, then sends it through the data
    // stream into the caller's output stream.
    final Message message = new Message(_messageId);
    inNode.writeToStream(message);
    message.send(dataOutputStream, SharedMessageIds.DEFAULT_MESSAGE_ID_MAPPER);
  }

  public static String getSimpleString(@NotNull final BentoNodeEnvelope inEnvelope) {
    XMLOutputter outputter;
    String bentoToString;
    ToStringBuilder builder;

    // Compact XML of the node is placed next to the id in a short-prefix string, giving one line
    // with messageId and bento fields.
    outputter = new XMLOutputter(Format.getCompactFormat());
    bentoToString = outputter.outputString(inEnvelope.getMessage().toXmlElement());
    builder = new ToStringBuilder(inEnvelope, ToStringStyle.SHORT_PREFIX_STYLE);
    builder.append("messageId", inEnvelope.getMessageId());
    builder.append("bento", bentoToString);
    return builder.toString();
  }

  private int _messageId;
  @NotNull
  private BentoNode _message;
  private static final int SIZE_INT = 4;
  private static final int LENGTH_FIELD_SIZE = 4;
  private static final int MESSAGE_ID_FIELD_SIZE = 4;
  private static final Logger LOGGER = Logger.getLogger(BentoNodeEnvelope.class);
}
