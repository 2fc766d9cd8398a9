/*
 * Routes an incoming OCR event into the matching slot of an OcrEventWrapper builder by its runtime
 * type: a CODA becomes a crane movement event and a CODX becomes a correction event.
 */
package com.talbero.ecn4.ocr.messages.aps;

import com.talbero.ecn4.beans.CODA;
import com.talbero.ecn4.beans.CODX;
import com.talbero.ecn4.beans.OCREventMessage;
import com.talbero.ecn4.ocr.messages.OcrEventWrapper;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public final class MessageUtils {

  private MessageUtils() {
  }

  public static void buildEventWrapper(@NotNull OCREventMessage inOcrEventMessage, @NotNull OcrEventWrapper.Builder inBuilder) {
    if (inOcrEventMessage instanceof CODA) {
      inBuilder.craneMovementEvent((CODA) inOcrEventMessage);
    }
    else if (inOcrEventMessage instanceof CODX) {
      inBuilder.correctionEvent((CODX) inOcrEventMessage);
    }
    else {
      // Any other event type leaves the builder untouched and is only logged with its transaction
      // id.
      LOGGER.warn(String.format("received unexpected event >%s< with transaction Id >%s< during event aggregation", inOcrEventMessage, inOcrEventMessage.getTranid()));
    }
  }
  private static final Logger LOGGER = Logger.getLogger(MessageUtils.class);
}
