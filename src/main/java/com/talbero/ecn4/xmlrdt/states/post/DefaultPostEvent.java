/*
 * Post event for transitions that need no follow-up work; postProcess returns at once.
 */
package com.talbero.ecn4.xmlrdt.states.post;

import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateId;

import org.jetbrains.annotations.NotNull;

/**
 * A post event that does nothing.
 */
public class DefaultPostEvent extends AbstractPostEvent
{

    @Override
    public void postProcess(@NotNull StateId inFrom,
                            @NotNull StateId inTo,
                            @NotNull IStateContext inStateContext)
    {

    }

    /**
     * Fixed label that identifies this post event in log output.
     */
    @Override
    @NotNull
    public String toLogString()
    {
        return "empty post event";
    }
}
