/*
 * Wraps one che element of an outbound message, reading its CHID and equipType attributes and
 * building the optional joblist, work and option-list children once in the constructor. All
 * results sit in final fields, so the object does not change after creation. getPositions merges
 * the positions reachable through the three children into one list, in the fixed order work, then
 * joblist, then option-list.
 */
package com.talbero.ecn4.xmlrdt.impl.outboundxmlrdt;

import com.talbero.ecn4.xmlrdt.impl.AbstractXmlRdtMessage;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Dto that corresponds to ELEMENT_NAME element of an outbound XML RDT message. The element represents
 * a CHE that is part of an RDT message.
 */

@SuppressWarnings("PackageVisibleField")
public class XmlRdtCheOutbound extends AbstractXmlRdtMessage {


    /**
     * Unlike the sibling factories, this one does no null check and always calls the constructor,
     * so the caller must pass an existing element.
     */
    public static XmlRdtCheOutbound create(@NotNull Element inElement) {
        XmlRdtCheOutbound xmlRdtCheOutbound = new XmlRdtCheOutbound(inElement);
        return xmlRdtCheOutbound;
    }

    private XmlRdtCheOutbound(@NotNull Element inElement) {
        super(inElement);

        _cheId = inElement.getAttributeValue(ATTRIBUTE_CHID);
        _cheType = inElement.getAttributeValue(ATTRIBUTE_CHE_TYPE);
        // Each child is looked up by that child class's element name; getChild returns null when
        // no such child exists, and the joblist and option-list factories then return null, which
        // is why these fields are nullable.
        _xmlRdtJobListOutbound = XmlRdtJobListOutbound.create(inElement.getChild(XmlRdtJobListOutbound.ELEMENT_NAME));
        _xmlRdtWorkOutbound = XmlRdtWorkOutbound.create(inElement.getChild(XmlRdtWorkOutbound.ELEMENT_NAME));
        _xmlRdtOptionListOutbound = XmlRdtOptionListOutbound.create(inElement.getChild(XmlRdtOptionListOutbound.ELEMENT_NAME));
    }

    /**
     * Builds a new mutable list on every call, so callers may change it without affecting this
     * object. Example: a work child holding positions P1, P2 and an option list holding P3 give
     * [P1, P2, P3]; a missing child adds nothing, and if all three are missing the result is
     * empty, never null.
     */
    @NotNull
    public List<XmlRdtPositionOutbound> getPositions() {
        List<XmlRdtPositionOutbound> positions = new ArrayList<XmlRdtPositionOutbound>();

        XmlRdtWorkOutbound xmlRdtWorkOutbound = getXmlRdtWorkOutbound();
        if (xmlRdtWorkOutbound != null) {
            positions.addAll(xmlRdtWorkOutbound.getPositions());
        }

        XmlRdtJobListOutbound xmlRdtJobListOutbound = getXmlRdtJobListOutbound();
        if (xmlRdtJobListOutbound != null) {
            positions.addAll(xmlRdtJobListOutbound.getPositions());
        }

        XmlRdtOptionListOutbound xmlRdtOptionList = getXmlRdtOptionList();
        if (xmlRdtOptionList != null) {
            positions.addAll(xmlRdtOptionList.getPositions());
        }

        return positions;
    }

//---------------
    @NotNull
    public String getCheId() {
        return _cheId;
    }

    @NotNull
    public String getCheType() {
        return _cheType;
    }
//---------------

    @Nullable
    public XmlRdtJobListOutbound getXmlRdtJobListOutbound() {
        return _xmlRdtJobListOutbound;
    }

    @Nullable
    public XmlRdtOptionListOutbound getXmlRdtOptionList() {
        return _xmlRdtOptionListOutbound;
    }


    @Nullable
    public XmlRdtWorkOutbound getXmlRdtWorkOutbound() {
        return _xmlRdtWorkOutbound;
    }

//---------------

    @NotNull
    private final String _cheId;
    @NotNull
    private final String _cheType;

    @Nullable
    private final XmlRdtJobListOutbound _xmlRdtJobListOutbound;
    @Nullable
    private final XmlRdtOptionListOutbound _xmlRdtOptionListOutbound;
    @Nullable
    private final XmlRdtWorkOutbound _xmlRdtWorkOutbound;

//---------------
    @NonNls
    final static String ATTRIBUTE_CHID = "CHID";
    @NonNls
    final static String ATTRIBUTE_CHE_TYPE = "equipType";
    @NonNls
    final static String ELEMENT_NAME = "che";
}
