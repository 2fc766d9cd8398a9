/*
 * A command factory that recognizes no message. The string overload parses the text into an
 * XmlRdtMessage and delegates to the message overload, which always throws
 * IllegalArgumentException naming the message, so any request routed here fails.
 */
package com.talbero.ecn4.xmlrdt.impl;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.xmlrdt.api.IXmlRdtCommand;
import com.talbero.ecn4.xmlrdt.api.IXmlRdtCommandFactory;

import org.jetbrains.annotations.NotNull;

public final class EmptyXmlRdtCommandFactory implements IXmlRdtCommandFactory {

    @Override
    @NotNull
    public IXmlRdtCommand createCommand(@NotNull final String inMessage, @NotNull final IEcn4Context inContext) {
        final XmlRdtMessage rdtInMessage = XmlRdtMessage.create(inMessage);
        final IXmlRdtCommand command = createCommand(rdtInMessage, inContext);
        return command;
    }

    @Override
    @NotNull
    public IXmlRdtCommand createCommand(@NotNull final XmlRdtMessage inXmlRdtMessage, @NotNull final IEcn4Context inContext) {
        throw new IllegalArgumentException(String.format("Cannot find command for message >%s<", inXmlRdtMessage));
    }
}
