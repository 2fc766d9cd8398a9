/*
 * Reads one unit element of an option list, keeping its index and EQID attributes and the position
 * children below it, all fixed at construction. It is the leaf through which
 * XmlRdtOptionListOutbound reaches positions.
 */
package com.talbero.ecn4.xmlrdt.impl.outboundxmlrdt;

import com.google.common.base.Function;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.talbero.ecn4.xmlrdt.impl.AbstractXmlRdtMessage;

import java.util.Collections;
import java.util.List;

import org.jdom.Element;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Dto that corresponds to ELEMENT_NAME element of an outbound XML RDT message. The element represents
 * a UNIT that is part of an RDT message.
 */

@SuppressWarnings("PackageVisibleField")
public class XmlRdtUnitOutbound extends AbstractXmlRdtMessage {


    @Nullable
    public static XmlRdtUnitOutbound create(@Nullable Element inElement) {
        XmlRdtUnitOutbound xmlRdtUnitOutbound =
                inElement == null ? null : new XmlRdtUnitOutbound(inElement);
        return xmlRdtUnitOutbound;
    }

    private XmlRdtUnitOutbound(@NotNull Element inElement) {
        super(inElement);

        // getAttributeValue returns null for an absent attribute, so both index and EQID can be
        // null, matching their getters.
        _index = inElement.getAttributeValue(ATTRIBUTE_INDEX);
        _eqid = inElement.getAttributeValue(ATTRIBUTE_EQID);

        //Load the position
        _positions = ImmutableList.copyOf(Lists.transform(inElement.getChildren(XmlRdtPositionOutbound.ELEMENT_NAME), new Function<Element, XmlRdtPositionOutbound>() {
            // Called once per position child while copyOf materializes the transform, in document
            // order; since getChildren yields no null elements, each call gets a real element and
            // returns a position.
            @Nullable
            public XmlRdtPositionOutbound apply(@Nullable Element inPositionElement) {
                return XmlRdtPositionOutbound.create(inPositionElement);
            }
        }));
    }

    @Nullable
    public String getIndex() {
        return _index;
    }

    @Nullable
    public String getEqid() {
        return _eqid;
    }

    @NotNull //returns an empty or unmodifiable list
    public List<XmlRdtPositionOutbound> getPositions() {
        // copyOf in the constructor always yields a list, so this wraps the parsed positions
        // read-only; a unit with no position children gives an empty list.
        return _positions != null ? Collections.unmodifiableList(_positions) : Collections.<XmlRdtPositionOutbound>emptyList();
    }

    //---------------
    @Nullable
    private final String _index;
    @Nullable
    private final String _eqid;

    @Nullable
    private final List<XmlRdtPositionOutbound> _positions;

//---------------

    @NonNls
    final static String ATTRIBUTE_INDEX = "index";
    @NonNls
    final static String ATTRIBUTE_EQID = "EQID";
    @NonNls
    final static String ELEMENT_NAME = "unit";
}
