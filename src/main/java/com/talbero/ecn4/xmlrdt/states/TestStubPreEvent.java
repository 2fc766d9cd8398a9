/*
 * Pre-event whose preProcess does nothing, giving a transition a harmless pre-event.
 */
package com.talbero.ecn4.xmlrdt.states;

import com.talbero.ecn4.xmlrdt.states.pre.AbstractPreEvent;

import org.jetbrains.annotations.NotNull;

final class TestStubPreEvent extends AbstractPreEvent {
    @Override
    public void preProcess(@NotNull StateId inFrom, @NotNull StateId inTo, @NotNull IStateContext inStateContext) {
    }

    @Override
    @NotNull
    public String toLogString() {
        // Logs as its fully qualified class name.
        return this.getClass().getName();
    }
}
