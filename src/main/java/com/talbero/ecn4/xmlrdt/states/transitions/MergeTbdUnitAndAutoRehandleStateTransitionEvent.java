/*
 * Runs two transition events in sequence for one state change: first the TBD-unit merge, then the
 * auto rehandle, both with the same from state, to state and state context. If the merge throws,
 * the exception propagates and the auto rehandle does not run. The debug messages before and after
 * the pair are built only when debug logging is enabled.
 */
package com.talbero.ecn4.xmlrdt.states.transitions;

import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.ecn4.xmlrdt.states.XmlRdtStateTransitionException;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Takes care of dispatching the TBD unit and then does the auto rehandle.
 */
public final class MergeTbdUnitAndAutoRehandleStateTransitionEvent extends AbstractStateTransitionEvent {

    /*
     * @see IStateTransitionEvent
     */
    @Override
    public void perform(@NotNull final StateId inFrom, @NotNull final StateId inTo, @NotNull final IStateContext inStateContext)
            throws XmlRdtStateTransitionException {

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("Performing auto rehandle transition action from [%s] to [%s]", inFrom, inTo));
        }
        // The auto rehandle starts only after the merge returns normally, and it works on the same
        // state context the merge has just used.
        _mergeTbdUnitStateTransitionEvent.perform(inFrom, inTo, inStateContext);
        _autoRehandleStateTransition.perform(inFrom, inTo, inStateContext);
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("...performed dispatch and auto rehandle transition action from [%s] to [%s]", inFrom, inTo));
        }
    }

    /**
     * Each instance holds its own delegate events, created together with the object.
     */
    private final MergeTbdUnitStateTransitionEvent _mergeTbdUnitStateTransitionEvent = new MergeTbdUnitStateTransitionEvent();

    private final AutoRehandleStateTransitionEvent _autoRehandleStateTransition = new AutoRehandleStateTransitionEvent();

    private static final Logger LOGGER = Logger.getLogger(MergeTbdUnitAndAutoRehandleStateTransitionEvent.class);
}
