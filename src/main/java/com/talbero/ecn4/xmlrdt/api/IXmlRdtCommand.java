package com.talbero.ecn4.xmlrdt.api;

import com.talbero.ecn4.util.XmlTree;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtMessageType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * One RDT request, built per message by the command factory and run once to produce the reply.
 */
public interface IXmlRdtCommand {

    /**
     * Message type as sent on the wire; getMessageTypeEnum gives the same type as a constant.
     */
    @NotNull
    String getMessageType();

    @NotNull
    XmlRdtMessageType getMessageTypeEnum();

    /**
     * Null when the command is not tied to a form.
     */
    @Nullable
    String getFormId();

    /**
     * Executes command and returns message to be displayed by RDT client.
     *
     * @return return simple XML tree with display message.
     */
    @NotNull
    XmlTree execute();
}
