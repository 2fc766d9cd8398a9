package com.talbero.ecn4.model.impl;

import com.google.common.base.Function;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.model.api.IUnit;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.util.PositionHandler;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtChe;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtPosition;
import com.talbero.ecn4.xmlrdt.states.EcEventGenerator;
import com.talbero.xpscache.yardmodel.api.TransferZoneKind;
import com.talbero.xpscache.yardmodel.impl.AbstractXpsYardBin;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class EcOperations {
    /**
     * The character class also accepts a literal '|' as separator, and the separator is optional.
     */
    public static final Pattern NO_SLOT_PATTERN = Pattern.compile("^NO[ |_]?SLOT$", Pattern.CASE_INSENSITIVE);

    private final static Logger LOGGER = Logger.getLogger(EcOperations.class);

    @NotNull
    protected final IEcn4Context _context;
    @NotNull
    private final CheHandler _cheHandler;
    @NotNull
    private final ContainerHandler _containerHandler;
    @NotNull
    private final WorkInstructionHandler _workInstructionHandler;
    private final EcEventGenerator _ecEventGenerator = new EcEventGenerator();

    @NotNull
    public List<Container> resolveContainersFromPDS(@Nullable XmlRdtChe inXmlChe) {
        if (inXmlChe == null) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Could not find PDS containers from a null che");
            }
            return Collections.emptyList();
        } else {
            final List<XmlRdtPosition> xmlRdtPositions = inXmlChe.getPositions();
            if (xmlRdtPositions.isEmpty()) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(String.format("Could not find PDS containers for %s with null positions", inXmlChe));
                }
                return Collections.emptyList();
            } else {

                AbstractAction<List<Container>> readAction
                        = new AbstractReadAction<List<Container>>(_context) {
                    @SuppressWarnings("unchecked")
                    @Override
                    protected void run(ActionResult<List<Container>> inResult) {
                        List<Container> retContainers = new ArrayList<Container>();

                        XmlRdtPosition xmlRdtFirstPosition = xmlRdtPositions.get(0);
                        if (xmlRdtFirstPosition != null) {
                            String firstPosition = xmlRdtPositions.get(0).getPositionName();
                            // Matches "NOSLOT", "NO SLOT", "NO_SLOT" and "NO|SLOT" in any letter
                            // case; only the first position decides whether the NOSLOT rules
                            // apply.
                            Matcher m = NO_SLOT_PATTERN.matcher(firstPosition);
                            if (m.matches()) {
                                String cheID = xmlRdtPositions.get(0).getCheId();
                                String locationSlotOnTruck = PositionHandler.getPositionOnCarriageFromRequest(xmlRdtFirstPosition);
                                // if location slot on truck or truck number is available, resolve by the transaction ID or  truck number
                                if (StringUtils.isNotBlank(locationSlotOnTruck) || StringUtils.isNotBlank(xmlRdtFirstPosition.getTruckLicense())) {
                                    if (LOGGER.isInfoEnabled()) {
                                        LOGGER.info(String.format("Request to resolve the containers based on container position on truck %s "
                                                + " and  truck license number %s for the truck %s",
                                                locationSlotOnTruck,
                                                xmlRdtFirstPosition.getTruckLicense(),
                                                xmlRdtFirstPosition.getCheId()));
                                    }
                                    retContainers.addAll(
                                            _containerHandler.resolveContainersFromTKPS(locationSlotOnTruck,
                                                    xmlRdtFirstPosition.getCheId(),
                                                    xmlRdtFirstPosition.getTruckLicense(),
                                                    firstPosition, _context));
                                    // The truck-slot or license lookup returns here with its own
                                    // replicated list, skipping the null filtering and
                                    // per-container copy done at the end of the action.
                                    inResult.setResultValue(DomainObjectHandler.replicate(retContainers, 0));
                                    return;
                                    // otherwise resolve by the CHE's current work assignment
                                } else if (StringUtils.isNotBlank(cheID)) {
                                    CheHandler cheHandler = new CheHandler(_context);
                                    assert cheID != null;
                                    Che che = cheHandler.getCheByNaturalKey(CheNaturalKey.get(cheID));
                                    if (che == null) {
                                        // An unknown CHE id is treated as invalid input rather
                                        // than an empty result.
                                        throw new IllegalArgumentException(String.format("Che %s in lift transition is invalid", cheID));
                                    }
                                    WorkAssignment workAssignment = che.getCurrentWorkAssignment(_context);
                                    if (workAssignment != null) {
                                        List<WorkInstruction> workInstructions = workAssignment.getWorkInstructions(_context);
                                        for (WorkInstruction workInstruction : workInstructions) {
                                            // Only instructions whose move is currently being
                                            // carried count as containers held by this CHE.
                                            if (WorkExecutionMoveStage.CARRY_UNDERWAY.equals(workInstruction.getWorkExecution().getMoveStageEnum())) {
                                                retContainers.add(workInstruction.getContainer());
                                            }
                                        }
                                    }

                                } else {
                                    String truckLicense = xmlRdtFirstPosition.getTruckLicense();
                                    if (StringUtils.isNotBlank(truckLicense)) {
                                        List<Container> truckContainers = _containerHandler.getContainersByTruck(truckLicense);
                                        for (Container container : truckContainers) {
                                            WorkInstruction workInstruction = container.getActiveWorkInstruction(_context);
                                            // Containers on the truck are taken only when their
                                            // active instruction is a receive move.
                                            if (workInstruction != null &&
                                                    WorkInstructionMoveKind.RECV.equals(workInstruction.getMoveKindEnum())) {
                                                retContainers.add(container);
                                            }
                                        }
                                    }
                                }

                                // A single NOSLOT position must resolve to exactly one container;
                                // zero or several matches yield an empty result rather than
                                // letting the caller pick one, while multiple positions fall
                                // through and return every match.
                                if (xmlRdtPositions.size() == 1 && retContainers.size() != 1) {
                                    // If the containers are not resolved to exactly one using NOSLOT,
                                    // return an empty list so we don't auto decide on a container
                                    try {
                                        inResult.setResultValue(Collections.<Container>emptyList());
                                    } catch (Exception e) {
                                        LOGGER.error("Error while handling XMLRDTPostion", e);
                                    }
                                    return;
                                }
                            } else {
                                for (XmlRdtPosition xmlRdtPosition : xmlRdtPositions) {
                                    retContainers.addAll(_containerHandler.getContainerListFromLocSlot(xmlRdtPosition.getPositionName(), _context));
                                }
                            }
                        }
                        // Each container is replicated at depth 0 so the returned objects are
                        // detached copies; null entries pass through as null and make
                        // ImmutableList.copyOf throw.
                        List<Container> containers = ImmutableList.copyOf(Iterables.transform(retContainers,
                                new Function<Container, Container>() {
                                    @Override
                                    @Nullable
                                    public Container apply(@Nullable Container inContainer) {
                                        if (inContainer == null) {
                                            return null;
                                        }

                                        return DomainObjectHandler.replicate(inContainer, 0);
                                    }
                                }));

                        inResult.setResultValue(containers);
                    }
                };

                ActionResult<List<Container>> actionResult = readAction.execute();
                List<Container> containers = actionResult.getResultValue();
                // A null result, including one left unset by an action that failed, becomes an
                // empty list so callers never receive null.
                return containers != null ? containers : Collections.<Container>emptyList();
            }
        }

    }

    @Nullable
    public Container resolveContainerFromPDS(@Nullable XmlRdtChe inXmlChe) {
        List<Container> containers = resolveContainersFromPDS(inXmlChe);
        if (inXmlChe != null) {
            // Uses the same first position that resolveContainersFromPDS examines.
            String positionOnTruck = inXmlChe.getPositions().size() > 0 ? inXmlChe.getPositions().get(0).getPositionOnTruck() : null;
            // The position on the truck narrows the choice only when more than one container was
            // resolved; otherwise the first container, or null when none, is returned.
            if (StringUtils.isNotBlank(positionOnTruck) && containers.size() > 1) {
                return _containerHandler.getContainerByPositionOnCarriage(positionOnTruck, containers);
            }
        }
        return !containers.isEmpty() ? containers.get(0) : null;
    }

    /**
     * Reads the current version of each container and stops at the first next instruction already
     * dispatched to an ITV; an empty list gives false.
     */
    public boolean isAnyContainerDispatchedToITV(@NotNull final List<Container> inContainers) {
        AbstractAction<Boolean> readAction
                = new AbstractReadAction<Boolean>(_context) {
            @Override
            protected void run(ActionResult<Boolean> inResult) {
                for (Container container : inContainers) {
                    Container currentContainer = _containerHandler.getRequiredCurrentVersion(container);
                    WorkInstruction wi = currentContainer.getNextWorkInstruction(_context);
                    if (wi != null) {
                        if (_workInstructionHandler.isAlreadyDispatchedToITV(wi)) {
                            inResult.setResultValue(Boolean.TRUE);
                            return;
                        }
                    }
                }
                inResult.setResultValue(Boolean.FALSE);
            }
        };

        ActionResult<Boolean> actionResult = readAction.execute();
        actionResult.throwExceptionIfExists();
        Boolean cntrDispatchedToCheKind = actionResult.getResultValue();
        // A missing result counts as not dispatched.
        return cntrDispatchedToCheKind != null ? cntrDispatchedToCheKind.booleanValue() : false;

    }

    /**
     * True as soon as one container's next instruction is not dispatched externally; containers
     * with no next instruction are skipped.
     */
    public boolean isAnyContainerDischargedForECN4(@NotNull final List<Container> inContainers) {
        AbstractAction<Boolean> readAction
                = new AbstractReadAction<Boolean>(_context) {
            @Override
            protected void run(ActionResult<Boolean> inResult) {
                for (Container container : inContainers) {
                    Container currentContainer = _containerHandler.getRequiredCurrentVersion(container);
                    WorkInstruction wi = currentContainer.getNextWorkInstruction(_context);
                    if (wi != null) {
                        if (!wi.isDispatchedExternally(_context)) {
                            inResult.setResultValue(Boolean.TRUE);
                            return;
                        }
                    }
                }
                inResult.setResultValue(Boolean.FALSE);
            }
        };

        ActionResult<Boolean> actionResult = readAction.execute();
        actionResult.throwExceptionIfExists();
        Boolean ecn4Responsible = actionResult.getResultValue();
        // Unlike the ITV check, a missing result defaults to true.
        return ecn4Responsible != null ? ecn4Responsible.booleanValue() : true;

    }

    @NotNull
    public List<WorkInstruction> getCheWorkInstructions(@NotNull final Che inChe) {
        AbstractAction<List<WorkInstruction>> readAction
                = new AbstractReadAction<List<WorkInstruction>>(_context) {
            @Override
            protected void run(ActionResult<List<WorkInstruction>> inResult) {
                List<WorkInstruction> workInstructions = _cheHandler.getCheWorkInstructions(inChe);
                // Instructions are replicated at depth 0 so they can be used after the read action
                // ends.
                inResult.setResultValue(DomainObjectHandler.replicate(workInstructions, 0));
            }
        };

        ActionResult<List<WorkInstruction>> actionResult = readAction.execute();
        actionResult.throwExceptionIfExists();
        List<WorkInstruction> workInstructions = actionResult.getResultValue();
        return workInstructions != null ? workInstructions : Collections.<WorkInstruction>emptyList();
    }


    /**
     * Only ABANDON_JOB and CANCEL_JOB produce an event; any other reset style, or a work
     * assignment with no CHE, is logged and no event is created.
     */
    private void registerEcEvent(@NotNull final WorkAssignment inWorkAssignment, @NotNull final CheResetStyle inResetStyle) {

        String ecEventString = null;
        if (inResetStyle.equals(CheResetStyle.ABANDON_JOB)) {
            ecEventString = EcEventSubType.getStringByTypeSubType(EcEventType.Che_JobAbort, EcEventSubType.CheAbandonJob);
        } else if (inResetStyle.equals(CheResetStyle.CANCEL_JOB)) {
            ecEventString = EcEventSubType.getStringByTypeSubType(EcEventType.Che_JobAbort, EcEventSubType.CheCancelJob);
        }

        if (ecEventString == null) {
            LOGGER.error(String.format("Error during EC event generation: cannot generate event for CHE reset style %s", inResetStyle.toString()));
            return;
        }

        Che inChe = inWorkAssignment.getChe();
        if (inChe == null) {
            LOGGER.error(String.format("Error during EC event generation: missing CHE reference for WA %s", inWorkAssignment.toString()));
            return;
        }

        List<IUnit> units = new ArrayList<IUnit>();
        // One unit is collected per work instruction of the CHE, so duplicates and null units are
        // passed on as returned.
        List<WorkInstruction> cheWIs = getCheWorkInstructions(inChe);
        for (WorkInstruction wi : cheWIs) {
            IUnit unit = wi.getUnit();
            units.add(unit);
        }
        CheECState ecState = inChe.getCheECState();
        String cheUser = ecState.getLoginName();
        _ecEventGenerator.createEcEvent(ecEventString, inChe, units, cheUser, _context);
    }


    /**
     * A load counts as carry complete when it reached a vessel location while not a vessel load
     * and not placed on an ITV, or when dropped in a yard vessel transfer zone for a block other
     * than its planned one. Other move kinds always return false.
     */
    private boolean isVesselLoadCarryPhaseComplete(@Nullable Character inLocationType, boolean inVsLoad, @NotNull TransferZoneKind inTransferZoneKind, boolean inIsPlacedOnITV, @NotNull final WorkInstruction inWorkInstruction) {
        if (WorkInstructionMoveKind.LOAD.equals(inWorkInstruction.getMoveKindEnum())) {
            if (AbstractXpsYardBin.LOC_TYPE_VESSEL.equals(inLocationType) && !inVsLoad && !inIsPlacedOnITV) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(String.format("Vessel load for %s is carry complete because move has completed to quay", inWorkInstruction.toLogString()));
                }
                return true;
            }
            if (AbstractXpsYardBin.LOC_TYPE_YARD.equals(inLocationType) && TransferZoneKind.VESSEL.equals(inTransferZoneKind) && !inWorkInstruction.isPlannedToSameBlock(_context)) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(String.format("Vessel load for %s is carry complete because move was dropped in Vessel Transfer Zone", inWorkInstruction.toLogString()));
                }
                return true;
            }
        }
        return false;
    }


    @Nullable
    private String getTruckLicenseFromDlvrWorkInstruction(@NotNull final WorkInstruction inWorkInstruction, UnitAndPosition inUnitAndPosition) {
        if (!WorkInstructionMoveKind.DLVR.equals(inWorkInstruction.getMoveKindEnum())) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("finding the truck license from workInstruction movekind is not delivery hence returning null %s ", inWorkInstruction.getMoveKind()));
            }
            return null;
        }
        String placeOnOTRFromWorkInstruction = StringUtils.isNotBlank(inWorkInstruction.getGateTruckLicense()) && inUnitAndPosition.getItv() == null
                && StringUtils.isBlank(inUnitAndPosition.getPosition()) ? inWorkInstruction.getGateTruckLicense() : null;
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("found truck license %s from workInstruction  %s ", placeOnOTRFromWorkInstruction, inWorkInstruction.toLogString()));
        }
        return placeOnOTRFromWorkInstruction;
    }

    /**
     * The source assignment is undone unless it has instructions and both CHEs have pools with the
     * same key; a missing source CHE, pool or target CHE means undo.
     */
    private boolean shouldUndoWorkAssignment(@Nullable final Che inSourceChe, @NotNull final WorkAssignment inSourceWA, @NotNull WorkAssignment inTargetWA) {
        AbstractAction<List<WorkInstruction>> sourceWAWorkInstructions
                = new AbstractReadAction<List<WorkInstruction>>(_context) {
            @Override
            protected void run(ActionResult<List<WorkInstruction>> inResult) {
                inResult.setResultValue(inSourceWA.getAllWorkInstructions(_context));
            }
        };

        ActionResult<List<WorkInstruction>> readResult = sourceWAWorkInstructions.execute();
        readResult.throwExceptionIfExists();
        List<WorkInstruction> sourceWIList = readResult.getResultValue();
        if (sourceWIList == null || sourceWIList.isEmpty()) {
            return true;
        }
        final Pool sourceChePool = inSourceChe != null ? inSourceChe.getPool() : null;
        if (sourceChePool == null) {
            return true;
        }
        Che targetChe = inTargetWA.getChe();
        Pool targetChePool = targetChe != null ? targetChe.getPool() : null;
        if (targetChePool == null) {
            return true;
        }
        // if the source and target WA CHEs belong to the same pool, there is no need to undo the source WA
        return !sourceChePool.equalsByKey(targetChePool);

    }

    /**
     * Runs the extra truck state handling, first waiting for completion of the work execution when
     * the discharge placed nothing on an ITV.
     */
    private class TruckStateCaller implements Runnable {
        @NotNull
        private final List<WorkInstruction> _workInstructions;
        @NotNull
        private final DischargeInfo _dischargeInfo;
        @NotNull
        private final List<String> _tkposes;
        @NotNull
        private final EcOperations _ecOperations;

        TruckStateCaller(@NotNull final List<WorkInstruction> inWorkInstructions, @NotNull final DischargeInfo inDischargeInfo,
                         @NotNull final List<String> inTkposes, EcOperations inEcOperations) {
            // Instructions are replicated at depth 1 and positions copied so the runnable keeps
            // its own data when it runs later.
            _workInstructions = DomainObjectHandler.replicate(inWorkInstructions, 1);
            _dischargeInfo = inDischargeInfo;
            _tkposes = new ArrayList<String>(inTkposes);
            _ecOperations = inEcOperations;
        }

        @Override
        public void run() {
            Set<CheNaturalKey> placedOnITVKeys = _dischargeInfo.getPlacedOnItvNaturalKeys();
            if (placedOnITVKeys.isEmpty()) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(String.format("Waiting for SPARCS to set work Execution MS to be COMPLETE for %s", Ecn4Util.concatenateLogStrings(_workInstructions)));
                }

                // Blocks until the instructions' work execution is complete, so the truck state
                // changes that follow see the finished move.
                Ecn4Util.waitForWorkExecutionCompletionBySPARCS(_workInstructions, _context);
            }

            _ecOperations.handleExtraTruckStateChanges(_dischargeInfo, _tkposes);
        }
    }
}
