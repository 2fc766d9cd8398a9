package com.talbero.ecn4.xmlrdt.states;

import com.talbero.ecn4.model.impl.CheNaturalKey;

import java.util.Collections;

import org.jetbrains.annotations.NotNull;

public final class EmptyStateMachineFactory implements IStateMachineFactory {
    /**
     * Creates a state machine with no states and no transitions
     * @param inCheId the key to an CHE for which to create a state machine
     */
    @Override
    @NotNull
    public StateMachine createStateMachine(@NotNull final CheNaturalKey inCheId) {

        // The machine starts and stays in INITIAL, since there are no transitions to leave it.
        StateMachine stateMachine =
                new StateMachine(inCheId, Collections.emptyList(), Collections.emptyList(),
                        Collections.emptyList(), StateId.INITIAL);
        return stateMachine;
    }
}
