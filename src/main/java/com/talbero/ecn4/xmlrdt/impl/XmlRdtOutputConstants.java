/*
 * Attribute names, element names and fixed attribute values for outgoing messages, kept in a
 * holder that cannot be instantiated or subclassed because it is abstract with a private
 * constructor.
 */
package com.talbero.ecn4.xmlrdt.impl;

import org.jetbrains.annotations.NonNls;

/**
 * Attribute and element names used in outgoing XMLRDT messages.
 */
public abstract class XmlRdtOutputConstants {

    private XmlRdtOutputConstants() { }

    @NonNls
    public static final String MESSAGE_ATTRIBUTE_MSID = "MSID";
    @NonNls
    public static final String MESSAGE_ATTRIBUTE_MSID_VALUE_UNKNOWN = "-0";
    @NonNls
    public static final String MESSAGE_ATTRIBUTE_ACK = "ack";
    /**
     * The ack attribute takes one of these two values.
     */
    @NonNls
    public static final String MESSAGE_ATTRIBUTE_ACK_VALUE_Y = "Y";
    @NonNls
    public static final String MESSAGE_ATTRIBUTE_ACK_VALUE_N = "N";
    @NonNls
    public static final String ERROR_MSG = "errmsg";
    @NonNls
    public static final String ERROR_MSG_ATTRIBUTE_ID = "msgID";

}
