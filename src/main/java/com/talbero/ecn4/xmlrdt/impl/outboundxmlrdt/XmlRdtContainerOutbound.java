package com.talbero.ecn4.xmlrdt.impl.outboundxmlrdt;

import com.talbero.ecn4.xmlrdt.impl.AbstractXmlRdtMessage;

import org.jdom.Element;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Dto that corresponds to ELEMENT_NAME element of an outbound XML RDT message. The element represents
 * a container that is part of an RDT message.
 */

@SuppressWarnings("PackageVisibleField")
public class XmlRdtContainerOutbound extends AbstractXmlRdtMessage {


    @Nullable
    public static XmlRdtContainerOutbound create(@Nullable Element inElement) {
        XmlRdtContainerOutbound xmlRdtContainerOutbound =
                inElement == null ? null : new XmlRdtContainerOutbound(inElement);
        return xmlRdtContainerOutbound;
    }

    private XmlRdtContainerOutbound(@NotNull Element inElement) {
        super(inElement);

        _eqId = inElement.getAttributeValue(ATTRIBUTE_EQID);
        _length = inElement.getAttributeValue(ATTRIBUTE_LENGTH);

    }

    @NotNull
    public String getEqId() {
        return _eqId;
    }

    /**
     * This value is inherited from the source RDT Form/XML.
     */
    @Nullable
    public String getLength() {
        return _length;
    }

    @NotNull
    private final String _eqId;

    @Nullable
    private final String _length;

//---------------

    @NonNls
    private final static String ATTRIBUTE_EQID = "EQID";
    @NonNls
    private final static String ATTRIBUTE_LENGTH = "LNTH";
    @NonNls
    final static String ELEMENT_NAME = "container";
    @NonNls
    final static String ELEMENT_TBD_NAME = "tbdunit";


}
