/*
 * Parses an "areaRectangle" element into two corner positions taken from its "position" children.
 * It is built by XmlRdtYardLocation for each such child.
 */
package com.talbero.ecn4.xmlrdt.impl;

import com.google.common.base.Function;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import org.jdom.Element;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class XmlRdtYardLocationSpatialRectangle extends AbstractXmlRdtMessage {

    @Nullable
    final private XmlRdtPosition _rectangleCoordinate1;
    @Nullable
    final private XmlRdtPosition _rectangleCoordinate2;

    //tag names
    @NonNls
    public static final String ELEMENT_NAME = "areaRectangle";

    /**
     * There is no null check here, unlike the other factories; the caller passes elements taken
     * from getChildren.
     */
    @NotNull
    public static XmlRdtYardLocationSpatialRectangle create(@NotNull final Element inElement) {
        return new XmlRdtYardLocationSpatialRectangle(inElement);
    }


    private XmlRdtYardLocationSpatialRectangle(@NotNull final Element inElement) {
        super(inElement);

        // Copying forces every position to be created during construction, and a null result would
        // make ImmutableList throw.
        final ImmutableList<XmlRdtPosition> positionList = ImmutableList.copyOf(Lists.transform(inElement.getChildren("position"),
                new Function<Element, XmlRdtPosition>() {
                    @Override
                    @NotNull
                    public XmlRdtPosition apply(@NotNull final Element inPositionElement) {
                        return XmlRdtPosition.create(inPositionElement);
                    }
                }));
        // a rectangle is only defined by exactly two corner positions
        _rectangleCoordinate1 = (positionList.size() == 2) ? positionList.get(0) : null;
        // One position gives two null corners, two give the first and second in document order,
        // and three give two null corners again.
        _rectangleCoordinate2 = (positionList.size() == 2) ? positionList.get(1) : null;
    }


    @Nullable
    public XmlRdtPosition getRectangleCoordinate1() {
        return _rectangleCoordinate1;
    }

    @Nullable
    public XmlRdtPosition getRectangleCoordinate2() {
        return _rectangleCoordinate2;
    }
}
