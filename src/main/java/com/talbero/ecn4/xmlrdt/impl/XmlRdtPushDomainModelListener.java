/*
 * Turns domain model changes into delayed pushes of the current XmlRdt form state to the devices
 * of Ches. attach registers this listener on several mappers, some through filtering wrappers, and
 * each event that gets through reaches domainModelChanged. domainModelChanged schedules a job list
 * push for every Che whose state machine is on a job list form and a job push for the Che of each
 * affected work assignment. stateChanged keeps _stateMachines in step with which Ches sit on a job
 * list form, and a removed Che is dropped from it. Each push waits until a minimum spacing after
 * the Che's last response, then re-checks blocking, form and newer responses before sending the
 * current state, plus a rewritten message for any surrogate Che. detach stops the tasks of
 * PUSH_TASK_GROUP and unregisters every listener.
 */
package com.talbero.ecn4.xmlrdt.impl;

import com.google.common.collect.ImmutableSet;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.mapper.api.Updater;
import com.talbero.ecn4.memory.api.IDomainModelEventListener;
import com.talbero.ecn4.memory.impl.DomainModelEvent;
import com.talbero.ecn4.model.api.IDomainObject;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.WorkAssignment;
import com.talbero.ecn4.model.impl.WorkAssignmentHandler;
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.util.ITaskScheduler;
import com.talbero.ecn4.util.XmlTree;
import com.talbero.ecn4.xmlrdt.api.IXmlRdtManager;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.IStateMachineListener;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.ecn4.xmlrdt.states.StateMachine;
import com.talbero.ecn4.xmlrdt.states.StateMachineEvent;
import com.talbero.framework.util.DateUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

/**
 *  listens to certain domain model updates so to update the Ecn4 associated device's job list
 *
 */
public final class XmlRdtPushDomainModelListener extends AbstractXmlRdtPushListener implements IDomainModelEventListener, IStateMachineListener {

    /**
     * Only hands the context to the superclass; nothing is registered until attach is called.
     */
    public XmlRdtPushDomainModelListener(@NotNull IEcn4Context inContext) {
        super(inContext);
    }

