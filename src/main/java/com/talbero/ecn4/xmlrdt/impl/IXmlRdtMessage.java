package com.talbero.ecn4.xmlrdt.impl;

import org.jdom.Element;
import org.jetbrains.annotations.NotNull;

/**
 * Exchangeable Message
 */
public interface IXmlRdtMessage {
    
    /**
     * Formats OutboundMessage as a DOM Element.
     *
     * @return Element containing serialized OutboundMessage content.
     */
    @NotNull
    Element toDomElement();

}
