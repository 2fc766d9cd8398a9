package com.talbero.ecn4.xmlrdt.api;

import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtEnvelope;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Interface of an object who can send XML RDT messages to specific RDT (PRM) or to broadcast to all RDTs.
 */
public interface IXmlRdtPushMessageSender {

    /**
     * A null CHE key means broadcast to every RDT; otherwise only that CHE's RDT gets the message.
     */
    void pushMessage(final @Nullable CheNaturalKey cheNaturalKey, @NotNull final XmlRdtEnvelope outEnvelope);
}
