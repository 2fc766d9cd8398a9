/*
 * Checks whether the work instruction for the container a CHE reports lifting would pass that
 * CHE's job-list filter. accept first calls getLiftDetails, which in one read action resolves the
 * Che and the container's next work instruction and returns them as a pair. A second read action
 * then builds the list of points of work the CHE covers and hands the Che, work instruction and
 * that list to the filter from CheHandler.getJoblistFilterAndSorter. A missing Che, container,
 * work instruction or filter makes the condition false.
 */
package com.talbero.ecn4.xmlrdt.states.conditions;

import com.google.common.collect.ImmutableList;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.mapper.api.IDomainObjectFilter;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheHandler;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerHandler;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.EcOperations;
import com.talbero.ecn4.model.impl.PointOfWork;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.util.DoubleValue;
import com.talbero.ecn4.xmlrdt.api.filters.IJobListFilter;
import com.talbero.ecn4.xmlrdt.api.sorters.IJobListSorter;
import com.talbero.ecn4.xmlrdt.impl.StateRequestAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtChe;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtContainer;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtMessageWrapper;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateId;

import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class IsOnCheJobListCondition extends AbstractStateTransitionCondition {
    @SuppressWarnings("FeatureEnvy")
    @Override
    public boolean accept(@NotNull final StateId inFrom, @NotNull final StateId inTo,
                          @NotNull final IStateContext inStateContext) {
        final IEcn4Context context = (IEcn4Context) inStateContext.getRequestAttribute(StateRequestAttributeKey.CONTEXT);
        // These asserts run only when the JVM has assertions enabled; otherwise no check is made
        // here.
        assert context != null : "State context does not have a valid CONTEXT attribute";
        final XmlRdtMessageWrapper contextMessage = (XmlRdtMessageWrapper) inStateContext.getRequestAttribute(StateRequestAttributeKey.MESSAGE);
        assert contextMessage != null;
        final CheNaturalKey cheName = contextMessage.getCheName();
        assert cheName != null;
        DoubleValue<WorkInstruction, Che> liftDetails;
        // getLiftDetails returns a pair even on failure: both members are null when any lookup
        // fails, so a null work instruction means nothing was resolved.
        liftDetails = getLiftDetails(contextMessage, cheName, context);
        final WorkInstruction workInstruction = liftDetails.getFirst();
        if (workInstruction == null) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("Could not resolve workInstruction from lift position"));
            }
            return false;
        }
        final Che che = liftDetails.getSecond();
        if (che == null) {
            LOGGER.error(String.format("Could not resolve che from message"));
            return false;
        }

        final AbstractAction<Boolean> validateDispatchAction = new AbstractReadAction<Boolean>(context) {
            @Override
            protected void run(final ActionResult<Boolean> inResult) {
                // A CHE tied to a point of work is checked against that one alone. Otherwise every
                // point of work accepted by the filter below is covered.
                final PointOfWork pointOfWork = che.getPow();
                final List<PointOfWork> pointsOfWorkToCover;
                if (pointOfWork != null) {
                    pointsOfWorkToCover = ImmutableList.of(pointOfWork);
                } else {
                    pointsOfWorkToCover = context.getPointOfWorkMapper().getByFilter(new IDomainObjectFilter<PointOfWork>() {
                        @Override
                        public boolean accept(@NotNull final PointOfWork inCandidate) {
                            // A candidate is included when the Che equals it by key, or when the
                            // candidate's owner pool equals the Che's pool by key.
                            return che.equalsByKey(inCandidate) || inCandidate.getOwnerPool().equalsByKey(che.getPool());
                        }
                    });
                }
                final CheHandler cheHandler = new CheHandler(context);
                // Only the filter half of the pair is used. When no filter is configured, the
                // result is false rather than accepting every job.
                final DoubleValue<IJobListFilter, IJobListSorter> filterAndSorter = cheHandler.getJoblistFilterAndSorter(che);
                final IJobListFilter joblistFilter = filterAndSorter.getFirst();
                if (joblistFilter != null) {
                    final boolean accept = joblistFilter.accept(che, workInstruction, pointsOfWorkToCover);
                    inResult.setResultValue(accept);
                    return;
                }
                inResult.setResultValue(false);
            }
        };
        final ActionResult<Boolean> actionResult = validateDispatchAction.execute();
        // A null result value is treated the same as false.
        final Boolean validJob = actionResult.getResultValue();
        if (validJob != null && validJob) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("%s is on %s joblist", workInstruction.toLogString(), che.toLogString()));
            }
            return true;
        }
        return false;
    }

    /**
     * Resolves the Che named in the message and the next work instruction of the container it
     * lifted, in a single read action. The returned pair is never null, and its members are either
     * both set or both null.
     */
    @NotNull
    private DoubleValue<WorkInstruction, Che> getLiftDetails(@NotNull final XmlRdtMessageWrapper inMessage, @NotNull final CheNaturalKey inCheName, @NotNull final IEcn4Context inContext) {
        final EcOperations ecOperations = new EcOperations(inContext);
        final CheHandler cheHandler = new CheHandler(inContext);
        final AbstractAction<DoubleValue<WorkInstruction, Che>> validateDispatchAction = new AbstractReadAction<DoubleValue<WorkInstruction, Che>>(inContext) {
            @Override
            protected void run(final ActionResult<DoubleValue<WorkInstruction, Che>> inResult) {
                // An unknown CHE ends the lookup at once with a pair of nulls.
                final Che che = cheHandler.getCheByNaturalKey(inCheName);
                if (che == null) {
                    LOGGER.error(String.format("%s is unknown CHE", inCheName));
                    DoubleValue<WorkInstruction, Che> result = new DoubleValue<>(null, null);
                    inResult.setResultValue(result);
                    return;
                }
                final XmlRdtChe xmlChe = inMessage.getChe();
                assert xmlChe != null;
                Container container = null;
                // An explicit container element takes priority and is looked up by the equipment
                // id of the first container. Only when there is none are the reported positions
                // resolved through EcOperations.resolveContainerFromPDS. With neither, container
                // stays null.
                if (!xmlChe.getContainers().isEmpty()) {
                    final XmlRdtContainer containerXmlRDT = xmlChe.getContainers().get(0);
                    final ContainerHandler containerHandler = new ContainerHandler(inContext);
                    container = containerHandler.getContainerByNaturalKey(ContainerNaturalKey.get(containerXmlRDT.getEquipmentId()));
                } else if (!xmlChe.getPositions().isEmpty()) {
                    container = ecOperations.resolveContainerFromPDS(xmlChe);
                } else {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug(String.format("XmlChe has no positions or containers for %s", inCheName));
                    }
                }
                if (container != null) {
                    final WorkInstruction workInstruction = container.getNextWorkInstruction(inContext);
                    if (workInstruction != null) {
                        // The pair holds the results of replicate(0) on the work instruction and
                        // the Che, cast back to their types, rather than the objects read inside
                        // this action.
                        DoubleValue<WorkInstruction, Che> result = new DoubleValue<>((WorkInstruction) workInstruction.replicate(0), (Che) che.replicate(0));
                        inResult.setResultValue(result);
                        return;
                    }
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug(String.format("%s has no active WI", container));
                    }
                } else {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug(String.format("Could not resolve container from xml %s", xmlChe));
                    }
                }
                // Every path that did not return above ends here, giving the pair of nulls that
                // accept checks for.
                final DoubleValue<WorkInstruction, Che> result = new DoubleValue<>(null, null);
                inResult.setResultValue(result);
            }
        };
        final ActionResult<DoubleValue<WorkInstruction, Che> > actionResult = validateDispatchAction.execute();
        final DoubleValue<WorkInstruction, Che>  result = actionResult.getResultValue();
        assert result!=null;
        return result;
    }
    private static final Logger LOGGER = Logger.getLogger(IsOnCheJobListCondition.class);
}
