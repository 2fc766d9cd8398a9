/*
 * Parses a "yardlocation" element into an action string, a stack status and one combined list of
 * child messages. The constructor maps each "position" child through XmlRdtPosition.create and
 * each "areaRectangle" child through XmlRdtYardLocationSpatialRectangle.create. It then joins both
 * results into a single immutable list, which callers read as IXmlRdtMessage entries and must tell
 * apart by type.
 */
package com.talbero.ecn4.xmlrdt.impl;

import com.google.common.base.Function;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;

import org.jdom.Element;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class XmlRdtYardLocation extends AbstractXmlRdtMessage {

    @NotNull
    final private List<IXmlRdtMessage> _yardLocationPositions;
    @Nullable
    final private String _action;
    @Nullable
    final private XmlRdtPositionStatus _stackstatus;


    //tag names
    @NonNls
    static final String ATTRIBUTE_ACTION = "action";
    @NonNls
    static final String ATTRIBUTE_STACKSTATUS = "stackstatus";
    @NonNls
    public static final String ELEMENT_NAME = "yardlocation";


    @Nullable
    public static XmlRdtYardLocation create(@Nullable final Element inElement) {
        return (inElement == null) ? null : new XmlRdtYardLocation(inElement);
    }

    private XmlRdtYardLocation(@NotNull final Element inElement) {

        super(inElement);

        _action = inElement.getAttributeValue(ATTRIBUTE_ACTION);

        // The raw attribute is passed on even when it is absent, so the status parser receives
        // null in that case.
        _stackstatus = XmlRdtPositionStatus.fromXmlRdtString(inElement.getAttributeValue(ATTRIBUTE_STACKSTATUS));


        // Lists.transform gives a lazy view; copying it into an ImmutableList runs every create
        // call now, during construction. ImmutableList rejects null elements, so a null result
        // from create throws NullPointerException here.
        List<IXmlRdtMessage> positionMsgs = ImmutableList.copyOf(Lists.transform(inElement.getChildren("position"),
                new Function<Element, IXmlRdtMessage>() {
                    @Override
                    @NotNull
                    public IXmlRdtMessage apply(@NotNull final Element inPositionElement) {
                        IXmlRdtMessage retMsg = XmlRdtPosition.create(inPositionElement);
                        return retMsg;
                    }
                }));
        List<IXmlRdtMessage> spatialRectangleMsgs = ImmutableList.copyOf(Lists.transform(inElement.getChildren(XmlRdtYardLocationSpatialRectangle.ELEMENT_NAME),
                new Function<Element, IXmlRdtMessage>() {
                    @Override
                    @NotNull
                    public IXmlRdtMessage apply(@NotNull final Element inPositionElement) {
                        IXmlRdtMessage retMsg = XmlRdtYardLocationSpatialRectangle.create(inPositionElement);
                        return retMsg;
                    }
                }));
        // The order is all positions first, then all rectangles, whatever the document order:
        // children position, areaRectangle, position become [position, position, rectangle].
        Iterable<IXmlRdtMessage> msgList = Iterables.concat(positionMsgs, spatialRectangleMsgs);
        // The concatenation is also lazy, so it is copied to fix the contents.
        _yardLocationPositions = ImmutableList.copyOf(msgList);

    }

    @Nullable
    public String getAction() {
        return _action;
    }


    @Nullable
    public XmlRdtPositionStatus getStackStatus() {
        return _stackstatus;
    }


    @NotNull
    public List<IXmlRdtMessage> getYardLocationPositions() {
        // Callers get a read-only view; any attempt to modify it throws
        // UnsupportedOperationException.
        return Collections.unmodifiableList(_yardLocationPositions);
    }

}
