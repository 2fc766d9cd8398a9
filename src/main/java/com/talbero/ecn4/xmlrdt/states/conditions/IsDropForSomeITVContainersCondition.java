/*
 * Transition condition that builds an ITVDropContainerHelper from the state context on every call
 * and returns the helper's accept verdict with the flag set to false.
 */
package com.talbero.ecn4.xmlrdt.states.conditions;

import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateId;

import org.jetbrains.annotations.NotNull;

public class IsDropForSomeITVContainersCondition extends AbstractStateTransitionCondition {

    @Override
    public boolean accept(@NotNull StateId inFrom, @NotNull StateId inTo, @NotNull IStateContext inStateContext) {
        ITVDropContainerHelper itvDropContainerHelper = new ITVDropContainerHelper(inStateContext);
        return itvDropContainerHelper.accept(false);
    }
}