    /*
     * A removed Che drops its StateMachine; any other event schedules job list and job push updates.
     */
    @Override
    public void domainModelChanged(@NotNull DomainModelEvent inEvent) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Considering xmlrdt push for " + inEvent.toString());
        }
        IDomainObject source = inEvent.getSource();
        DomainModelEvent.DomainModelEventType eventType = inEvent.getType();
        // A removed Che schedules no pushes and only stops tracking its state machine. Any other
        // REMOVE event schedules pushes like any other event.
        if (eventType.equals(DomainModelEvent.DomainModelEventType.REMOVE)) {
            //  when a Che detaches from Ecn4 manager, the corresponding StateMachine object needs to be removed as well
            if (source instanceof Che) {
                Che che;
                che = (Che) source;
                CheNaturalKey cheNaturalKey = che.getNaturalKey();
                // Removing an untracked key returns null, so the debug line only appears when a
                // machine was actually tracked for this Che.
                StateMachine stateMachine = _stateMachines.remove(cheNaturalKey);
                if ((stateMachine != null) && (LOGGER.isDebugEnabled())) {
                    LOGGER.debug(String.format("%s StateMachine removed from context", che.toLogString()));
                }
            } else {
                // The job list step takes no event and looks only at tracked state machines; the
                // job step works from the event source.
                handleJobListUpdates();
                handleJobUpdates(inEvent);
            }
        } else {
            // Non-REMOVE events from any source, including Che inserts and updates, go through
            // both steps.
            handleJobListUpdates();
            handleJobUpdates(inEvent);
        }
    }

    /*
     * Triggers a spacing delayed task for each device, that needs to be informed of a job list update.
     */
    private void handleJobListUpdates() {
        // Minimum gap between a Che's last response and a job list push, read on every event so a
        // changed setting applies at once; the integerValue default is 30000 ms.
        long minimumMessageSpacingInMs = getContext().getAppSettings().getSetting("com.talbero.ecn4.xmlrdt.JOBLIST_PUSH_DELAY").integerValue(30000);
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("... joblist push update task: Delay is >%s<", minimumMessageSpacingInMs));
        }
        // mitigate job list messages sent out in the exact same moment by keeping track of used delay values and increase them in an orderly fashion
        Set<Long> usedSpacingDelay = new TreeSet<Long>();
        // The set is created fresh for each call, so slot spreading only covers Ches scheduled for
        // this one event, not tasks left from earlier events.
        for (Map.Entry<CheNaturalKey, StateMachine> stateMachineEntry : _stateMachines.entrySet()) {
            final CheNaturalKey cheNaturalKey = stateMachineEntry.getKey();
            // When getChe finds no Che for a tracked key, the entry is logged and skipped but
            // stays in the map.
            Che che = getChe(cheNaturalKey);
            if (che ==  null){
            	LOGGER.error("null Che with cheNaturalKey:"+ cheNaturalKey);
            	continue;
            }
            // Ignored equipment and surrogate clerks get no job list push of their own; a
            // surrogate gets its rewritten message from the push of the Che it stands in for.
            if (CheKind.isCheIgnoredByEcn4(che.getCheKind(), getContext())) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(String.format("Aborting joblist push update: %s is ignored equipment", che.toLogString()));
                }
                continue;
            }
            if (CheKind.isSurrogateClerk(che.getCheKind())) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(String.format("Aborting joblist push update: %s is a surrogate clerk", che.toLogString()));
                }
                continue;
            }
            // Time left until the Che may receive again, raised for a blocked context, then moved
            // to a free slot; e.g. with the 30000 ms default and a response 10000 ms ago this is
            // 20000 ms before slotting.
            long spacingDelayInMs = this.calculateSpacingDelayBlockedChe(che, minimumMessageSpacingInMs);
            spacingDelayInMs = getUnusedSpacingDelayInMs(spacingDelayInMs, usedSpacingDelay);
            // Copied into a final local for the anonymous Runnable; the same value is the task
            // delay and the window isPushObsolete checks when the task runs.
            final long unUsedSpacingDelayInMs = spacingDelayInMs;
            Runnable runnable = new Runnable() {
                public void run() {
                    pushJobListUpdateMessage(cheNaturalKey, (int) unUsedSpacingDelayInMs);
                }
            };
            // LOCK_TASKS serialises scheduling between this path and handleWorkAssignment; the
            // inherited pushDelayedTask gets the Che key, the delay narrowed to int, the shared
            // group and the label "joblist".
            synchronized (LOCK_TASKS) {
                pushDelayedTask(runnable, cheNaturalKey, (int) unUsedSpacingDelayInMs, PUSH_TASK_GROUP, "joblist");
            }
        }
    }

    /*
     * change the spacingDelayInMs when its push message spacing slot is already taken, in order to avoid parallel sent out messages
     * */
    private long getUnusedSpacingDelayInMs(long inSpacingDelayInMs, Set<Long> inUsedSpacingDelay) {
        // The input comes back unchanged when its slot is free; only a taken slot makes the method
        // return a later slot value.
        long newSpacingDelayInMs = inSpacingDelayInMs;
        long pushSpacingInMs = getContext().getAppSettings().getSetting("com.talbero.ecn4.xmlrdt.JOBLIST_PUSH_SPACING").longValue(200);
        // the slot is the next multiple of pushSpacing
        long roundedUpSpacingDelayInMs = ((inSpacingDelayInMs + pushSpacingInMs - 1) / pushSpacingInMs) * pushSpacingInMs;
        // on a taken slot move on to the next free one and use that as the delay
        while (!inUsedSpacingDelay.add(roundedUpSpacingDelayInMs)) {
            roundedUpSpacingDelayInMs += pushSpacingInMs;
            newSpacingDelayInMs = roundedUpSpacingDelayInMs;
        }
        if (inSpacingDelayInMs != newSpacingDelayInMs) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("Offset the spacing delay from %d to %d", inSpacingDelayInMs, newSpacingDelayInMs));
            }
        }
        return newSpacingDelayInMs;
    }

    /*
     * Sends the current state that is in line with a job list update to the Ecn4 associated device.
     */
    private void pushJobListUpdateMessage(final @NotNull CheNaturalKey inCheNaturalKey, long inPushDelay) {
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info(String.format("Executing joblist push update task for Che >%s<...", inCheNaturalKey));
        }
        IStateContext stateContext = XmlRdtHelper.getStateContext(inCheNaturalKey, getContext());
        // A blocked context means a request-response is under way; the task just returns and is
        // not rescheduled, so a later domain event has to schedule a new one.
        if (stateContext.isBlocked()) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("...aborting joblist push update task: XmlRdt request currently in process for Che >%s<", inCheNaturalKey));
            }
            return;
        }

        IXmlRdtManager xmlRdtManager = getContext().getXmlRdtManager();
        // The state is read from the manager at run time rather than from _stateMachines, so the
        // form check reflects where the Che is now, not where it was at scheduling.
        StateMachine stateMachine = xmlRdtManager.getStateMachine(inCheNaturalKey);
        StateId currentState = stateMachine.getCurrentState();
        // make sure we are still on form that demands push updates
        if (!_joblistStateNames.contains(currentState.getName())) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("...aborting joblist push update task: Che >%s< is not on joblist form", inCheNaturalKey));
            }
            return;
        }

        // inPushDelay is the delay this task waited; a response newer than that window went out
        // after scheduling, so this push is skipped.
        if (isPushObsolete("joblist", inCheNaturalKey, inPushDelay)) {
            return;
        }

        // push out another job list message
        try {
            // A failed push is logged and ends the task, so no surrogate message follows it.
            XmlRdtHelper.pushCurrentState(inCheNaturalKey, getContext());
        } catch (Exception e) {
            LOGGER.error(String.format("...error while pushing out XmlRdt message for current form state >%s< StackTrace:%s", e.getMessage(), ExceptionUtils.getFullStackTrace(e)));
            return;
        }
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info(String.format("...executed joblist push update task for Che >%s<", inCheNaturalKey));
        }

        // if this Che has a surrogate Clerk then we need to craft a message for that Clerk that substitutes the Clerk Id in the current message before broadcasting it
        CheNaturalKey surrogateCheKey = XmlRdtSurrogateChe.findMySurrogate(getContext(), inCheNaturalKey);
        if (surrogateCheKey != null) {
            // The surrogate message is built from the state just pushed, with the Che replaced by
            // the surrogate key, and broadcast under that surrogate key.
            XmlTree currentStateTree = XmlRdtHelper.getCurrentState(inCheNaturalKey, getContext());
            XmlTree responseTree = XmlRdtSurrogateChe.replaceCheInMessage(getContext(), currentStateTree, inCheNaturalKey, surrogateCheKey);
            XmlRdtHelper.broadcastXmlMessage(surrogateCheKey, responseTree, getContext());
        }
    }

    /*
     * Triggers a spacing delayed task of a Che, that is assigned to an updated workAssignment.
     */
    private void handleJobUpdates(@NotNull DomainModelEvent inEvent) {
        IDomainObject domainObject = inEvent.getSource();
        WorkAssignmentHandler workAssignmentHandler = new WorkAssignmentHandler(getContext());
        // Only assignments related to the event source are handled, so a job push reaches just
        // their Ches, unlike the job list step which covers every tracked Che.
        List<WorkAssignment> workAssignments = workAssignmentHandler.getRelatedWorkAssignments(domainObject);
        // Job push spacing defaults to 1000 ms, far below the job list default; it is read once
        // and shared by all assignments of this event.
        long minimumMessageSpacingInMs = getContext().getAppSettings().getSetting(COM_NAVIS_ECN4_XMLRDT_JOB_UPDATE_PUSH_DELAY).integerValue(COM_NAVIS_ECN4_XMLRDT_DEFAULT_JOB_UPDATE_PUSH_DELAY);
        for (WorkAssignment workAssignment : workAssignments) {
            handleWorkAssignment(inEvent.getUpdater(), workAssignment, minimumMessageSpacingInMs);
        }
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("...handled Job Updates for " + Ecn4Util.concatenateLogStrings(workAssignments));
        }
    }

    /**
     * Checks run in order: no Che, an ECN4-sourced update on a TT Che, ignored equipment,
     * automated equipment, finalized assignment; the first match returns without scheduling.
     * Surrogate clerks are not filtered here, unlike the job list path.
     */
    private void handleWorkAssignment(@NotNull Updater inUpdater, @NotNull WorkAssignment inCheWorkAssignment, long inMinimumMessageSpacingInMs) {
        Che che = inCheWorkAssignment.getChe();
        if (che == null) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("Aborting job push update: %s is not associated with a Che", inCheWorkAssignment.toLogString()));
            }
            return;
        }
        // Updates made by ECN4 itself are not echoed to TT Ches; the same update from any other
        // updater still goes through.
        if (Updater.ECN4.equals(inUpdater) && CheKind.isTT(che.getCheKind())) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("Ignoring job update for %s as %s as sourced from ECN4.", che.toLogString(), inUpdater.toString()));
            }
            return;
        }
        if (CheKind.isCheIgnoredByEcn4(che.getCheKind(), getContext())) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("Aborting job push update: %s is ignored equipment", inCheWorkAssignment.toLogString()));
            }
            return;
        }
        if (CheKind.isAutomatedEquipment(che.getCheKind())) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("Aborting job push update: %s is automated equipment", inCheWorkAssignment.toLogString()));
            }
            return;
        }
        if (inCheWorkAssignment.isFinalized()) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("Aborting job push update: %s associated with %s is in finalized state %s", che.toLogString(), inCheWorkAssignment.toLogString(), inCheWorkAssignment.getStatusEnum()));
            }
            return;
        }
        final CheNaturalKey cheNaturalKey = che.getNaturalKey();
        // No slot spreading is applied on this path, so several assignments of one event can
        // schedule tasks with equal delays.
        long spacingDelayInMs = calculateSpacingDelayBlockedChe(che,inMinimumMessageSpacingInMs);
        if (LOGGER.isDebugEnabled()) {
            long newPushOutTime = System.currentTimeMillis() + spacingDelayInMs;
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm:ss,SSS");
            String newPushOutTimeString = simpleDateFormat.format(newPushOutTime);
            LOGGER.debug(String.format("Scheduling push for %s at %s", cheNaturalKey,newPushOutTimeString));
        }
        Runnable runnable = new Runnable() {
            public void run() {
                pushJobUpdateMessage(cheNaturalKey,(int)spacingDelayInMs);
            }
        };
        synchronized (LOCK_TASKS) {
            // Same lock and group as the job list path, label "job", so stopAllPushMessageUpdates
            // cancels these tasks too.
            pushDelayedTask(runnable, cheNaturalKey, (int)spacingDelayInMs, PUSH_TASK_GROUP, "job");
        }
    }

    /*
         * Used while the state context is blocked: a spacing delay between 0 and the minimum gets the minimum added.
         */
    private long addSpacingDelay(@NotNull Che inChe, long inSpacingDelayInMs) {
        // The integerValue default is 500 ms. E.g. a delay of 0 becomes 500 and 300 becomes 800,
        // while 500 or 20000 stay unchanged because only delays below the minimum are raised.
        long minimumSpacingDelayMs = getContext().getAppSettings().getSetting(COM_NAVIS_ECN4_XMLRDT_JOB_UPDATE_BLOCKED_CHE_MIN_DELAY).integerValue(500);
        long additionalSpacingDelayMS = inSpacingDelayInMs;
        // A negative input fails this range check and is returned as it is.
        if (inSpacingDelayInMs >= 0 && inSpacingDelayInMs < minimumSpacingDelayMs) {
            additionalSpacingDelayMS = inSpacingDelayInMs + minimumSpacingDelayMs;
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("State context is blocked for Che %s. Updating the Spacing delay %s ms as %s ms, since it is less than Minimum Delay %s ms",
                        inChe.toLogString(), inSpacingDelayInMs, additionalSpacingDelayMS, minimumSpacingDelayMs));
            }
        }
        return additionalSpacingDelayMS;
    }

    /*
     * Returns a spacing delayed ms time,that is about the time the ecn4 associated device can receive new messages again.
     */
    private long calculateSpacingDelayBlockedChe(@NotNull Che inChe, long inMinimumMessageSpacingInMs) {
        CheNaturalKey cheNaturalKey = inChe.getNaturalKey();
        IStateContext stateContext = XmlRdtHelper.getStateContext(cheNaturalKey, getContext());
        // The "job" label is passed for both job and job list callers, so log lines from this step
        // always say job.
        long calculatedSpacingDelayInMs = getSpacingDelayMs("job", cheNaturalKey, inMinimumMessageSpacingInMs, stateContext);
        if (LOGGER.isDebugEnabled()) {
            long newPushOutTime = System.currentTimeMillis() + calculatedSpacingDelayInMs;
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm:ss,SSS");
            String newPushOutTimeString = simpleDateFormat.format(newPushOutTime);
            LOGGER.debug(String.format("Spacing Delay calculated for %s is %s ms. Che Free at %s", inChe.toLogString(), calculatedSpacingDelayInMs, newPushOutTimeString));
        }
        // Blocking is checked after the delay is computed; a blocked Che with a delay under the
        // minimum gets the minimum added, giving the open request time before the task runs.
        if (stateContext.isBlocked()) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("XmlRdt request currently in process for %s ", inChe.toLogString()));
            }
            calculatedSpacingDelayInMs = addSpacingDelay(inChe,calculatedSpacingDelayInMs);
        }
        return calculatedSpacingDelayInMs;
    }

    /*
     * Sends the current state that is in line with a job update to the Ecn4 associated device, given that the latter is not in the middle of a request-response.
     * If the device has no current work assignment or a finalized one, then the message will be aborted.
     */
    private void pushJobUpdateMessage(final @NotNull CheNaturalKey inCheNaturalKey, long inSpacingDelayMs) {
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info(String.format("Executing job push update task for Che >%s<...", inCheNaturalKey));
        }
        IStateContext stateContext = XmlRdtHelper.getStateContext(inCheNaturalKey, getContext());
        // Unlike the job list task, no form check follows, so the push goes out on whatever form
        // the Che is on.
        if (stateContext.isBlocked()) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("...aborting job push update task: XmlRdt request currently in process for Che >%s<", inCheNaturalKey));
            }
            return;
        }

        // Checked before the read action, so a skipped task does no model read.
        if (isPushObsolete("job", inCheNaturalKey, inSpacingDelayMs)) {
            return;
        }

        // The Che and its current assignment are read inside an AbstractReadAction; when no Che
        // matches the key, run returns without setting a result value.
        ActionResult<WorkAssignment> actionResult = new AbstractReadAction<WorkAssignment>(getContext()) {
            protected void run(ActionResult<WorkAssignment> inResult) {
                Che che = XmlRdtPushDomainModelListener.this.getChe(inCheNaturalKey);
                if (che == null) {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug(String.format("...aborting job push update task: Unknown Che >%s<", inCheNaturalKey));
                    }
                    return;
                }
                WorkAssignment currentWorkAssignment = che.getCurrentWorkAssignment(XmlRdtPushDomainModelListener.this.getContext());
                inResult.setResultValue(currentWorkAssignment != null ? (WorkAssignment) currentWorkAssignment.replicate(0) : null);
            }
        }.execute();
        actionResult.throwExceptionIfExists();
        WorkAssignment workAssignment = actionResult.getResultValue();
        // A null value is treated as no assignment; the unknown Che branch above sets no value
        // either.
        if (workAssignment == null) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("...aborting job push update task: No WA associated with Che >%s<", inCheNaturalKey));
            }
            return;
        }
        // Checked again at run time because the assignment can be finalized while the task waits,
        // even though handleWorkAssignment filtered it at scheduling.
        if (workAssignment.isFinalized()) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("...aborting job push update task: Che >%s< associated with %s is in finalized state %s", inCheNaturalKey, workAssignment.toLogString(), workAssignment.getStatusEnum()));
            }
            return;
        }

        // else push out current state
        try {
            XmlRdtHelper.pushCurrentState(inCheNaturalKey, getContext());
        } catch (Exception e) {
            LOGGER.error(String.format("...error while pushing out XmlRdt message for current form state >%s< StackTrace:%s", e.getMessage(), ExceptionUtils.getFullStackTrace(e)));
            return;
        }
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info(String.format("...executed job push update task for Che >%s< associated with %s", inCheNaturalKey, workAssignment.toLogString()));
        }
        // if this Che has a surrogate Clerk then we need to craft a message for that Clerk that substitutes the Clerk Id in the current message before broadcasting it
        CheNaturalKey surrogateCheKey = XmlRdtSurrogateChe.findMySurrogate(getContext(), inCheNaturalKey);
        if (surrogateCheKey != null) {
            XmlTree currentStateTree = XmlRdtHelper.getCurrentState(inCheNaturalKey, getContext());
            XmlTree responseTree = XmlRdtSurrogateChe.replaceCheInMessage(getContext(), currentStateTree, inCheNaturalKey, surrogateCheKey);
            XmlRdtHelper.broadcastXmlMessage(surrogateCheKey, responseTree, getContext());
        }
    }

    /*
  * Returns the spacing delay ms time that is about the time the ecn4 associated device can receive new messages again.
  * inPushName - update type aka job update or joblist update
  */
    private long getSpacingDelayMs(@NotNull String inPushName, @NotNull CheNaturalKey inCheNaturalKey, long inMinimumMessageSpacingInMs, IStateContext inStateContext) {
        long returnSpacingDelayMs = 0;
        // LAST_RESPONSE_TIME holds epoch milliseconds, as it is compared with
        // System.currentTimeMillis; a Che with no recorded response gets no delay.
        Long lastResponseTime = (Long) inStateContext.getAttribute(StateAttributeKey.LAST_RESPONSE_TIME);
        if (lastResponseTime == null) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("Last Response time for %s was null therefor the push delay should be 0", inCheNaturalKey));
            }
            return returnSpacingDelayMs;
        }

        long currentTime = System.currentTimeMillis();
        // Returns the time left in the spacing window, otherwise 0. E.g. a 1000 ms minimum and a
        // response 300 ms ago give 700 ms; a response 1500 ms ago gives 0.
        if ((lastResponseTime + inMinimumMessageSpacingInMs) > currentTime) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("Adjusting %s push update delay: XmlRdt message for %s has been sent %s ms ago, delay is set to %s ms", inPushName, inCheNaturalKey, currentTime - lastResponseTime, inMinimumMessageSpacingInMs));
            }
            returnSpacingDelayMs = (lastResponseTime + inMinimumMessageSpacingInMs) - currentTime;
        }
        if (LOGGER.isTraceEnabled()) {
            String lastResponseTimeString = DateUtil.getMillisecondFormattedDate(new Date(lastResponseTime));
            String currentTimeString = DateUtil.getMillisecondFormattedDate(new Date(currentTime));
            LOGGER.trace(String.format("Push delay 0 for %s Last Response %s, Current %s, inSpacingDelayMs %d", inCheNaturalKey, lastResponseTimeString, currentTimeString, inMinimumMessageSpacingInMs));
        }
        return returnSpacingDelayMs;
    }

    /*
     * Returns true if the last message to the Ecn4 associated device was sent less than inSpacingDelayMs ago,
     * false otherwise or if no message has been sent yet.
     */
    private boolean isPushObsolete(@NotNull String inPushName, @NotNull CheNaturalKey inNaturalKey, long inSpacingDelayMs) {
        // The attribute is fetched through XmlRdtHelper when the task runs, so responses sent
        // while the task waited are seen.
        Long lastResponseTime = (Long) XmlRdtHelper.getStateAttribute(inNaturalKey, StateAttributeKey.LAST_RESPONSE_TIME, getContext());
        long currentTime = System.currentTimeMillis();
        // A spacing of 0 is only true for a response time in the future, so tasks scheduled
        // without delay are not skipped here. E.g. delay 700 ms and a response 200 ms ago give
        // true; a response 900 ms ago gives false.
        if (lastResponseTime != null && (lastResponseTime + inSpacingDelayMs) > currentTime) {
            if (LOGGER.isDebugEnabled()) {
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm:ss,SSS");
                String lastResponseTimeString = simpleDateFormat.format(lastResponseTime);
                String cheFreeAtTimeString = simpleDateFormat.format(currentTime + inSpacingDelayMs);
                LOGGER.debug(String.format("...aborting %s push update task: XmlRdt message for Che >%s< has been sent %s ms ago at %s, spacing delay is set to %s ms. Free at: %s", inPushName, inNaturalKey, currentTime - lastResponseTime, lastResponseTimeString, inSpacingDelayMs, cheFreeAtTimeString));
            }
            return true;
        }
        return false;
    }

    /**
     * Registers on nine mappers. Four (work assignment, Che, Che EC state, TBD unit) get this
     * instance directly, so every insert, update and remove reaches domainModelChanged; the other
     * five get anonymous wrappers, kept in fields, that forward only the event types named in
     * their switch.
     */
    @Override
    public void attach() {
        //  the on-hand object types for this domain model listener are WorkAssignment, Work Instruction, WorkExecution, CHE, CHE EC state, Container, Container position, TBD unit and stack status
        getContext().getWorkAssignmentMapper().addDomainModelListener(this); // make sure to use this same instance to remove myself
        // only work instruction updates matter
        _workInstructionMapperListener = new IDomainModelEventListener() {
            // Only UPDATE is forwarded; work instruction inserts and removes schedule nothing.
            public void domainModelChanged(@NotNull DomainModelEvent inEvent) {
                DomainModelEvent.DomainModelEventType type = inEvent.getType();
                switch (type) {
                    case INSERT:
                        break;
                    case UPDATE:
                        XmlRdtPushDomainModelListener.this.domainModelChanged(inEvent);
                        break;
                    case REMOVE:
                        break;
                    default:
                        break;
                }
            }

            // Each wrapper registers itself here, but the outer detach removes the stored instance
            // through the mapper directly instead of calling the wrapper's detach.
            public void attach() {
                getContext().getWorkInstructionMapper().addDomainModelListener(this);
            }

            public void detach() {
                getContext().getWorkInstructionMapper().removeDomainModelListener(this);
            }

            @NotNull
            public String describe() {
                return "Recalculate job list due to work instruction update only";
            }
        };
        _workInstructionMapperListener.attach();
        // work execution inserts and updates matter, removes only when the work execution is not complete
        _workExecutionMapperListener = new IDomainModelEventListener() {
            public void domainModelChanged(@NotNull DomainModelEvent inEvent) {
                DomainModelEvent.DomainModelEventType type = inEvent.getType();
                switch (type) {
                    case INSERT:
                        XmlRdtPushDomainModelListener.this.domainModelChanged(inEvent);
                        break;
                    case UPDATE:
                        XmlRdtPushDomainModelListener.this.domainModelChanged(inEvent);
                        break;
                    case REMOVE:
                        // REMOVE events are cast to WorkExecution and forwarded only for an
                        // execution that is not complete, so removing a completed one triggers no
                        // push.
                        if (!((WorkExecution) inEvent.getSource()).isComplete()) {
                            XmlRdtPushDomainModelListener.this.domainModelChanged(inEvent);
                        }
                        break;
                    default:
                        break;
                }
            }

            public void attach() {
                getContext().getWorkExecutionMapper().addDomainModelListener(this);
            }

            public void detach() {
                getContext().getWorkExecutionMapper().removeDomainModelListener(this);
            }

            @NotNull
            public String describe() {
                return "Recalculate job list due to work execution insert, update or remove";
            }
        };
        _workExecutionMapperListener.attach();
        // Che events reach domainModelChanged directly, which is how a removed Che gets dropped
        // from _stateMachines.
        getContext().getCheMapper().addDomainModelListener(this); // make sure to use this same instance to remove myself
        getContext().getCheECStateMapper().addDomainModelListener(this);

        // only container updates matter
        _containerMapperListener = new IDomainModelEventListener() {
            // Same UPDATE-only filter as the work instruction wrapper.
            public void domainModelChanged(@NotNull DomainModelEvent inEvent) {
                DomainModelEvent.DomainModelEventType type = inEvent.getType();
                switch (type) {
                    case INSERT:
                        break;
                    case UPDATE:
                        XmlRdtPushDomainModelListener.this.domainModelChanged(inEvent);
                        break;
                    case REMOVE:
                        break;
                    default:
                        break;
                }
            }

            public void attach() {
                getContext().getContainerMapper().addDomainModelListener(this);
            }

            public void detach() {
                getContext().getContainerMapper().removeDomainModelListener(this);
            }

            @NotNull
            public String describe() {
                return "Recalculate job list due to container update only";
            }
        };
        _containerMapperListener.attach();
        _containerPositionMapperListener = new IDomainModelEventListener() {
            // Container position changes are also forwarded on UPDATE only.
            public void domainModelChanged(@NotNull DomainModelEvent inEvent) {
                DomainModelEvent.DomainModelEventType type = inEvent.getType();
                switch (type) {
                    case INSERT:
                        break;
                    case UPDATE:
                        XmlRdtPushDomainModelListener.this.domainModelChanged(inEvent);
                        break;
                    case REMOVE:
                        break;
                    default:
                        break;
                }
            }

            public void attach() {
                getContext().getContainerPositionMapper().addDomainModelListener(this);
            }

            public void detach() {
                getContext().getContainerPositionMapper().removeDomainModelListener(this);
            }

            @NotNull
            public String describe() {
                return "Recalculate job list due to container position update only";
            }
        };
        _containerPositionMapperListener.attach();
        // always update about all TBD unit events
        getContext().getTbdUnitMapper().addDomainModelListener(this); // make sure to use this same instance to remove myself
        // Always update about all stack status events
        _stackStatusMapper = new IDomainModelEventListener() {
            // Forwards all three event types, matching direct registration, except that detach
            // must remove the instance held in _stackStatusMapper.
            public void domainModelChanged(@NotNull DomainModelEvent inEvent) {
                DomainModelEvent.DomainModelEventType type = inEvent.getType();
                switch (type) {
                    case INSERT:
                        XmlRdtPushDomainModelListener.this.domainModelChanged(inEvent);
                        break;
                    case UPDATE:
                        XmlRdtPushDomainModelListener.this.domainModelChanged(inEvent);
                        break;
                    case REMOVE:
                        XmlRdtPushDomainModelListener.this.domainModelChanged(inEvent);
                        break;
                    default:
                        break;
                }
            }

            public void attach() {
                getContext().getStackStatusMapper().addDomainModelListener(this);
            }

            public void detach() {
                getContext().getStackStatusMapper().removeDomainModelListener(this);
            }

            @NotNull
            public String describe() {
                return "Recalculate job list due to stack status insert, update or remove";
            }
        };
        _stackStatusMapper.attach();
    }

    /**
     * Queued tasks of PUSH_TASK_GROUP are stopped before unregistering; each removal passes the
     * same instance attach registered, this or the stored wrapper. A mapper added in attach needs
     * a matching removal here.
     */
    @Override
    public void detach() {
        stopAllPushMessageUpdates();
        getContext().getWorkAssignmentMapper().removeDomainModelListener(this);
        getContext().getWorkInstructionMapper().removeDomainModelListener(_workInstructionMapperListener);
        getContext().getWorkExecutionMapper().removeDomainModelListener(_workExecutionMapperListener);
        getContext().getCheMapper().removeDomainModelListener(this);
        getContext().getCheECStateMapper().removeDomainModelListener(this);
        getContext().getContainerMapper().removeDomainModelListener(_containerMapperListener);
        getContext().getContainerPositionMapper().removeDomainModelListener(_containerPositionMapperListener);
        getContext().getTbdUnitMapper().removeDomainModelListener(this);
        getContext().getStackStatusMapper().removeDomainModelListener(_stackStatusMapper);
    }

    @NotNull
    public String describe() {
        return "pushes out XmlRdt messages";
    }

    /**
     * Stopping by group reaches both job and job list tasks because every task this class
     * schedules uses PUSH_TASK_GROUP.
     */
    private void stopAllPushMessageUpdates() {
        ITaskScheduler taskScheduler = getContext().getTaskScheduler();
        taskScheduler.stopTasksByGroup(PUSH_TASK_GROUP);
    }

    /**
     * Keeps _stateMachines matching the Ches whose machine sits on a job list form.
     * Self-transitions are ignored; the target is resolved against the state context, so the
     * context is fetched first.
     */
    public void stateChanged(@NotNull StateMachineEvent inEvent) {
        StateId from = inEvent.getStateTransition().getFrom();
        StateMachine stateMachine = inEvent.getSource();
        IStateContext stateContext = stateMachine.getStateContext();
        StateId to = inEvent.getStateTransition().getTo(stateContext);
        if (from.equals(to)) {
            return;
        }
        // The key comes from the CHE_ID attribute, so the state context must carry it before the
        // first transition onto a job list form.
        CheNaturalKey cheNaturalKey = (CheNaturalKey) stateContext.getAttribute(StateAttributeKey.CHE_ID);
        // track the state machine while it is on a joblist state, drop it once it leaves one
        if (_joblistStateNames.contains(to.getName())) {
            // Entering either form puts or replaces the entry, so a move between FORM_JOB_LIST and
            // FORM_STRADDLE_JOB_LIST keeps the Che tracked; leaving to any other state removes it.
            _stateMachines.put(cheNaturalKey, stateMachine);
        } else if (_joblistStateNames.contains(from.getName())) {
            _stateMachines.remove(cheNaturalKey);
        }
    }

    /**
     * Per-instance lock held around every pushDelayedTask call from both scheduling paths.
     */
    private final Object LOCK_TASKS = new Object();

    /**
     * Shared by job and job list tasks so a single stopTasksByGroup call cancels them all.
     */
    public static final String PUSH_TASK_GROUP = "XmlRdtPush_DomainModel";

    private static final Logger LOGGER = Logger.getLogger(XmlRdtPushDomainModelListener.class);

    /**
     * Setting key for job push spacing, read by handleJobUpdates.
     */
    @NonNls
    static final String COM_NAVIS_ECN4_XMLRDT_JOB_UPDATE_PUSH_DELAY = "com.talbero.ecn4.xmlrdt.JOB_UPDATE_PUSH_DELAY";
    /**
     * Job push spacing in ms passed as the integerValue default.
     */
    static final int COM_NAVIS_ECN4_XMLRDT_DEFAULT_JOB_UPDATE_PUSH_DELAY = 1000;

    /**
     * Setting key for the minimum addSpacingDelay adds to a blocked Che's short delay; that call
     * defaults it to 500 ms.
     */
    static final String COM_NAVIS_ECN4_XMLRDT_JOB_UPDATE_BLOCKED_CHE_MIN_DELAY = "com.talbero.ecn4.xmlrdt.JOB_UPDATE_BLOCKED_CHE_MIN_DELAY";
    /**
     * Written by stateChanged and domainModelChanged and iterated by handleJobListUpdates; a
     * ConcurrentHashMap iterator tolerates changes made during the iteration.
     */
    private final Map<CheNaturalKey, StateMachine> _stateMachines = new ConcurrentHashMap<CheNaturalKey, StateMachine>();
    /**
     * State names that count as job list forms, matched against StateId.getName in stateChanged
     * and pushJobListUpdateMessage.
     */
    private final Set<String> _joblistStateNames = ImmutableSet.of("FORM_JOB_LIST", "FORM_STRADDLE_JOB_LIST");
    /**
     * Wrapper listeners created in attach and kept so detach can unregister the same instances;
     * they stay null until attach runs.
     */
    private IDomainModelEventListener _containerMapperListener;
    private IDomainModelEventListener _workInstructionMapperListener;
    private IDomainModelEventListener _workExecutionMapperListener;
    private IDomainModelEventListener _containerPositionMapperListener;
    private IDomainModelEventListener _stackStatusMapper;
}
