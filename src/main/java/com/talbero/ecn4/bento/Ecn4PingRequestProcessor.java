/*
 * Answers bento ping requests with message id 21102 by echoing the request's "message" string in a
 * ping-response node sent back under id 21103. The node carries result 0 on success;
 * getErrorResponse instead builds a node with result -1 and an error-message.
 */
package com.talbero.ecn4.bento;

import com.talbero.community.bento.BentoNode;
import com.talbero.ecn4.IEcn4Context;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.log4j.MDC;
import org.jetbrains.annotations.NotNull;

public final class Ecn4PingRequestProcessor extends AbstractRequestProcessor {

  private static final String PING_RESPONSE = "ping-response";

  public Ecn4PingRequestProcessor(@NotNull IEcn4Context inContext) {
    super(inContext);
  }

  @Override
  /* package */ int getMessageId() {
    return 21102;
  }

  @Override
  @NotNull
  public BentoNodeEnvelope process(@NotNull BentoNodeEnvelope inRequestEnvelope) {
    // Tags log lines with this class name while processing; the finally block removes the tag so
    // it does not stay on the thread after this call.
    MDC.put("ThreadNameDetail", this.getClass().getSimpleName());
    if (LOGGER.isInfoEnabled()) {
      LOGGER.info("Processing ecn4 bento ping request...");
    }
    try {
      BentoNode requestNode = inRequestEnvelope.getMessage();
      BentoNode responseNode = new BentoNode(PING_RESPONSE);

      String messageValue = requestNode.getString("message");

      responseNode.addInteger("result", 0);
      responseNode.addString("message", messageValue);

      BentoNodeEnvelope responseEnvelope = BentoNodeEnvelope.fromMessage(responseNode, 21103);
      return responseEnvelope;
    } finally {
      if (LOGGER.isInfoEnabled()) {
        LOGGER.info("...processed enc4 bento ping request");
      }
      MDC.remove("ThreadNameDetail");
    }
  }

  @Override
  @NotNull
  public BentoNodeEnvelope getErrorResponse(@NotNull Throwable inCause) {
    BentoNode pingErrorResponse = new BentoNode(PING_RESPONSE);
    pingErrorResponse.addInteger("result", -1);
    // Falls back to the cause's toString when the cause has no message.
    pingErrorResponse.addString("error-message", StringUtils.defaultString(inCause.getMessage() != null ? inCause.getMessage() : inCause.toString()));
    BentoNodeEnvelope errorEnvelope = BentoNodeEnvelope.fromMessage(pingErrorResponse, 21103);
    return errorEnvelope;
  }


  private static final Logger LOGGER = Logger.getLogger(Ecn4PingRequestProcessor.class);
}
