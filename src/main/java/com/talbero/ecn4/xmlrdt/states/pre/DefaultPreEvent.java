/*
 * Pre-event that does nothing. preProcess is empty, and toLogString returns a fixed label so logs
 * show that no pre-event work was done.
 */
package com.talbero.ecn4.xmlrdt.states.pre;

import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateId;

import org.jetbrains.annotations.NotNull;

/**
 * Do not do any pre-event processing.
 */
public class DefaultPreEvent extends AbstractPreEvent {

    @Override
    public void preProcess(@NotNull StateId inFrom, @NotNull StateId inTo, @NotNull IStateContext inStateContext) {

    }

    @NotNull
    @Override
    public String toLogString() {
        return "empty pre event";
    }
}
