/*
 * Builds outgoing acknowledgment messages. createACKAMessage fills an ACKA bean from the object
 * factory with the message id, a millisecond timestamp of the current time, a status and optional
 * text, and returns it as an APSSystemMessage.
 */
package com.talbero.ecn4.ocr.messages.aps;

import com.talbero.ecn4.beans.ACKA;
import com.talbero.ecn4.beans.APSSystemMessage;
import com.talbero.ecn4.beans.MsgStatusType;
import com.talbero.ecn4.beans.ObjectFactory;
import com.talbero.framework.util.DateUtil;

import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class MessageFactory {

  private MessageFactory() {
  }

  @NotNull
  public static APSSystemMessage createACKAMessage(@NotNull String inMessageId, @NotNull AckaMessageStatus inStatus, @Nullable String inMessage) {
    ObjectFactory objectFactory = new ObjectFactory();
    ACKA acka = objectFactory.createACKA();
    acka.setMsgid(inMessageId);
    acka.setMsgtime(currentTime());
    // The status is mapped by constant name, so every AckaMessageStatus constant needs a
    // MsgStatusType constant of the same name, or valueOf throws IllegalArgumentException.
    acka.setStatus(MsgStatusType.valueOf(inStatus.name()));
    acka.setMessage(inMessage);
    return acka;
  }

  @NotNull private static String currentTime()
  {
    return DateUtil.getMillisecondFormattedDate(new Date());
  }

  public static enum AckaMessageStatus {
    OK,
    ERROR
  }
}
