package com.talbero.ecn4.xmlrdt.impl;

import org.apache.commons.lang.StringUtils;
import org.jdom.Element;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Base for messages that carry an equipment id and an optional container position; subclasses say
 * whether the unit is a container.
 */
public abstract class XmlRdtUnit extends AbstractXmlRdtMessage {

    @NotNull
    private final String _equipmentId;
    @Nullable
    private final XmlRdtContainerPosition _position;

    //tags
    @NonNls
    public static final String ATTRIBUTE_EQID = "EQID";


    /**
     * Create a unit message from a given jdom element.
     *
     * @param inElement    JDOM element.
     * @param inXmlRdtContainerPosition position of the unit, may be null.
     */
    protected XmlRdtUnit(@NotNull final Element inElement, final XmlRdtContainerPosition inXmlRdtContainerPosition) {
        super(inElement);
        // Upper-casing normalises the id so lookups ignore the sender's case, e.g. "abcu123"
        // becomes "ABCU123"; a missing EQID attribute yields null despite the annotation.
        _equipmentId = StringUtils.upperCase(inElement.getAttributeValue(ATTRIBUTE_EQID));

        // A container message may or may not have an equipment position. 
        _position = inXmlRdtContainerPosition;
    }

    @NotNull
    public final String getEquipmentId() {
        return _equipmentId;
    }

    @Nullable
    public final XmlRdtContainerPosition getPosition() {
        return _position;
    }

    public abstract boolean isAContainer();

}
