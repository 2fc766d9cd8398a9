/*
 * Base for straddle-refine post events, with the same class-name naming and locale holding as the
 * other post events. It adds a factory for a read action that finds a slot to avoid. That action
 * yields the first work-instruction slot of a straddle carrier that has a conflicting ASC job, or
 * an empty string otherwise. The action is only built here; callers must execute it themselves.
 */
package com.talbero.ecn4.xmlrdt.states.post;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheHandler;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.WorkAssignment;
import com.talbero.ecn4.model.impl.WorkInstruction;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;

public abstract class AbstractStraddleRefinePostEvent implements IStateTransitionPostEvent {

    @Override
    public void init() {
    }

    @Override
    @NotNull
    public String getName() {
        return getClass().getCanonicalName();
    }

    @NotNull
    @Override
    public String toLogString() {
        return getName();
    }

    @Override
    public void setLocale(@NotNull Locale inLocale) {
        _locale = inLocale;
    }

    /**
     * _locale is null until setLocale has been called.
     */
    @NotNull
    public Locale getLocale() {
        return _locale;
    }

    @Override
    public String toString() {
        return toLogString();
    }

    protected AbstractReadAction<String> getAvoidStackAction(final WorkAssignment inWorkAssignment, final CheNaturalKey inCheKey, final IEcn4Context inContext) {
        AbstractReadAction<String> avoidStackAction = new AbstractReadAction<String>(inContext) {
            @Override
            protected void run(ActionResult<String> inResult) {
                CheHandler cheHandler = new CheHandler(inContext);
                Che che = cheHandler.getCheByNaturalKey(inCheKey);
                // An unknown che key yields an empty string rather than an error.
                if (che == null) {
                    inResult.setResultValue(StringUtils.EMPTY);
                } else {
                    // A passed-in work assignment wins; the che's current assignment is read only
                    // when none was passed, and if both are missing the instruction list is empty.
                    WorkAssignment cheWorkAssignment = inWorkAssignment == null ? che.getCurrentWorkAssignment(inContext) : null;
                    WorkAssignment workAssignment = cheWorkAssignment != null ? cheWorkAssignment : inWorkAssignment;
                    List<WorkInstruction> workInstructions = workAssignment != null ? workAssignment.getWorkInstructions(inContext) : Collections.<WorkInstruction>emptyList();
                    // Only STRAD ches are checked for conflicts; every other kind falls through to
                    // the empty string.
                    if (CheKind.STRAD.equals(che.getCheKindEnum())) {
                        for (WorkInstruction wi : workInstructions) {
                            String locSlot = wi.getLocSlot();
                            if(locSlot != null) {
                                // The first instruction whose slot has a conflicting ASC job
                                // decides the result and stops the scan, and instructions without
                                // a slot are skipped. Example: slots [null, S1, S2] with a
                                // conflict only at S2 return S2.
                                WorkAssignment otherJob = cheHandler.getConflictingASCJob(locSlot);
                                if(otherJob != null) {
                                    inResult.setResultValue(locSlot);
                                    return;
                                }
                            }
                        }
                    }
                    inResult.setResultValue(StringUtils.EMPTY);
                }
            }
        };
        return avoidStackAction;
    }

    @NotNull
    private Locale _locale;

}
