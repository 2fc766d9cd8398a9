package com.talbero.ecn4.xmlrdt.impl;

import org.jetbrains.annotations.NotNull;

/**
 * Describes a single position in an XML RDT rules graph.  Each position corresponds to a single location on a graph.
 * Positions are what connects an XML RDT message back to state machines.
 */
public interface IXmlRdtPosition {

    /**
     * Returns a String which can serve as a unique identifier for this object.
     * This unique identifier is used to identify an IXmlRdtPosition in an XML message.
     * <p/>
     * For the purposes of XML RDT, this {@link String} should match the regular expression
     * "FORM_([_A-Z0-9]+)+", i.e. consist of one or more (upper case) alphanumeric characters + "_"
     *
     * @return identifier
     */
    @NotNull
    String getPositionName();
}
