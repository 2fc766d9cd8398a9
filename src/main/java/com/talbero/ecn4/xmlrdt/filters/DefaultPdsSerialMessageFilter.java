package com.talbero.ecn4.xmlrdt.filters;

import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.xmlrdt.filters.impl.AbstractMessageFilter;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtChe;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtError;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtErrorCode;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtHelper;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtMessage;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtMessageType;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtPds;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateMachineException;
import com.talbero.ecn4.xmlrdt.states.XmlRdtStateTransitionException;
import com.talbero.framework.configuration.setting.AppSettings;

import java.util.EnumSet;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jdom.Element;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * XmlRdtMessageFilter which transforms incoming PDS Serial message in XmlRdtMessage object
 */
public class DefaultPdsSerialMessageFilter extends AbstractMessageFilter {
  private static final String SPOS_TWENTY_ONLY = "2"; //TWENTY_FEET
  private static final String SPOS_FORTY_ONLY = "4"; //FORTY_FEET
  private static final String SPOS_FORTYFIVE_ONLY = "5"; //FORTYFIVE_FEET
  private static final String SPOS_TWIN = "T"; //TWIN
  private static final String SPOS_UNKNOWN = "Unknown"; //UNKNOWN
  private static final String JPOS_CTR = "CTR"; //CTR
  private static final String JPOS_AFT = "AFT"; //AFT
  private static final String JPOS_FWD = "FWD"; //FWD

  @NonNls
  static final String ATTRIBUTE_CHID = "CHID";
  @NonNls
  static final String ATTRIBUTE_ACTION = "action";
  @NonNls
  static final String ATTRIBUTE_SPOS = "SPOS";
  @NonNls
  static final String ATTRIBUTE_MSID = "MSID";
  @NonNls
  static final String ATTRIBUTE_PPOS = "PPOS";
  @NonNls
  static final String ATTRIBUTE_JPOS = "JPOS";
  @NonNls
  static final String ATTRIBUTE_QWGT = "QWGT";
  @NonNls
  static final String ATTRIBUTE_LOCALE = "locale";
  @NonNls
  static final String ATTRIBUTE_TYPE = "type";
  @NonNls
  static final String ELEMENT_CHE = "che";
  @NonNls
  static final String ELEMENT_POSITION = "position";
  @NonNls
  static final String ELEMENT_MESSAGE = "message";

  private static final int PDS_MESSAGE_LENGTH = 29;

  /**
   * Supported PDS Actions
   */
  private enum ActionType {
    /**
     * LIFT and LIFT_WITH_WEIGHT share code "L", and DROP and DROP_WITH_WEIGHT share "D". The two
     * variants differ only in whether QWGT gets written, so the outgoing action alone cannot tell
     * them apart.
     */
    LIFT("L"),
    DROP("D"),
    POSITION_UPDATE("B"),
    LIFT_WITH_WEIGHT("L"),
    DROP_WITH_WEIGHT("D"),
    UPDATE_YARD_WEIGHT("Y"),
    UNKNOWN("K");

    private final String _action;

    ActionType(String inAction) {
      _action = inAction;
    }

    /**
     * Returns the action at the given ordinal position.
     */
    public static ActionType valueOf(int inIndex) {
      // Indexes by declaration order, so reordering the constants changes what each index returns.
      // An index outside 0-6 throws ArrayIndexOutOfBoundsException.
      return values()[inIndex];
    }

    public String getAction() {
      return _action;
    }
  }

  /**
   * This regex applied to the characters 26-27 (where the weight is encoded) of a PDS serial message to ensure they
   * contain letters A-Z (possibly two characters worth).
   */
  private static final Pattern WEIGHT_PATTERN = Pattern.compile("[A-Z]{1,2}");

  /**
   * Weight is only defined for certain action codes in the serial PDS message spec, this is the complete list of actions
   * that will parse the weight
   */
  private static final EnumSet<ActionType> SUPPORTED_WEIGHT_UPDATE_ACTIONS = EnumSet.of(
        ActionType.DROP_WITH_WEIGHT,
        ActionType.LIFT_WITH_WEIGHT,
        ActionType.UPDATE_YARD_WEIGHT
  );

  private static final String COM_NAVIS_ECN4_SERIAL_PDS_ENABLED = "com.talbero.ecn4.serialpds.ENABLED";
  private Boolean _serialPdsEnabled;

  private static final Logger LOGGER = Logger.getLogger(DefaultPdsSerialMessageFilter.class);

