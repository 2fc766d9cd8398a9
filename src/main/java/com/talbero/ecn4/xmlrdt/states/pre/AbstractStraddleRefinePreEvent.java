/*
 * Base class for straddle refine pre-events. It has the same naming, logging and locale members as
 * the general pre-event base, plus a factory for a read action that finds a slot to avoid. The
 * action resolves the CHE by key and uses the given work assignment, or the CHE's current one when
 * none is given. For straddle carriers only, it checks each instruction's slot against the
 * conflicting-ASC-job lookup. The action is returned unexecuted, so the caller must execute it and
 * read the String from its result.
 */
package com.talbero.ecn4.xmlrdt.states.pre;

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

import org.jetbrains.annotations.NotNull;

public abstract class AbstractStraddleRefinePreEvent implements IStateTransitionPreEvent{
    /**
     * Assigned only through setLocale; this class gives it no initial value, despite the NotNull
     * marker.
     */
    @NotNull
    private Locale _locale;

    @Override
    public void init() {
    }

    @NotNull
    @Override
    public String getName() {
        return this.getClass().getCanonicalName();
    }

    @NotNull
    @Override
    public String toLogString() {
        return this.getName();
    }
    @Override
    public void setLocale(@NotNull Locale inLocale) {
        _locale = inLocale;
    }
    @NotNull
    public Locale getLocale() {
        return _locale;
    }

    @Override
    public String toString() {
        return this.toLogString();
    }

    /**
     * gets the slot location where the one of the instructions in a work assignment
     * cannot be done due a conflicting job on that slot.
     * if no such conflict occurred it returns the empty string
     */
    protected AbstractReadAction<String> getAvoidStackAction(
            final WorkAssignment inWorkAssignment,
            final CheNaturalKey inCheKey,
            final IEcn4Context inContext) {

        // Building the action touches no data; every lookup happens only when the caller executes
        // it.
        AbstractReadAction<String> avoidStackAction = new AbstractReadAction<String>(inContext) {
            @Override
            protected void run(ActionResult<String> inResult) {
                CheHandler cheHandler = new CheHandler(inContext);
                Che che = cheHandler.getCheByNaturalKey(inCheKey);
                // An unknown CHE is treated the same as having no conflict, and gives the empty
                // string.
                if (che == null) {
                    inResult.setResultValue("");
                } else {
                    WorkAssignment cheWorkAssignment = null;
                    // A supplied work assignment always takes precedence; the CHE's current one is
                    // used only when none is passed in. If neither exists, the instruction list is
                    // empty and the result is the empty string.
                    if (inWorkAssignment == null) {
                        cheWorkAssignment = che.getCurrentWorkAssignment(inContext);
                    }
                    WorkAssignment workAssignment = cheWorkAssignment != null ? cheWorkAssignment : inWorkAssignment;
                    List<WorkInstruction> workInstructions = workAssignment != null ?
                            workAssignment.getWorkInstructions(inContext) : Collections.<WorkInstruction>emptyList();

                    // only check for avoid-stack when the Che is a straddle carrier
                    if (CheKind.STRAD.equals(che.getCheKindEnum())) {

                        // Instructions are checked in list order, and the first slot with a
                        // conflicting job is returned at once; instructions without a slot are
                        // skipped.
                        for (WorkInstruction wi : workInstructions) {
                            String locSlot = wi.getLocSlot();
                            if (locSlot != null) {
                                // verify there is no conflicting ASC workassignment with the to-be-avoided location
                                WorkAssignment otherJob = cheHandler.getConflictingASCJob(locSlot);
                                if (otherJob != null) {
                                    inResult.setResultValue(locSlot);
                                    return;
                                }
                            }
                        }
                    }

                    inResult.setResultValue("");
                }
            }
        };

        return avoidStackAction;
    }

}
