/*
 * Wraps an XmlRdtMessage in a command that executes by passing the message to an
 * XmlRdtStateMachineBridge built from the command's context. newInstance is the gate: it builds
 * the command only for CHE-specific types listed in MESSAGE_TO_STATE_MACHINE and returns null
 * otherwise.
 */
package com.talbero.ecn4.xmlrdt.impl;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.util.XmlTree;
import com.talbero.ecn4.xmlrdt.api.IXmlRdtCommand;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * State machine based command
 */
final class XmlRdtCommandStateMachine extends AbstractXmlRdtCommand {

    /**
     * The constructor is private, so every instance has passed the type check in newInstance.
     */
    private XmlRdtCommandStateMachine(@NotNull XmlRdtMessage inXmlRdtMessage, @NotNull final IEcn4Context inContext) {
        super(inXmlRdtMessage, inContext);
    }


    @NotNull
    @Override
    public XmlTree internalExecute() {
        // A new bridge is built on each execution, so this class keeps no bridge between calls.
        XmlRdtStateMachineBridge xmlRdtStateMachineBridge = new XmlRdtStateMachineBridge(getContext());
        XmlTree xmlTree = xmlRdtStateMachineBridge.feedMessageForStateTransition(getXmlRdtMessage(), false);
        return xmlTree;
    }

    @Nullable
    public static IXmlRdtCommand newInstance(@NotNull XmlRdtMessage inXmlRdtMessage, @NotNull IEcn4Context inContext) {

        XmlRdtMessageType messageType = inXmlRdtMessage.getMessageTypeEnum();

        if (messageType.isCheSpecific() && MESSAGE_TO_STATE_MACHINE.contains(messageType)) {
            // create command based on message type
            IXmlRdtCommand command = new XmlRdtCommandStateMachine(inXmlRdtMessage, inContext);
            return command;
        }
        // Null means the message is not for the state machine. For example, type 2509 is not in
        // the set and gets null.
        return null;
    }

    // message types handled by the state machine
    static final Set<XmlRdtMessageType> MESSAGE_TO_STATE_MACHINE =
            Collections.unmodifiableSet(EnumSet.of(
                    XmlRdtMessageType.TYPE_2535,
                    XmlRdtMessageType.TYPE_2630,
                    XmlRdtMessageType.TYPE_2631,
                    XmlRdtMessageType.TYPE_2632,
                    XmlRdtMessageType.TYPE_2633,
                    XmlRdtMessageType.TYPE_2635,
                    XmlRdtMessageType.TYPE_2724,
                    XmlRdtMessageType.TYPE_2727));

}