  @Override
  @NotNull
  public Element filter(@NotNull final Element inElement, @NotNull final IStateContext inStateContext)
        throws StateMachineException {
    XmlRdtMessage xmlRdtMessage = XmlRdtMessage.create(inElement);
    final XmlRdtChe xmlRdtChe = xmlRdtMessage.getChe();
    if (xmlRdtChe == null) {
      throw new XmlRdtStateTransitionException(XmlRdtError
            .create(XmlRdtErrorCode.INVALID_XML_REQUEST, null, "che element is null"));
    }
    //If the action is ones of POSC supported serial pds actions then convert it xmlrdt message.
    if (isSerialPdsEnabled() && isSerialPdsMessage(xmlRdtChe)) {

      final XmlRdtPds xmlRdtPds = xmlRdtChe.getPds();
      if (xmlRdtPds == null) {
        throw new XmlRdtStateTransitionException(XmlRdtError.create(XmlRdtErrorCode.INVALID_XML_REQUEST, null,
              "pds element is null"));
      }

      if (LOGGER.isInfoEnabled()) {
        LOGGER.info("Using default PDS message parser class...");
      }

      String token = xmlRdtPds.getToken();

      boolean valid = isValidToken(token, xmlRdtChe.getCheId());
      if (!valid) {

        if (LOGGER.isInfoEnabled()) {
          LOGGER.info(String.format("Created a Ping xmlrdt message because the PDS Serial String was invalid"));
        }

        // An invalid token is not rejected with an exception; it becomes a ping (TYPE_2609).
        // isValidToken has already queued the user error message.
        return getPingXmlRdtMessage(xmlRdtMessage);
      }

      // Only reached after isValidToken, which guarantees charAt(2) and the later fixed-offset
      // reads are in range.
      ActionType action = parseAction(token);
      if (ActionType.UNKNOWN.equals(action)) {
        LOGGER.error("Unsupported PDS message action...");
        final XmlRdtError xmlRdtError = XmlRdtError.create(XmlRdtErrorCode.INVALID_SERIAL_PDS_MESSAGE,
              null, String.format("Unsupported PDS message action >%s<", token.charAt(2)));
        XmlRdtHelper.setUserMessage(xmlRdtChe.getCheId(), xmlRdtError, getContext());
        return getPingXmlRdtMessage(xmlRdtMessage);

      }
      String sPos = getSpreaderPos(token);
      Element xmlRdtPosition = createPositionElementFromSerialMessage(token, action);

      Element result = createXmlRdtMessageElement(xmlRdtMessage, action.getAction(), sPos, xmlRdtPosition);
      if (LOGGER.isInfoEnabled()) {
        LOGGER.info(String.format("Created PDS xmlrdt message > %s < from > %s < ", XmlRdtMessage.create(result).toLogString (), xmlRdtMessage.toLogString () ));
      }

      return result;
    } else {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug(String.format("Setting is not enabled for serial pds message >%s< or the message with action >%s< is not a pds action message",
              COM_NAVIS_ECN4_SERIAL_PDS_ENABLED, xmlRdtChe.getAction()));
      }
      // The element is returned untouched when the setting is off or the action is not "Pds",
      // letting the next filter handle it.
      return inElement;
    }
  }

  @Override
  public void init() {
    //Nothing to do for now
  }

  @Override
  @NotNull
  public String getName() {
    return getClass().getCanonicalName();
  }

  @Override
  @NotNull
  public String toLogString() {
    return getName();
  }

  private boolean isSerialPdsMessage(@Nullable final XmlRdtChe inXmlRdtChe) {
    return inXmlRdtChe != null
          && "Pds".equalsIgnoreCase(inXmlRdtChe.getAction());
  }

  /**
   * Returns value for COM_NAVIS_ECN4_SERIAL_PDS_ENABLED setting.
   *
   * @return If true, only serial pds message will be transformed to xmlrdt.
   */
  public boolean isSerialPdsEnabled() {
    // Read once per filter instance and cached, so a setting change is only seen by a new
    // instance. Defaults to false when unset.
    if (_serialPdsEnabled == null) {
      final AppSettings serialPdsSettings = getContext().getAppSettings();
      _serialPdsEnabled = serialPdsSettings.getSetting(COM_NAVIS_ECN4_SERIAL_PDS_ENABLED).booleanValue(false);
    }
    return _serialPdsEnabled;
  }

  /**
   * Create Ping Message XmlRdtMessage from original PDS message.
   */
  @NotNull
  private Element getPingXmlRdtMessage(@NotNull final XmlRdtMessage inOriginalMessage) {

    //Copy che
    final XmlRdtChe originalXmlRdtChe = inOriginalMessage.getChe();

    Element xmlRdtChe = new Element(ELEMENT_CHE);

    // filter() already threw for a null che, so this only guards against a direct call with a
    // che-less message.
    assert (originalXmlRdtChe != null);

    // Only CHID and the locale (when present) are carried over; the action, SPOS and pds content
    // are dropped from the ping.
    xmlRdtChe.setAttribute(ATTRIBUTE_CHID, originalXmlRdtChe.getCheId().value());
    if (originalXmlRdtChe.getLocale() != null) {
      xmlRdtChe.setAttribute(ATTRIBUTE_LOCALE, originalXmlRdtChe.getLocale().toString());
    }

    //Create Ping Message element
    Element xmlRdtMessage = new Element(ELEMENT_MESSAGE);
    xmlRdtMessage.setAttribute(ATTRIBUTE_TYPE, XmlRdtMessageType.TYPE_2609.toString());
    xmlRdtMessage.setAttribute(ATTRIBUTE_MSID, inOriginalMessage.getMessageId());
    xmlRdtMessage.setContent(xmlRdtChe);

    return xmlRdtMessage;
  }

  @NotNull
  private Element createXmlRdtMessageElement(@NotNull final XmlRdtMessage inXmlRdtMessage, final String inAction,
                                             final String inSPos, final Element inXmlRdtPosition) {

    Element xmlRdtChe = new Element(ELEMENT_CHE);

    XmlRdtChe che = inXmlRdtMessage.getChe();
    assert (che != null);

    xmlRdtChe.setAttribute(ATTRIBUTE_CHID, che.getCheId().value());
    xmlRdtChe.setAttribute(ATTRIBUTE_ACTION, inAction);
    xmlRdtChe.setAttribute(ATTRIBUTE_SPOS, inSPos);
    xmlRdtChe.setContent(inXmlRdtPosition);

    Element xmlRdtMessage = new Element(ELEMENT_MESSAGE);
    // The original message type and MSID are kept, so the reply still correlates with the request.
    xmlRdtMessage.setAttribute(ATTRIBUTE_TYPE, inXmlRdtMessage.getMessageType());
    xmlRdtMessage.setAttribute(ATTRIBUTE_MSID, inXmlRdtMessage.getMessageId());
    xmlRdtMessage.setContent(xmlRdtChe);

    return xmlRdtMessage;
  }

  @NotNull
  private ActionType parseAction(@NotNull final String inToken) {
    char action = inToken.charAt(2);

    switch (action) {
      case '1':
        return ActionType.LIFT;
      case '2':
        return ActionType.DROP;
      case '3':
        return ActionType.POSITION_UPDATE;
      case '4':
        return ActionType.LIFT_WITH_WEIGHT;
      case '5':
        return ActionType.DROP_WITH_WEIGHT;
      case '6':
        return ActionType.UPDATE_YARD_WEIGHT;
      default:
        return ActionType.UNKNOWN;
    }
  }

  @NotNull
  private Element createPositionElementFromSerialMessage(@NotNull final String inToken,
                                                         @NotNull final ActionType inAction) {
    Element position = new Element(ELEMENT_POSITION);
    position.setAttribute(ATTRIBUTE_PPOS, getPpos(inToken));
    position.setAttribute(ATTRIBUTE_JPOS, getJpos(inToken));
    // only add weight for those actions that are in the SUPPORTED_WEIGHT_ACTIONS set
    if (SUPPORTED_WEIGHT_UPDATE_ACTIONS.contains(inAction)) {
      // Weight is written only for actions 4, 5 and 6. For other actions QWGT is left absent
      // rather than set to "0".
      position.setAttribute(ATTRIBUTE_QWGT, getWeight(inToken));
    }

    return position;
  }

  /**
   * Derives the actual weight by decoding the base-26 encoded weight characters of the PDS serial message.
   *
   * @param inToken full PDS Serial message text from which the base 26 encoded weight will be extracted and converted.
   * @return a string representation of the decoded weight. If the weight code does not fall with the expected range, or
   * is empty, then zero will be the returned value.
   */
  @NotNull
  public String getWeight(@NotNull String inToken) {
    // Chars 26-27 hold the weight; trim() lets a single letter padded with a space through. A
    // 29-char token ends at index 28, so substring(26, 28) never runs past its end.
    String weightInBase26 = inToken.substring(26, 28).trim();
    // Each call takes its own matcher, so concurrent filter calls do not interfere with each
    // other. Any lowercase letter, digit or empty field yields "0".
    if (!WEIGHT_PATTERN.matcher(weightInBase26).matches()) {
      return "0";
    }

    // once we get here, we have established the input for conversion is in range
    char[] weightChars = weightInBase26.toCharArray();
    int weight = 0;
    // 'length' starts at one less than the number of characters, so the first character gets the highest
    // power of 26; it is decremented after each character is used.
    int length = weightChars.length - 1;
    for (char c : weightChars) {
      // Each letter is a base-26 digit with 'A' as zero, most significant first. Example: "BC" is
      // 1*26 + 2 = 28, and a single "Z" is 25. Math.pow returns a double, so the compound +=
      // narrows the sum back to int.
      weight += (c - 'A') * Math.pow(26, length--);
    }
    return String.valueOf(weight);
  }

  private String getSpreaderPos(@NotNull final String inToken) {
    // Index 12 drives both SPOS and JPOS. SPOS passes through only "2", "4", "5" or "T"; anything
    // else, including 'L' and 'R', becomes "Unknown".
    String spreaderMode = Character.toString(inToken.charAt(12));
    if (!(SPOS_TWENTY_ONLY.equalsIgnoreCase(spreaderMode) || SPOS_FORTY_ONLY.equalsIgnoreCase(spreaderMode)
          || SPOS_FORTYFIVE_ONLY.equalsIgnoreCase(spreaderMode) || SPOS_TWIN.equalsIgnoreCase(spreaderMode))) {

      spreaderMode = SPOS_UNKNOWN;
    }
    return spreaderMode;
  }

  @NotNull
  private String getJpos(@NotNull final String inToken) {
    char spreaderMode = inToken.charAt(12);
    // 'L' maps to FWD and 'R' to AFT. Every other character, listed or not, falls back to CTR.
    switch (spreaderMode) {
      case 'L':
        return JPOS_FWD;
      case 'R':
        return JPOS_AFT;
      case '2':
      case '4':
      case '5':
        return JPOS_CTR;
      default:
        return JPOS_CTR;
    }
  }

  @NotNull
  private String getPpos(@NotNull final String inToken) {
    // The stack is chars 4-10 and the tier is char 11. Example: stack "  A01  " with tier "3"
    // gives "A01.3"; a blank tier gives just "A01".
    String stack = inToken.substring(4, 11);
    String tier = inToken.substring(11, 12);

    if (tier.trim().length() == 0) {
      return stack.trim();
    }
    return stack.trim() + '.' + tier;
  }

  private boolean isValidToken(@NotNull final String inToken, @NotNull final CheNaturalKey inCheNaturalKey) {
    // Every failure branch sets a user message for the CHE and also logs it, so the ping that
    // follows carries an explanation.
    if (StringUtils.isEmpty(inToken)) {
      LOGGER.error("Invalid Serial message. serial String is empty");

      final XmlRdtError xmlRdtError = XmlRdtError.create(XmlRdtErrorCode.INVALID_SERIAL_PDS_MESSAGE,
            null, "Serial String is empty");
      XmlRdtHelper.setUserMessage(inCheNaturalKey, xmlRdtError, getContext());
      return false;
    }
    // Both 29 and 30 characters are accepted. Every index read later (12, 26-27, 28) falls within
    // 29 characters, so the checks that follow do not overrun.
    if (inToken.length() != PDS_MESSAGE_LENGTH && inToken.length() != PDS_MESSAGE_LENGTH + 1) {
      String message = String.format("Invalid Serial message. Expected serial message length:%d, " +
            "provided serial message length:%d", PDS_MESSAGE_LENGTH, inToken.length());
      LOGGER.error(message);
      final XmlRdtError xmlRdtError = XmlRdtError.create(XmlRdtErrorCode.INVALID_SERIAL_PDS_MESSAGE,
            null, message);
      XmlRdtHelper.setUserMessage(inCheNaturalKey, xmlRdtError, getContext());
      return false;
    }
    char begin = inToken.charAt(0);
    // The closing brace is checked at index 28 even for a 30-char token, so the extra 30th
    // character is never examined.
    char end = inToken.charAt(PDS_MESSAGE_LENGTH - 1);

    // The first character may be '{', a backspace or a newline; the last framing character must be
    // '}'.
    if (!((begin == '{' || begin == '\b' || begin == '\n') && end == '}')) {
      LOGGER.error(String.format("Invalid Serial message. Serial String >%s< not formatted properly", inToken));
      final XmlRdtError xmlRdtError = XmlRdtError.create(XmlRdtErrorCode.INVALID_SERIAL_PDS_MESSAGE,
            null, String.format("Serial String >%s< not formatted properly", inToken));
      XmlRdtHelper.setUserMessage(inCheNaturalKey, xmlRdtError, getContext());
      return false;
    }

    return true;
  }
}
