/*
 * Post-event whose postProcess does nothing, so a transition can run without side effects in that
 * phase.
 */
package com.talbero.ecn4.xmlrdt.states;

import com.talbero.ecn4.xmlrdt.states.post.AbstractPostEvent;

import org.jetbrains.annotations.NotNull;

final class TestStubPostEvent extends AbstractPostEvent {
    @Override
    public void postProcess(@NotNull StateId inFrom, @NotNull StateId inTo, @NotNull IStateContext inStateContext) {
    }
}
