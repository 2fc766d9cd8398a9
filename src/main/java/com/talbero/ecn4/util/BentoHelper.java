package com.talbero.ecn4.util;

import com.talbero.community.bento.BentoNode;
import com.talbero.community.message.IMessageIdMapper;
import com.talbero.community.message.Message;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Perform bento messaging over a bidirectional connection.
 * <p>
 */
public final class BentoHelper {
  /**
   * Construct a new BentoHelper.
   *
   * @param inMessageIdMapper - the mapper for message ids
   * @param inStreamProvider - the provider for the i/o-streams
   */
  public BentoHelper(@NotNull IMessageIdMapper inMessageIdMapper, @NotNull IStreamProvider inStreamProvider) {
    _messageIdMapper = inMessageIdMapper;
    _streamProvider = inStreamProvider;
  }

  /**
   * Sends a request to the server and waits for its response.
   *
   * @param inRequestNode the request
   * @return the response from the server
   * @throws java.io.IOException in case of I/O failure
   */
  public BentoNode  sendAndReceive(@NotNull BentoNode inRequestNode, int inMessageId) throws IOException {

    BentoNode responseNode;

    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug(inRequestNode.writeToBentoTextString());
    }

    try {
      // The streams are closed on every path: after a send failure, after a receive failure and
      // after success, so each call uses a fresh connection from the provider.
      sendRequest(inRequestNode, _streamProvider.getOutputStream(), inMessageId);
    } catch (IOException ioe) {
      // Logs before closing so the message type is recorded even if closing also fails; the
      // original exception is then rethrown.
      handleRequestException(ioe, inMessageId);
      closeStreams();
      throw ioe;
    }

    // read the response from the same stream provider
    try {
      // The response is read from the provider's input stream before any close, since closing
      // would end the exchange.
      responseNode = receiveResponse(_streamProvider.getInputStream());
    } catch (IOException ioe) {
      handleResponseException(ioe, inMessageId);
      closeStreams();
      throw ioe;
    }
    closeStreams();

    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug(responseNode.writeToBentoTextString());
    }

    return responseNode;

  }

  /**
   * Sends a request given as a {@link BentoNode} to the server.
   *
   * @param inNode a BentoNode with the request
   * @param inOutputStream - the stream to send the request to
   * @throws java.io.IOException in case of I/O failure
   */
  private void sendRequest(@NotNull BentoNode inNode, @NotNull OutputStream inOutputStream, int inMessageId)
      throws IOException {
    DataOutputStream dataOutputStream = new DataOutputStream(inOutputStream);
    Message message = new Message(inMessageId);
    inNode.writeToStream(message);
    // The message id is written by the Message together with the node's contents, using the mapper
    // to encode it.
    message.send(dataOutputStream, _messageIdMapper);
  }

  private void handleRequestException(@NotNull IOException inException, int inMessageId) {
    String messageType = _messageIdMapper.messageIdToString(inMessageId);
    LOGGER.error(String.format("Error while sending bento message %s: %s",
                               messageType,
                               inException.getMessage()),
                 inException);
  }

  /**
   * Returns the response message as a {@link BentoNode}.
   *
   * @param inInputStream - the stream to read the response from
   * @return the response
   * @throws java.io.IOException in case of I/O failure
   */
  private BentoNode receiveResponse(@NotNull InputStream inInputStream) throws IOException {
    DataInputStream dataInputStream = new DataInputStream(inInputStream);
    Message message = new Message();
    // The incoming message id is decoded by the mapper; no check is made that it matches the
    // request id.
    message.receive(dataInputStream, _messageIdMapper);

    BentoNode node = new BentoNode();
    node.readFromStream(message);
    return node;
  }


  private void handleResponseException(@NotNull IOException inException, int inMessageId) {
    String messageType = _messageIdMapper.messageIdToString(inMessageId);
    LOGGER.error(String.format("Error while receiving bento message %s: %s",
                               messageType,
                               inException.getMessage()),
                 inException);
  }

  /**
   * Closes the i/o-streams used by this BentoHelper.
   */
  private void closeStreams() {
    try {
      // Close failures are logged and swallowed so they neither hide the original exception nor
      // fail a successful call.
      _streamProvider.close();
    } catch (IOException ioe) {
      LOGGER.error("Error closing socket: " + ioe.getMessage(), ioe);
    }
  }

  @NotNull
  private final IMessageIdMapper _messageIdMapper;
  @NotNull
  private final IStreamProvider _streamProvider;
  private final static Logger LOGGER = Logger.getLogger(BentoHelper.class);

}
