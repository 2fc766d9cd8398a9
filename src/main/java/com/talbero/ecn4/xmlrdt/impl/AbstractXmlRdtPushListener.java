/*
 * Base for XMLRDT push listeners that share a context, a CheHandler for looking up CHEs by natural
 * key, and a TaskSchedulerHelper for queuing delayed tasks. The constructor builds both helpers
 * from the context. It also reads the job list push delay setting once and keeps it in
 * _longPushDelay for subclasses.
 */
package com.talbero.ecn4.xmlrdt.impl;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheHandler;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.util.TaskSchedulerHelper;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

abstract class AbstractXmlRdtPushListener {

    AbstractXmlRdtPushListener(@NotNull final IEcn4Context inContext) {
        _context = inContext;
        _cheHandler = new CheHandler(_context);
        _taskSchedulerHelper = new TaskSchedulerHelper(_context);
        // Must run after _context is assigned, since getContext returns that field; integerValue
        // is given 30000 as its default.
        _longPushDelay = getContext().getAppSettings().getSetting(COM_NAVIS_ECN4_XMLRDT_JOBLIST_PUSH_DELAY)
                .integerValue(COM_NAVIS_ECN4_XMLRDT_DEFAULT_JOBLIST_UPDATE_PUSH_DELAY);
    }

    @NotNull
    public IEcn4Context getContext() {
        return _context;
    }

    @Nullable
    public Che getChe(@NotNull final CheNaturalKey inNaturalKey) {
        return _cheHandler.getCheByNaturalKey(inNaturalKey);
    }

    /**
     * Passes all arguments unchanged to the TaskSchedulerHelper built in the constructor; the
     * scheduling itself, including how the spacing delay and task group are used, happens there.
     */
    protected void pushDelayedTask(@NotNull final Runnable inRunnable,
                                   @NotNull final CheNaturalKey inCheNaturalKey,
                                   final int inSpacingDelayMs,
                                   @NotNull final String inTaskGroup,
                                   @NotNull final String inMessagePushType) {
        _taskSchedulerHelper.pushDelayedTask(inRunnable,
                inCheNaturalKey,
                inSpacingDelayMs,
                inTaskGroup,
                inMessagePushType);
    }

    @NotNull
    private final IEcn4Context _context;
    @NotNull
    private final CheHandler _cheHandler;
    @NotNull
    private final TaskSchedulerHelper _taskSchedulerHelper;
    @NonNls
    static final String COM_NAVIS_ECN4_XMLRDT_JOBLIST_PUSH_DELAY = "com.talbero.ecn4.xmlrdt.JOBLIST_PUSH_DELAY";
    static final int COM_NAVIS_ECN4_XMLRDT_DEFAULT_JOBLIST_UPDATE_PUSH_DELAY = 30000;
    @NonNls
    static final String COM_NAVIS_ECN4_XMLRDT_JOBLIST_PUSH_SPACING = "com.talbero.ecn4.xmlrdt.JOBLIST_PUSH_SPACING";
    static final long COM_NAVIS_ECN4_XMLRDT_DEFAULT_JOBLIST_PUSH_SPACING = 200;
    protected final long _longPushDelay;
}
