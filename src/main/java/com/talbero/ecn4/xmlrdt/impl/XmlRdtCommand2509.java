/*
 * Answers an XmlRDT 2509 CHE status message with a bare 1509 acknowledgement that echoes the
 * request's MSID. Its only other effect is setting the locale from the CHE element when one is
 * present; newInstance creates the command only for type 2509.
 */
package com.talbero.ecn4.xmlrdt.impl;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.util.CheLocale;
import com.talbero.ecn4.util.XmlTree;
import com.talbero.ecn4.xmlrdt.api.IXmlRdtCommand;

import org.jdom.Document;
import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * XmlRDT-2509, Message used to inform status of CHE
 *
 */
final class XmlRdtCommand2509 extends AbstractXmlRdtCommand {

    private XmlRdtCommand2509( @NotNull XmlRdtMessage inXmlRdtMessage, @NotNull IEcn4Context inContext) {
        super(inXmlRdtMessage, inContext);
    }

    @Override
	@NotNull
    public XmlTree internalExecute() {
        XmlRdtMessage inputMessage = getXmlRdtMessage();

        // Without a CHE element, CheLocale is left as it was.
        XmlRdtChe xmlRdtChe = inputMessage.getChe();
        if (xmlRdtChe != null) {
            CheLocale.set(xmlRdtChe.getLocale());
        }
        // retrieved from XmlRdtMessage object
        String msid = inputMessage.getMessageId();

        // construct outputMessage
        Element outputMessageRoot = new Element("message"); // message element
        outputMessageRoot.setAttribute("type", XmlRdtResponseMessageType.TYPE_1509.getXmlRdtString());
        outputMessageRoot.setAttribute("ack", "Y");
        outputMessageRoot.setAttribute("MSID", msid);

        Document outputMessage = new Document(outputMessageRoot);

        // construct outputXmlTree
        XmlTree outputXmlTree = new XmlTree(outputMessage);

        return outputXmlTree;
    }

    /**
     * Returns null for every message type other than TYPE_2509.
     */
    @Nullable
    public static IXmlRdtCommand newInstance(@NotNull XmlRdtMessage inXmlRdtMessage, @NotNull IEcn4Context inContext) {
        if (XmlRdtMessageType.TYPE_2509.equals(inXmlRdtMessage.getMessageTypeEnum())) {
            IXmlRdtCommand command = new XmlRdtCommand2509(inXmlRdtMessage, inContext);
            return command;
        }
        return null;
    }

}
