package com.talbero.ecn4.xmlrdt.impl;

import com.talbero.ecn4.util.Ecn4XmlFactory;

import java.io.StringReader;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.jdom.Document;
import org.jdom.Element;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A XMLRDT message. This class is immutable
 * <p/>
 *
 */
public final class XmlRdtMessage extends AbstractXmlRdtMessage {

  @NotNull
  private final String _msgType;
  @NotNull
  private final String _msgId;
  @Nullable
  private final String _formId;
  @Nullable
  private final String _eventTime;
  @Nullable
  private final XmlRdtChe _che;
  @Nullable
  private final XmlRdtYardLocation _yardLocation;

  /**
   * Name of the type attribute
   */
  @NonNls
  public static final String ATTRIBUTE_MSG_TYPE = "type";

  /**
   * Name of the MSID attribute
   */
  @NonNls
  public static final String ATTRIBUTE_MSG_ID = "MSID";

  /**
   * Name of the formId attribute
   */
  @NonNls
  public static final String ATTRIBUTE_FORM_ID = "formId";

  /**
   * Name of the eventTime attribute
   */
  @NonNls
  public static final String ATTRIBUTE_EVENT_TIME = "eventTime";

  /**
   * Name of the root element of the document
   */
  @NonNls
  public static final String ELEMENT_NAME = "message";


  /**
   * Creates a new XmlRdtMessage instance
   *
   * @param inXmlString input XML
   * @return a XmlRdtMessage instance
   */
  @NotNull
  public static XmlRdtMessage create(@NotNull final String inXmlString) {
    // Parsing validates against the request schema, so a malformed or non-conforming string fails
    // here before any attribute is read.
    Document document = Ecn4XmlFactory.buildDocument(new StringReader(inXmlString), "classpath:/xmlRdtRequest.xsd");

    Element root = document.getRootElement();
    XmlRdtMessage xmlRdtMessage = new XmlRdtMessage(root);

    return xmlRdtMessage;
  }

  /**
   * Creates a new XmlRdtMessage instance
   *
   * @param inElement input element
   * @return a XmlRdtMessage instance
   */
  @NotNull
  public static XmlRdtMessage create(@NotNull final Element inElement) {
    // The element is cloned so later changes to the caller's tree cannot alter this message,
    // keeping it immutable.
    XmlRdtMessage xmlRdtMessage = new XmlRdtMessage((Element) inElement.clone());
    return xmlRdtMessage;
  }

  /**
   * Creates the Message instance using the given document as an input
   *
   * @param inElement the document to use as an input
   */
  private XmlRdtMessage(@NotNull Element inElement) {
    // The superclass receives the element before the root name is checked, so a wrong root still
    // passes through the superclass constructor first.
    super(inElement);

    // Only a message root element is accepted; anything else throws IllegalArgumentException.
    if (!ELEMENT_NAME.equals(inElement.getName())) {
      throw new IllegalArgumentException(String.format("Found illegal root element <%s> instead of <%s>." , inElement.getName(), ELEMENT_NAME));
    }

    // getAttributeValue returns null for an absent attribute, so type and MSID are non-null only
    // if the input provides them.
    _msgType = inElement.getAttributeValue(ATTRIBUTE_MSG_TYPE);
    _msgId = inElement.getAttributeValue(ATTRIBUTE_MSG_ID);
    _formId = inElement.getAttributeValue(ATTRIBUTE_FORM_ID);
    _eventTime = inElement.getAttributeValue(ATTRIBUTE_EVENT_TIME);
    // The che and yardlocation children may be absent; the create methods receive null in that
    // case.
    _che = XmlRdtChe.create(inElement.getChild("che"));
    _yardLocation = XmlRdtYardLocation.create(inElement.getChild("yardlocation"));
  }

  /**
   * Gets the <b>type</b> attribute of the message
   *
   * @return the message type as a raw String
   */
  @NotNull
  public String getMessageType() {
    return _msgType;
  }

  /**
   * Gets the <b>type</b> parsed as a <code>XmlRdtMessageType</code>
   *
   * @return the message type as an enum
   */
  @NotNull
  public XmlRdtMessageType getMessageTypeEnum() {
    // Parsed on every call rather than cached.
    return XmlRdtMessageType.fromXmlRdtString(_msgType);
  }

  /**
   * Gets the message id (MsidType <b>MSID</b> attribute)
   *
   * @return the message id as a string
   */
  @NotNull
  public String getMessageId() {
    return _msgId;
  }

  /**
   * Gets the <b>formId</b>
   *
   * @return the formId as a string if it exists, or null otherwise
   */
  @Nullable
  public String getFormId() {
    return _formId;
  }

  /**
   * Gets the message <b>eventTime</b>
   *
   * @return the event time in string format
   */
  @Nullable
  public String getEventTime() {
    return _eventTime;
  }

  /**
   * Gets the <b>che</b> element
   *
   * @return the che element, <code>null</code> if not found
   */
  @Nullable
  public XmlRdtChe getChe() {
    return _che;
  }

  /**
   * Gets the yard location <b>yardlocation</b> element
   *
   * @return the yard location element
   */
  @Nullable
  public XmlRdtYardLocation getYardLocation() {
    return _yardLocation;
  }


  /**
   * Override the toString method
   *
   * @return the string containing all attributes of this message
   */
  public String toString() {
    ToStringBuilder builder = new ToStringBuilder(this);

    builder.append(ATTRIBUTE_MSG_TYPE, _msgType);
    builder.append(ATTRIBUTE_MSG_ID, _msgId);
    builder.append(ATTRIBUTE_FORM_ID, _formId);
    builder.append(ATTRIBUTE_EVENT_TIME, _eventTime);
    builder.append("che", _che);
    builder.append("yardlocation", _yardLocation);

    return builder.toString();
  }
}
