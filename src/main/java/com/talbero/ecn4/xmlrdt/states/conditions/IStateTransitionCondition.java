package com.talbero.ecn4.xmlrdt.states.conditions;

import com.talbero.ecn4.extensions.api.IExtension;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateId;

import org.jetbrains.annotations.NotNull;

/**
 * Conditional transition interface - used to determine whether or not to transition between states
 * 
 */
public interface IStateTransitionCondition extends IExtension {

    /**
     * Applies the condition to the given destination state. If the condition evaluates to true, then return true else apply the state-context according to the
     * given state IDs and return false.
     * 
     * @param inFrom
     *            Originating state ID
     * @param inTo
     *            Destination state ID
     * @param inStateContext
     *            State context
     * @return true/false
     */
    public boolean applyCondition(@NotNull StateId inFrom, @NotNull StateId inTo, @NotNull IStateContext inStateContext);

    /**
     * Determines if the condition applies to the given destination state.
     * 
     * @param inFrom
     *            Originating state ID
     * @param inTo
     *            Destination state ID
     * @param inStateContext
     *            State context
     * @return true/false
     */
    public boolean accept(@NotNull StateId inFrom, @NotNull StateId inTo, @NotNull IStateContext inStateContext);

}
