/*
 * Turns an outbound message, given either as an XML string or as an already parsed element, into a
 * read-only object holding the message's MSID, formId and ack attributes and its che child. Both
 * factories end in the private constructor, which rejects any root that is not a message element
 * before reading anything.
 */
package com.talbero.ecn4.xmlrdt.impl.outboundxmlrdt;

import com.talbero.ecn4.util.Ecn4XmlFactory;
import com.talbero.ecn4.xmlrdt.impl.AbstractXmlRdtMessage;

import java.io.StringReader;

import org.jdom.Document;
import org.jdom.Element;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class XmlRdtMessageOutbound extends AbstractXmlRdtMessage {


    @NotNull
    public static XmlRdtMessageOutbound create(@NotNull String inXmlString) {
        // The string is parsed through Ecn4XmlFactory with the xmlRdtResponse.xsd schema location
        // from the classpath, and the document root becomes the element this object reads.
        Document document = Ecn4XmlFactory.buildDocument(new StringReader(inXmlString), "classpath:/xmlRdtResponse.xsd");
        Element root = document.getRootElement();
        XmlRdtMessageOutbound xmlRdtMessage = new XmlRdtMessageOutbound(root);
        return xmlRdtMessage;
    }

    @NotNull
    public static XmlRdtMessageOutbound create(@NotNull Element inElement) {
        XmlRdtMessageOutbound xmlRdtMessageOutbound = new XmlRdtMessageOutbound(inElement);
        return xmlRdtMessageOutbound;
    }

    private XmlRdtMessageOutbound(@NotNull Element inElement) {
        super(inElement);
        // The name check ignores case, so a root named MESSAGE or Message passes, while a root
        // named che fails with IllegalArgumentException naming both the found and the expected
        // element.
        if (!ELEMENT_NAME.equalsIgnoreCase(inElement.getName())) {
            throw new IllegalArgumentException(String.format("Found illegal root element <%s> instead of <%s>", inElement.getName(), ELEMENT_NAME));
        }
        _msgId = inElement.getAttributeValue(ATTRIBUTE_MSG_ID);
        _formId = inElement.getAttributeValue(ATTRIBUTE_FORM_ID);
        _ack = inElement.getAttributeValue(ATTRIBUTE_ACK);
        // Only the first che child is read, through getChild; any further che siblings are
        // ignored.
        _che = XmlRdtCheOutbound.create(inElement.getChild(XmlRdtCheOutbound.ELEMENT_NAME));
    }

    @Nullable
    public XmlRdtCheOutbound getChe() {
        return _che;
    }

    public String getAck() {
        return _ack;
    }

//---------------

    @Nullable
    public String getFormId() {
        return _formId;
    }

    @NotNull
    public String getMsgId() {
        return _msgId;
    }

//---------------

    @Nullable
    private final XmlRdtCheOutbound _che;
    private final String _ack;
    @NotNull
    private final String _msgId;
    @Nullable
    private final String _formId;
//---------------

    @NonNls
    final static String ATTRIBUTE_ACK = "ack";
    @NonNls
    final static String ATTRIBUTE_MSG_ID = "MSID";
    @NonNls
    final static String ATTRIBUTE_FORM_ID = "formId";
    @NonNls
    final static String ELEMENT_NAME = "message";
}
