/*
 * Turns an RDT message, given as raw text or already parsed, into the command that will handle it.
 * Two checks run first: the message must flow from the RDT to Ecn4, and a form id is rejected when
 * its message type does not allow one. Then each command class's newInstance is asked in a fixed
 * order, and the first non-null command is returned. The state machine command comes last, and
 * IllegalArgumentException is thrown when no class accepts the message.
 */
package com.talbero.ecn4.xmlrdt.impl;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.xmlrdt.api.IXmlRdtCommand;
import com.talbero.ecn4.xmlrdt.api.IXmlRdtCommandFactory;

import org.jetbrains.annotations.NotNull;

/**
 * Class XmlRdtCommandFactory is a concrete IXmlRdtCommandFactory
 */
public final class XmlRdtCommandFactory implements IXmlRdtCommandFactory {
    @Override
    @NotNull
    public IXmlRdtCommand createCommand(@NotNull final String inMessage,
            @NotNull final IEcn4Context inContext) {
         // The text is parsed into an XmlRdtMessage and then routed exactly like an already parsed
         // message.
         final XmlRdtMessage xmlRdtMessage = XmlRdtMessage.create(inMessage);
         IXmlRdtCommand command  = createCommand(xmlRdtMessage, inContext);
         return command;
     }

    @Override
    @NotNull
    public IXmlRdtCommand createCommand(@NotNull final XmlRdtMessage inXmlRdtMessage,
            @NotNull final IEcn4Context inContext) {
        IXmlRdtCommand command = findCommand(inXmlRdtMessage, inContext);
        return command;
    }

    @NotNull
    private static IXmlRdtCommand findCommand(@NotNull final XmlRdtMessage inXmlRdtMessage,
            @NotNull final IEcn4Context inContext) {
        String formId = inXmlRdtMessage.getFormId();
        XmlRdtMessageType messageType = inXmlRdtMessage.getMessageTypeEnum();
        // Direction is checked first, so a message going the wrong way is rejected before its form
        // id is considered.
        if (!messageType.isFromRdtToEcn4()) {
            String text = "Message type >%s< is not a message to Ecn4";
            throw new IllegalArgumentException(String.format(text, messageType));
        }
        // A null form id always passes; a present one passes only when the message type allows
        // form ids.
        if (((formId != null) && !messageType.isFormIdAllowed())) {
            String text = "Message type >%s< with form id >%s< needs to be in range 26.. or 27..";
            throw new IllegalArgumentException(String.format(text, messageType, formId));
        }

        // The first non-null command wins, so the order matters: the state machine command
        // receives only messages that none of the four classes before it accepted.
        IXmlRdtCommand command;
        command = XmlRdtCommand2409.newInstance(inXmlRdtMessage, inContext);
        if (command != null) {
            return command;
        }

        command = XmlRdtCommand2509.newInstance(inXmlRdtMessage, inContext);
        if (command != null) {
            return command;
        }

        command = XmlRdtCommand2709.newInstance(inXmlRdtMessage, inContext);
        if (command != null) {
            return command;
        }

        command = XmlRdtCommand2609.newInstance(inXmlRdtMessage, inContext);
        if (command != null) {
            return command;
        }

        command = XmlRdtCommandStateMachine.newInstance(inXmlRdtMessage, inContext);
        if (command != null) {
            return command;
        }

        // The message appears in the error text through its toString.
        String text = "Cannot find command for message >%s<";
        throw new IllegalArgumentException(String.format(text, inXmlRdtMessage));
    }

}
