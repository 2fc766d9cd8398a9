/*
 * Sends a text message to one CHE as a STAF command. The parameters give the CHE id and the
 * message. execute decodes Properties-style escapes in the message and passes the decoded text
 * with the CHE key to XmlRdtHelper.setCheMessage. It returns a confirmation that quotes the
 * message as originally given.
 */
package com.talbero.ecn4.staf.command;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtHelper;
import com.talbero.xpscache.staf.command.IStafCommand;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Properties;

import org.jetbrains.annotations.NotNull;

public class CheMessageRequestStafCommand implements IStafCommand {
  @NotNull
  private final IEcn4Context _context;
  @NotNull
  private final String _message;
  @NotNull
  private final CheNaturalKey _cheId;

  public static CheMessageRequestStafCommand createCommand(@NotNull List<String> inParameters, @NotNull IEcn4Context inEcn4Context) {
    // Exactly two parameters are accepted; fewer or more both throw.
    if(inParameters.size() != 2) {
      throw new IllegalArgumentException("Argument(s) missing. Syntax is: CheMessage(cheId, inputMessage)");
    }
    CheNaturalKey cheId = CheNaturalKey.get(inParameters.get(0));
    String inputMessage = inParameters.get(1);
    CheMessageRequestStafCommand command = new CheMessageRequestStafCommand(inputMessage, cheId, inEcn4Context);
    return command;
  }

  public static CheMessageRequestStafCommand createCommand(@NotNull String inMessage,
                                                           @NotNull CheNaturalKey inCheId,
                                                           @NotNull IEcn4Context inContext) {
    return new CheMessageRequestStafCommand(inMessage, inCheId, inContext);
  }

  @NotNull
  public String getMessage() {
    return _message;
  }

  @NotNull
  public CheNaturalKey getCheId() {
    return _cheId;
  }

  private CheMessageRequestStafCommand(@NotNull String inMessage,
                                       @NotNull CheNaturalKey inCheId,
                                       @NotNull IEcn4Context inEcn4Context) {
    _context = inEcn4Context;
    _message = inMessage;
    _cheId = inCheId;
  }

  @Override
  public String execute() {
    // Decoding applies only to what is delivered; the reply uses _message undecoded, so "a\tb" is
    // echoed with its backslash.
    XmlRdtHelper.setCheMessage(_cheId, decodeMessage(_message), _context);
    return "Message " + _message + " successfully sent to Che " + _cheId;
  }

  // Decodes escape sequences in the value using the Properties file syntax
  @NotNull
  static String decodeMessage(@NotNull String inValue) {
    final Properties prop = new Properties();
    try {
      prop.load(new ByteArrayInputStream(("X=" + inValue).getBytes("ASCII")));
    } catch (UnsupportedEncodingException e) {
        // Ignore, ASCII is always supported
    } catch (IOException e) {
        // Ignore, reading from an in-memory stream does not fail
    }
    // Only the first logical line becomes X's value; text after an unescaped line break is parsed
    // as further properties and ignored here.
    return prop.getProperty("X");
  }
}
