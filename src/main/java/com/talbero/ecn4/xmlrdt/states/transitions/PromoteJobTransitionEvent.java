/*
 * Handles a job-list state transition that promotes the work instructions tied to one truck on a
 * CHE's job list. perform reads the message and context from the state context's request
 * attributes, looks up the CHE and takes the truck id from the message, preferring the gate truck
 * license over the internal truck id. After validation it runs the default promoter once for the
 * whole CHE. It then collects the matching instructions from the CHE's job list, sorts them and
 * passes them to the promoter again as an array. Each lookup runs inside its own
 * AbstractReadAction, and the job list comes from CheHandler using the CHE's own job-list filter
 * and sorter.
 */
package com.talbero.ecn4.xmlrdt.states.transitions;

import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.Ordering;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.extensions.api.IExtensionManager;
import com.talbero.ecn4.model.api.IWorkInstructionPromoter;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheHandler;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.WorkAssignment;
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkInstructionComparators;
import com.talbero.ecn4.model.impl.WorkInstructionMoveKind;
import com.talbero.ecn4.util.DoubleValue;
import com.talbero.ecn4.xmlrdt.api.filters.IJobListFilter;
import com.talbero.ecn4.xmlrdt.api.sorters.IJobListSorter;
import com.talbero.ecn4.xmlrdt.impl.StateRequestAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtMessageWrapper;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateId;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Stateless apart from the shared static logger, so one instance can serve any number of
 * transitions.
 */
public final class PromoteJobTransitionEvent extends AbstractStateTransitionEvent {


