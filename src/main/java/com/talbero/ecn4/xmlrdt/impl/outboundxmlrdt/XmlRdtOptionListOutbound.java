/*
 * Holds the units of one option-list element as an immutable list built once in the constructor,
 * and flattens the positions of those units into one list for the IXmlRdtItemList contract.
 */
package com.talbero.ecn4.xmlrdt.impl.outboundxmlrdt;

import com.google.common.base.Function;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.talbero.ecn4.xmlrdt.impl.AbstractXmlRdtMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jdom.Element;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Dto that corresponds to ELEMENT_NAME element of an outbound XML RDT message. The element represents
 * a OPTION_LIST that is part of an RDT message.
 */

@SuppressWarnings("PackageVisibleField")
public class XmlRdtOptionListOutbound extends AbstractXmlRdtMessage implements IXmlRdtItemList {


    @Nullable
    public static XmlRdtOptionListOutbound create(@Nullable Element inElement) {
        // A che without an option-list child passes null here and gets null back, so
        // getXmlRdtOptionList callers must null-check.
        XmlRdtOptionListOutbound xmlRdtOptionListOutbound =
                inElement == null ? null : new XmlRdtOptionListOutbound(inElement);
        return xmlRdtOptionListOutbound;
    }

    private XmlRdtOptionListOutbound(@NotNull Element inElement) {
        super(inElement);

        // Each unit child is turned into a unit object once; copyOf materializes the lazy
        // transform view so the XML is not re-read on later calls. An element with no unit
        // children gives an empty list, not null.
        _units = ImmutableList.copyOf(Lists.transform(inElement.getChildren(XmlRdtUnitOutbound.ELEMENT_NAME), new Function<Element, XmlRdtUnitOutbound>() {
            @Nullable
            public XmlRdtUnitOutbound apply(@Nullable Element inJobElement) {
                return XmlRdtUnitOutbound.create(inJobElement);
            }
        }));
    }

    @NotNull
    public List<XmlRdtUnitOutbound> getUnits() {
        return _units != null ? Collections.unmodifiableList(_units) : Collections.<XmlRdtUnitOutbound>emptyList();
    }

    @NotNull
    public List<XmlRdtPositionOutbound> getPositions() {
        List<XmlRdtPositionOutbound> positions = new ArrayList<XmlRdtPositionOutbound>();

        // Positions are appended unit by unit in document order; the list is new on every call, so
        // a caller may change it freely.
        for (XmlRdtUnitOutbound unit : getUnits()) {
            positions.addAll(unit.getPositions());
        }

        return positions;
    }

//---------------

    @Nullable
    private final List<XmlRdtUnitOutbound> _units;

//---------------

    @NonNls
    final static String ELEMENT_NAME = "option-list";

}
