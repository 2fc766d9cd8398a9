/*
 * Defines the central XML RDT contract. It holds the command factory, the form manager and the
 * state machine factory through paired getters and setters, keeps a StateMachine for each CHE
 * keyed by CheNaturalKey, and keeps a set of push senders that are added and removed at run time.
 * It also supplies an IKeyGenerator.
 */
package com.talbero.ecn4.xmlrdt.api;

import com.talbero.ecn4.core.api.IAccessProtectorDependent;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.util.IKeyGenerator;
import com.talbero.ecn4.xmlrdt.forms.IXmlRdtFormManager;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtEnvelope;
import com.talbero.ecn4.xmlrdt.states.IStateMachineFactory;
import com.talbero.ecn4.xmlrdt.states.StateMachine;
import com.talbero.ecn4.xmlrdt.states.StateMachineException;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface IXmlRdtManager extends IAccessProtectorDependent {

    @NotNull
    IXmlRdtCommandFactory getCommandFactory();

    void setCommandFactory(final @NotNull IXmlRdtCommandFactory commandFactory);

    @NotNull
    IXmlRdtFormManager getFormManager();

    void setFormManager(final @NotNull IXmlRdtFormManager formManager);

    @NotNull
    IStateMachineFactory getStateMachineFactory();

    void setStateMachineFactory(final @NotNull IStateMachineFactory stateMachineFactory);

    /**
     * Returns state machine (thread) belonging to CHE.
     *
     * @param cheNaturalKey cheNaturalKey
     * @return instance of state machine.
     */
    @NotNull
    StateMachine getStateMachine(final @NotNull CheNaturalKey cheNaturalKey);

    /**
     * Returns map with all state machines.
     *
     * @return state machines keyed by CHE.
     */
    @NotNull
    Map<CheNaturalKey, StateMachine> getStateMachines();

    /**
     * May throw StateMachineException, so callers resetting a CHE's machine must handle a failed
     * reset.
     */
    void resetStateMachine(final @NotNull CheNaturalKey cheNaturalKey) throws StateMachineException;

    /**
     * Senders registered here share pushMessage's signature, which takes an optional CHE key and a
     * non-null envelope.
     */
    void addXmlRdtPushMessageSender(@NotNull final IXmlRdtPushMessageSender sender);

    void removeXmlRdtPushMessageSender(@NotNull final IXmlRdtPushMessageSender sender);

    /**
     * The CHE key is nullable while the envelope is not.
     */
    void pushMessage(final @Nullable CheNaturalKey cheNaturalKey, @NotNull final XmlRdtEnvelope outEnvelope);

    @NotNull
    IKeyGenerator getKeyGenerator();
}