    /**
     * Ends without promoting anything when the CHE is unknown, when validation rejects the truck
     * ids, or when no instruction matches the truck. It throws IllegalArgumentException when an
     * attribute is missing or no truck id is given.
     */
    @Override
    public void perform(@NotNull StateId inFrom, @NotNull StateId inTo, @NotNull
    IStateContext inStateContext) {

        // The level guard skips the String.format call when debug output is off.
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("performing promoting joblist transition action from [%s] to [%s]...",
                    inFrom,
                    inTo));
        }

        // The attribute is cast before the null check. A null attribute passes the cast, but an
        // attribute of another type would throw ClassCastException here.
        final XmlRdtMessageWrapper message = (XmlRdtMessageWrapper) inStateContext
                .getRequestAttribute(StateRequestAttributeKey.MESSAGE);

        final IEcn4Context context = (IEcn4Context) inStateContext.getRequestAttribute(StateRequestAttributeKey.CONTEXT);


        if (message == null) {
            throw new IllegalArgumentException("inStateContext does not have a valid MESSAGE attribute");
        }
        if (context == null) {
            throw new IllegalArgumentException("inStateContext does not have a valid CONTEXT attribute");
        }


        final CheNaturalKey cheNaturalKey = message.getCheName();
        // lookupChe returns a replica made inside a read action, or null when no CHE has this
        // natural key.
        final Che che = lookupChe(cheNaturalKey, context);

        // An unknown CHE is logged and the transition ends quietly rather than throwing.
        if (che == null) {
            LOGGER.error(String.format("che not found for natural key >%s<", cheNaturalKey));
            return;
        }


        //Extract the truck information from the message

        String truckLicense = message.getJobPromotionTruckLicense();
        String internalTruckId = message.getInternalTruckId();

        // A non-blank license wins, then a non-blank internal id, otherwise the empty string. For
        // example, license "  " with internal id "T12" gives "T12", and both null gives "", which
        // validateTruckInfo then rejects by throwing.
        final String carryCheId = !StringUtils.isBlank(truckLicense) ?
                truckLicense : !StringUtils.isBlank(internalTruckId) ?
                internalTruckId : "";

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("job promotion requested for the truck id >%s< ", carryCheId));
        }

        // A true result means the request was rejected and has already been logged. Once this
        // passes, exactly one of truckLicense and internalTruckId is non-null, and that one is not
        // blank.
        if (validateTruckInfo(message, truckLicense, internalTruckId, carryCheId)) {
            return;
        }

        final IExtensionManager<IWorkInstructionPromoter> workInstructionPromoterManager =
                context.getExtensionManagerRegistry().getWorkInstructionPromoterManager();
        final IWorkInstructionPromoter promoter = workInstructionPromoterManager.getDefault(context);

        // This first promotion takes no explicit instructions and runs before the truck lookup. It
        // therefore happens even when no matching instruction is found below.
        promoter.promoteWorkInstructions(che, context);

        // Only the id that survived validation is non-null, so only one of the two lookups
        // actually queries the job list. The other side stays an empty list.
        final List<WorkInstruction> externalTruckWorkInstructions = truckLicense != null ?
                getValidWorkInstructionsForExternalTruck(truckLicense, context, che) : Collections.<WorkInstruction>emptyList();

        final List<WorkInstruction> internalTruckWorkInstructions = internalTruckId != null ?
                getValidWorkInstructionsForInternalTruck(internalTruckId, context, che) : Collections.<WorkInstruction>emptyList();

        // Nothing matched the truck. The earlier whole-CHE promotion stands and no second call is
        // made.
        if (internalTruckWorkInstructions.isEmpty() && externalTruckWorkInstructions.isEmpty()) {

            if (LOGGER.isInfoEnabled()) {
                if (externalTruckWorkInstructions.isEmpty()) {
                    LOGGER.info(String.format("no work instructions associated with >%s< and truck license >%s<", che
                            .toLogString(), truckLicense));
                }
                if (internalTruckWorkInstructions.isEmpty()) {
                    LOGGER.info(String.format("no work instructions associated with >%s< and truck license >%s<", che
                            .toLogString(), internalTruckId));
                }

            }
            return;
        }

        // Holds because validateTruckInfo throws on a blank carry id.
        assert carryCheId != null;
        // Picks whichever list was filled. For example, an internal id with three matches sorts
        // those three, and the external list here is the empty default.
        final List<WorkInstruction> sortedWorkInstructions = sortWorkInstructions(
                internalTruckWorkInstructions.isEmpty() ? externalTruckWorkInstructions : internalTruckWorkInstructions,
                carryCheId);
        // The promoter takes an array, so the sorted list is copied into one of the same length,
        // keeping its order.
        final WorkInstruction[] workInstruction = new WorkInstruction[sortedWorkInstructions.size()];
        sortedWorkInstructions.toArray(workInstruction);

        if (LOGGER.isInfoEnabled()) {
            LOGGER.info(String.format("sorted workinstructions >%s< for the truck >%s<",
                    sortedWorkInstructions,
                    truckLicense == null ? internalTruckId : truckLicense));
        }


        // The array can be empty when sorting finds no receival, delivery or TT-carried
        // instruction. The promoter is still called in that case.
        promoter.promoteWorkInstructions(che, context, workInstruction);

    }

    /**
     * Returns true to make the caller stop silently and false to let promotion go on. A blank
     * carry id is the one case that throws instead of returning.
     */
    private boolean validateTruckInfo(@NotNull XmlRdtMessageWrapper inMessage, @Nullable String inTruckLicense, @Nullable
    String inInternalTruckId, @Nullable String inCarryCheId) {

        // The carry id is blank only when both ids are null or blank, so no truck is identified at
        // all.
        if (StringUtils.isBlank(inCarryCheId)) {
            LOGGER.error(String.format("Invalid PDS request null value found in truck id >%s<", inMessage.getMessage()));

            throw new IllegalArgumentException("Invalid PDS request null value found in truck id");

        }

        // Reached, for example, with license "" and internal id "T12": the carry id resolves to
        // "T12", yet the empty license still rejects the request.
        if (inTruckLicense != null && inTruckLicense.isEmpty()) {
            LOGGER.error(String.format("Invalid PDS request with empty values found in the truckLicense >%s<",
                    inMessage.getMessage()));
            return true;

        }

        if (inInternalTruckId != null && inInternalTruckId.isEmpty()) {
            LOGGER.error(String.format("Invalid PDS request with empty values found in truck id  >%s<",
                    inMessage.getMessage()));
            return true;

        }

        // Supplying both ids is rejected even when each one is valid on its own, so the truck is
        // never ambiguous.
        if (inInternalTruckId != null && inTruckLicense != null) {
            LOGGER.error(String.format("More than one truck id found in the promotion request >%s<",
                    inMessage.getMessage()));
            return true;

        }


        return false;
    }

    /**
     * The lookup runs inside an AbstractReadAction. The CHE found there is replicated before it is
     * set as the result, so the caller gets the replica rather than the instance read inside the
     * action.
     */
    @Nullable
    private static Che lookupChe(@Nullable final CheNaturalKey inCheNaturalKey, @NotNull final IEcn4Context inContext) {


        AbstractReadAction<Che> readAction = new AbstractReadAction<Che>(inContext) {
            protected void run(ActionResult<Che> inResult) {
                CheHandler cheHandler = new CheHandler(inContext);
                Che che = cheHandler.getCheByNaturalKey(inCheNaturalKey);
                Che replicatedChe = che != null ? (Che) che.replicate(0) : null;
                inResult.setResultValue(replicatedChe);
            }
        };


        ActionResult<Che> result = readAction.execute();
        final Che che = result.getResultValue();
        return che;
    }

    /**
     * Keeps the CHE's job-list instructions whose gate truck license equals the given license and
     * whose work execution has no CHE work assignment. An instruction that has one is logged as
     * dispatched and skipped. The result is never null.
     */
    @NotNull
    private static List<WorkInstruction> getValidWorkInstructionsForExternalTruck(@NotNull final String inTruckLicense,
                                                                                 @NotNull final IEcn4Context inContext,
                                                                                 @NotNull final Che inChe) {

        if (LOGGER.isInfoEnabled()) {
            LOGGER.info(String.format("trying to find valid work instructions to promote associated with external truck license >%s<...", inTruckLicense));
        }

        AbstractReadAction<List<WorkInstruction>> readAction = new AbstractReadAction<List<WorkInstruction>>(inContext) {
            protected void run(ActionResult<List<WorkInstruction>> inResult) {
                final List<WorkInstruction> workInstructions = new ArrayList<WorkInstruction>();

                // getJobListByChe opens its own read action, so it runs nested inside this one.
                final List<WorkInstruction> workInstructionsForChe = getJobListByChe(inContext, inChe);
                //Now  filter workInstructions to look out for truck License match

                for (WorkInstruction workInstruction : workInstructionsForChe) {

                    final WorkExecution workExecution = workInstruction.getWorkExecution();

                    if (workInstruction.getGateTruckLicense().equals(inTruckLicense) && !inTruckLicense.isEmpty()) {

                        final WorkAssignment workAssignment = workExecution.getCheWorkAssignment() != null ?
                                workExecution.getCheWorkAssignment() : null;

                        // A missing CHE work assignment is what marks the instruction as not yet
                        // dispatched and eligible for promotion.
                        if (workAssignment == null) {

                            if (LOGGER.isInfoEnabled()) {
                                LOGGER.info(String.format("Adding the workInstruction with truck license >%s<  to the list ", workInstruction.getGateTruckLicense()));
                            }
                            //stage list
                            workInstructions.add(workInstruction);


                        } else {
                            if (LOGGER.isInfoEnabled()) {
                                LOGGER.info(String.format("rejecting >%s< with truck license >%s< it has been dispatched", workInstruction.toLogString(), inTruckLicense));
                            }
                        }

                    }


                }


                // The staged list is copied into a fresh ArrayList before it is handed out.
                inResult.setResultValue(new ArrayList<WorkInstruction>(workInstructions));

            }
        };

        ActionResult<List<WorkInstruction>> result = readAction.execute();
        if (LOGGER.isInfoEnabled()) {
            final int workInstructionSize = result.getResultValue() != null ? result.getResultValue().size() : 0;
            LOGGER.info(String.format("...found >%s< jobList associated with the che >%s<", workInstructionSize, inChe));
        }

        // A null result from the action becomes an empty list, so callers can test isEmpty without
        // a null check.
        return result.getResultValue() != null ? result.getResultValue() : Collections.<WorkInstruction>emptyList();

    }


    /**
     * Keeps the job-list instructions whose ITV work assignment's CHE is of TT kind and has a
     * short name equal to the truck id. Unlike the external path, a CHE work assignment does not
     * exclude an instruction here.
     */
    @NotNull
    private static List<WorkInstruction> getValidWorkInstructionsForInternalTruck(final @NotNull String inTruckId,
                                                                                 final @NotNull IEcn4Context inContext, @NotNull final Che inChe) {

        if (LOGGER.isInfoEnabled()) {
            LOGGER.info(String.format("trying to find valid work instructions to promote associated with internal truck id >%s<...", inTruckId));
        }

        AbstractReadAction<List<WorkInstruction>> readAction = new AbstractReadAction<List<WorkInstruction>>(inContext) {
            protected void run(ActionResult<List<WorkInstruction>> inResult) {

                final List<WorkInstruction> workInstructions = new ArrayList<WorkInstruction>();
                final List<WorkInstruction> workInstructionsForChe = getJobListByChe(inContext, inChe);
                //Now Refilter all workInstructions inside that joblist
                for (WorkInstruction workInstruction : workInstructionsForChe) {

                    final WorkExecution workExecution = workInstruction.getWorkExecution();
                    // An instruction with no ITV work assignment yields a null itv. It then gets
                    // the short name "", which never equals the non-empty truck id.
                    final Che itv = workExecution.getItvWorkAssignment() != null ? workExecution.getItvWorkAssignment()
                            .getChe() : null;

                    Boolean isItv = itv != null && CheKind.isTT(itv.getCheKind());
                    String itvShortName = isItv ? itv.getShortName() : "";

                    // For example, with truck id "T12", an ITV of TT kind with short name "T12" is
                    // added. An ITV of another kind gets "" as its name and is skipped.
                    if (itvShortName.equals(inTruckId) && !inTruckId.isEmpty() && isItv) {

                        if (LOGGER.isInfoEnabled()) {
                            LOGGER.info(String.format("Adding the workInstruction with truck license >%s<  to the list ", workInstruction.getGateTruckLicense()));
                        }
                        //stage list
                        workInstructions.add(workInstruction);

                    }

                }

                inResult.setResultValue(workInstructions);
            }
        };


        ActionResult<List<WorkInstruction>> result = readAction.execute();
        if (LOGGER.isInfoEnabled()) {
            final int workInstructionSize = result.getResultValue() != null ? result.getResultValue().size() : 0;
            LOGGER.info(String.format("...found >%s< jobList associated with the che >%s<", workInstructionSize, inChe));
        }
        return result.getResultValue() != null ? result.getResultValue() : Collections.<WorkInstruction>emptyList();

    }

    /**
     * Fetches the CHE's job-list filter and sorter pair from CheHandler and asks for the job list
     * with that pair. A missing filter, a missing sorter or a null job list is logged and gives an
     * empty list. The result is never null.
     */
    @NotNull
    private static List<WorkInstruction> getJobListByChe(@NotNull final IEcn4Context inContext, @NotNull final Che inChe) {


        if (LOGGER.isInfoEnabled()) {
            LOGGER.info(String.format("trying to get the work instructions  for Che >%s<...", inChe));
        }

        AbstractReadAction<List<WorkInstruction>> readAction = new AbstractReadAction<List<WorkInstruction>>(inContext) {
            protected void run(ActionResult<List<WorkInstruction>> inResult) {
                final CheHandler cheHandler = new CheHandler(inContext);

                final List<WorkInstruction> workInstructions = new ArrayList<WorkInstruction>();
                // The first element of the pair is the filter and the second is the sorter. Each
                // is checked before the whole pair is passed to getJobList.
                final DoubleValue<IJobListFilter, IJobListSorter> filterAndSorter = cheHandler.getJoblistFilterAndSorter(inChe);
                final IJobListFilter jobListFilter = filterAndSorter.getFirst();
                if (jobListFilter == null) {
                    LOGGER.error(String.format("Can not find jobList filter for che %s", inChe));
                    inResult.setResultValue(workInstructions);
                    return;
                }
                final IJobListSorter jobListSorter = filterAndSorter.getSecond();
                if (jobListSorter == null) {
                    LOGGER.error(String.format("Can not find jobList sorter for che %s", inChe));
                    inResult.setResultValue(workInstructions);
                    return;
                }


                final List<WorkInstruction> jobListWorkInstructions = cheHandler.getJobList(inChe, filterAndSorter);
                if (jobListWorkInstructions == null) {
                    LOGGER.error(String.format("Can not find jobList  for che %s", inChe));
                    inResult.setResultValue(workInstructions);
                    return;
                }

                inResult.setResultValue(jobListWorkInstructions);


            }
        };


        ActionResult<List<WorkInstruction>> result = readAction.execute();
        if (LOGGER.isInfoEnabled()) {
            final int workInstructionSize = result.getResultValue() != null ? result.getResultValue().size() : 0;
            LOGGER.info(String.format("...found >%s< jobList associated with the che >%s<", workInstructionSize, inChe));
        }
        return result.getResultValue() != null ? result.getResultValue() : Collections.<WorkInstruction>emptyList();

    }

    /**
     * Returns only one move kind, in priority order: receivals if there are any, else deliveries,
     * else instructions carried by a TT-kind ITV. For example, a list with two RECV and three DLVR
     * instructions returns just the two RECV, ordered by queue then sequence. Other kinds in a
     * mixed list are dropped. inCarryChe is used only in log messages.
     */
    @NotNull
    private static List<WorkInstruction> sortWorkInstructions(@NotNull List<WorkInstruction> inWorkInstructions, @NotNull final String inCarryChe) {
        // Collections2.filter gives a lazy view over the input list, while sortedCopy builds a new
        // list. The result therefore does not change if the input changes later.
        final Collection<WorkInstruction> receivalWorkInstructions = Collections2.filter(inWorkInstructions, new Predicate<WorkInstruction>() {
            public boolean apply(@NotNull WorkInstruction inWorkInstruction) {

                WorkInstructionMoveKind moveKindEnum = inWorkInstruction.getMoveKindEnum();

                return WorkInstructionMoveKind.RECV.equals(moveKindEnum);
            }
        });

        if (!receivalWorkInstructions.isEmpty()) {
            Ordering<WorkInstruction> receivalQueueOrdering = Ordering.from(WorkInstructionComparators.COMPARE_BY_QUEUE_THEN_SEQUENCE);
            final List<WorkInstruction> sortedReceivalWorkInstructions = receivalQueueOrdering.sortedCopy(receivalWorkInstructions);

            return sortedReceivalWorkInstructions == null ? Collections.<WorkInstruction>emptyList() : sortedReceivalWorkInstructions;

        }

        if (receivalWorkInstructions.isEmpty() && LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("receivalWorkInstructions work instructions not found for %s", inCarryChe));
        }


        // Reached only when no instruction is a receival.
        final Collection<WorkInstruction> deliveryWorkInstructions = Collections2.filter(inWorkInstructions, new Predicate<WorkInstruction>() {
            public boolean apply(@NotNull WorkInstruction inWorkInstruction) {

                WorkInstructionMoveKind moveKindEnum = inWorkInstruction.getMoveKindEnum();

                return WorkInstructionMoveKind.DLVR.equals(moveKindEnum);
            }
        });

        if (!deliveryWorkInstructions.isEmpty()) {
            Ordering<WorkInstruction> deliveryQueueOrdering = Ordering.from(WorkInstructionComparators.COMPARE_BY_QUEUE_THEN_SEQUENCE);
            final List<WorkInstruction> sortedDeliveryWorkInstructions = deliveryQueueOrdering.sortedCopy(deliveryWorkInstructions);

            return sortedDeliveryWorkInstructions == null ? Collections.<WorkInstruction>emptyList() : sortedDeliveryWorkInstructions;

        }

        if (deliveryWorkInstructions.isEmpty() && LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("No receival or delivery workinstructions found for %s", inCarryChe));
        }

        // Reached only when the list holds neither receivals nor deliveries.
        final List<WorkInstruction> shiftWorkInstructions = getITVWorkInstructions(inWorkInstructions);

        return shiftWorkInstructions;

    }

    /**
     * Keeps instructions whose work execution has an ITV work assignment with a CHE of TT kind,
     * sorted by queue then sequence. Returns an empty list, after logging an error, when none
     * qualify.
     */
    @NotNull
    private static List<WorkInstruction> getITVWorkInstructions(@NotNull List<WorkInstruction> inWorkInstructions) {
        final Collection<WorkInstruction> shiftWorkInstructions = Collections2.filter(inWorkInstructions, new Predicate<WorkInstruction>() {
            public boolean apply(@NotNull WorkInstruction inWorkInstruction) {

                WorkInstructionMoveKind moveKindEnum = inWorkInstruction.getMoveKindEnum();
                final WorkExecution workExecution = inWorkInstruction.getWorkExecution();
                // The work execution is used without a null check, so each instruction must carry
                // one.
                final WorkAssignment itvWorkAssignment = workExecution.getItvWorkAssignment();

                if (itvWorkAssignment == null) {

                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug(String.format("...%s has no ITV work Assignment", inWorkInstruction.toLogString()));
                    }
                    return false;
                }

                final Che itv = itvWorkAssignment.getChe();

                if (itv == null) {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug(String.format("Work assignment not associated with the internal truck  >%s<", itvWorkAssignment
                                .toLogString()));
                    }

                    return false;
                }

                if (LOGGER.isInfoEnabled()) {
                    LOGGER.info(String.format("Applying  filter to find valid work instructions for the Internal truck id >%s<...", itv.getShortName()));
                }

                if (CheKind.isTT(itv.getCheKind())) {

                    // Scanning every enum value matches any non-null move kind. The effect is that
                    // only an instruction with a null move kind fails this test.
                    for (WorkInstructionMoveKind moveKind : WorkInstructionMoveKind.values()) {
                        if (moveKind.equals(moveKindEnum)) {
                            return true;
                        }
                    }

                    return false;
                }

                return false;

            }
        });

        // The empty case returns early, so the block below always has something to sort.
        if (shiftWorkInstructions.isEmpty()) {
            LOGGER.error("work instructions not found for internal trucks");
            return Collections.<WorkInstruction>emptyList();
        }

        if (!shiftWorkInstructions.isEmpty()) {
            Ordering<WorkInstruction> shiftQueueOrdering = Ordering.from(WorkInstructionComparators.COMPARE_BY_QUEUE_THEN_SEQUENCE);
            final List<WorkInstruction> sortedShiftWorkInstructions = shiftQueueOrdering.sortedCopy(shiftWorkInstructions);

            return sortedShiftWorkInstructions;

        }

        return Collections.<WorkInstruction>emptyList();

    }

    /**
     * The static logger is shared by every instance and by the anonymous read actions and
     * predicates. Static initialisation runs before any method can be called, so its position at
     * the end of the class is harmless.
     */
    private static final Logger LOGGER = Logger.getLogger(PromoteJobTransitionEvent.class);
}
