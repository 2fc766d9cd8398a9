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
 * Dto that corresponds a JOB element element of an outbound XML RDT message. The element represents
 * a JOB that is part of an RDT message.
 */

@SuppressWarnings("PackageVisibleField")
public class XmlRdtJobOutbound extends AbstractXmlRdtMessage {


    @Nullable
    public static XmlRdtJobOutbound create(@Nullable Element inElement) {
        XmlRdtJobOutbound xmlRdtJobOutbound =
                inElement == null ? null : new XmlRdtJobOutbound(inElement);
        return xmlRdtJobOutbound;
    }

    private XmlRdtJobOutbound(@NotNull Element inElement) {
        super(inElement);

        // getAttributeValue returns null when the attribute is absent, so index and move kind may
        // be null.
        _index = inElement.getAttributeValue(ATTRIBUTE_INDEX);
        _moveKind = inElement.getAttributeValue(ATTRIBUTE_MVKD);

        //Load the position
        _positions = ImmutableList.copyOf(Lists.transform(inElement.getChildren(XmlRdtPositionOutbound.ELEMENT_NAME), new Function<Element, XmlRdtPositionOutbound>() {
            @Nullable
            public XmlRdtPositionOutbound apply(@Nullable Element inJobElement) {
                return XmlRdtPositionOutbound.create(inJobElement);
            }
        }));

        // A plain container element takes precedence; tbdunit is read only when there is none, and
        // if neither is present the container is null.
        if (inElement.getChild(XmlRdtContainerOutbound.ELEMENT_NAME) != null) {
        _container = XmlRdtContainerOutbound.create(inElement.getChild(XmlRdtContainerOutbound.ELEMENT_NAME));
        } else {
            _container = XmlRdtContainerOutbound.create(inElement.getChild(XmlRdtContainerOutbound.ELEMENT_TBD_NAME));
        }
    }

    //------
    // M: It is possible for this method to return NULL if no Index exist on the message.
    public String getIndex() {
        return _index;
    }


    //------
    @NotNull //returns an empty or unmodifiable list
    public List<XmlRdtPositionOutbound> getPositions() {
        // An empty list comes back when the job has no position children.
        return _positions != null ? Collections.unmodifiableList(_positions) : Collections.<XmlRdtPositionOutbound>emptyList();
    }

    //------
    // It is possible for this method to return NULL if no container data exist on the message
    @Nullable
    public XmlRdtContainerOutbound getContainer() {
        return _container;
    }

    // ---- MoveKind : The Move Kind of the direction of the Job. (C)
    @Nullable
    public String getMoveKind() {
        return _moveKind;
    }
//---------------

    private final String _index;

    //Positions MAY be null
    @Nullable
    private final List<XmlRdtPositionOutbound> _positions;

    //Container and TBDUnit MAY be null
    @Nullable
    private final XmlRdtContainerOutbound _container;

    //MoveKind MAY be null
    @Nullable
    private final String _moveKind;

//---------------

    @NonNls
    final static String ELEMENT_NAME = "job";
    @NonNls
    private final static String ATTRIBUTE_INDEX = "index";
    @NonNls
    private final static String ATTRIBUTE_MVKD = "MVKD";

}
