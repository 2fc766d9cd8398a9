/*
 * Handles a truck pull transition in which the ITV pulled equipment other than what its work
 * assignment dispatched. It moves the wrongly pulled chassis to CITC and records the trailer
 * state. perform reads the ECN4 context and the XML RDT message from the state context and gathers
 * unit keys from the message units, else from the che positions, else from the che field. It then
 * builds a PulledData snapshot inside a read action. handlePullNotAllowedCase continues only for
 * one dispatched unit, at most one pulled work instruction and two resolved containers, and
 * handlePulledChassis picks the case. Inventory and che EC state changes run in write actions,
 * while the RDT trailer status goes into the state context.
 */
package com.talbero.ecn4.xmlrdt.states.transitions;

import com.talbero.ecn4.Ecn4Exception;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.AbstractWriteAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.mapper.api.ICheECStateMapper;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.model.api.IUnit;
import com.talbero.ecn4.model.impl.ChassisOperations;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheECState;
import com.talbero.ecn4.model.impl.CheHandler;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerHandler;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DomainObjectHandler;
import com.talbero.ecn4.model.impl.EcOperations;
import com.talbero.ecn4.model.impl.TbdUnitHandler;
import com.talbero.ecn4.model.impl.TbdUnitNaturalKey;
import com.talbero.ecn4.model.impl.WorkAssignment;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkInstructionMoveKind;
import com.talbero.ecn4.xmlrdt.impl.StateRequestAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtActionType;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtError;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtErrorCode;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtHelper;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtMessageWrapper;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtPosition;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtUnit;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.ecn4.xmlrdt.states.StateMachineException;
import com.talbero.ecn4.xmlrdt.states.XmlRdtStateTransitionException;
import com.talbero.xpscache.constants.HasTrailer;
import com.talbero.xpscache.yardmodel.impl.XpsLogicalBlockPurpose;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An XML RDT state machine event handler that provides the logic for the truck transition of a pull. Note that the the pull
 * can happen as a result of one or more pull and/or park transitions described by parameters in the input
 * {@link com.talbero.ecn4.xmlrdt.impl.XmlRdtMessageWrapper}.
 */
public final class HandlePulledSwapNotAllowedEvent extends BasePullParkTransitionEvent {

    @Override
    public void perform(@NotNull StateId inFrom,
                        @NotNull StateId inTo,
                        @NotNull IStateContext inStateContext) throws StateMachineException {
        if (LOGGER.isDebugEnabled()) { LOGGER.debug(String.format("Performing truck pull laden transition action from [%s] to [%s]...", inFrom, inTo)); }
        //Extract the ECN4 data from the state context.
        IEcn4Context context = (IEcn4Context) inStateContext.getRequestAttribute(StateRequestAttributeKey.CONTEXT);
        // Both the CONTEXT and MESSAGE attributes are required; a missing one fails with
        // IllegalArgumentException, not with an XmlRdtStateTransitionException that reports back
        // to the RDT.
        if (context == null) {
            throw new IllegalArgumentException("State context does not have a valid CONTEXT attribute");
        }
        //Extract the XML RDT message from the state context.
        XmlRdtMessageWrapper message = (XmlRdtMessageWrapper) inStateContext.getRequestAttribute(StateRequestAttributeKey.MESSAGE);
        if (message == null) {
            throw new IllegalArgumentException("State context does not have a valid MESSAGE attribute");
        }

        //A message without a form id is treated as a PDS message.
        String formId = message.getFormId();
        // The PDS flag is passed down unchanged and is used only by the bare chassis location
        // update in updateChassisToCITC.
        boolean isPdsMessage = StringUtils.isBlank(formId);

        //Defensive check to maker sure the CHE has been supplied.
        CheNaturalKey itvName = message.getCheName();
        if (itvName == null) {
            throw new IllegalArgumentException("Cannot pull when the CHE name has not been supplied.");
        }

        // getUnitKeys returns its own new ArrayList, so the chassis from the che field can be
        // appended to it below.
        List<String> unitKeys = getUnitKeys(message, context);

        // The che is resolved here for the updates; PulledData looks up the same natural key again
        // through CheHandler inside its read action.
        Che che = ChassisOperations.getCheFromNaturalKey(itvName, context);
        if (che == null) {
            throw new IllegalArgumentException("No che found with natural key >" + itvName + "<");
        }

        // handlePullChassisRequest comes from the base class and runs only when the message
        // carries a che element; its result is used only as a fallback key.
        String chassisIdPds = message.getChe() != null ? handlePullChassisRequest(message.getChe(), context, che): null;
        if (StringUtils.isNotBlank(chassisIdPds) && unitKeys.isEmpty()) {
            //only add the chassis from the che field if no other units were clearly specified.
            unitKeys.add(chassisIdPds);
        }

        // Reached when the message units, the che positions and the che field all gave no key; the
        // RDT then gets NO_UNITS_SPECIFIED_FOR_TRUCK_PULL.
        if(unitKeys.isEmpty()) {
            throw new XmlRdtStateTransitionException(XmlRdtError.create(XmlRdtErrorCode.NO_UNITS_SPECIFIED_FOR_TRUCK_PULL, null), true);
        }

        // Throws IllegalArgumentException if the ITV is unknown or has no current work assignment.
        PulledData pulledData = getPulledData(itvName, unitKeys, context);
        handlePullNotAllowedCase(che, pulledData, isPdsMessage, context);

        if (LOGGER.isDebugEnabled()) { LOGGER.debug(String.format("...performed truckLaden transition action from [%s] to [%s]", inFrom, inTo)); }
    }

    /**
     * Non-blank equipment ids from the message units take priority; che positions are read only
     * when no unit has one. Example: no unit ids, and one position with chassis X that carries C1
     * and C2 but has no container record of its own, gives [C1, C2].
     */
    private List<String> getUnitKeys(@NotNull XmlRdtMessageWrapper inMessage,
                                     @NotNull IEcn4Context inContext) {
        List<String> unitKeys = new ArrayList<String>();

        List<XmlRdtUnit> xmlRdtUnits = inMessage.getUnits();

        for(XmlRdtUnit xmlRdtUnit: xmlRdtUnits) {
            if(!StringUtils.isBlank(xmlRdtUnit.getEquipmentId())) {
                unitKeys.add(xmlRdtUnit.getEquipmentId());
            }
        }

        //If we didn't pick up any unit data up from the units, try position...
        if(!unitKeys.isEmpty()) {
            return unitKeys;
        }

        List<XmlRdtPosition> xmlRdtPositions = inMessage.getChePositions();


        for(XmlRdtPosition position: xmlRdtPositions) {
            String chassisID = position.getChassisID();

           if(StringUtils.isNotBlank(chassisID)) {
               // A chassis id that resolves to its own container record is used as is; otherwise
               // the ids of the containers mounted on that chassis are used in its place.
               if (ChassisOperations.getContainerFromNaturalKey(ContainerNaturalKey.get(chassisID), inContext) != null) {
                   unitKeys.add(chassisID);
               } else {
                   List<Container> containerList = ChassisOperations.getContainersFromChassis(chassisID, inContext);
                   for(Container container : containerList) {
                       unitKeys.add(container.getEquipmentId());
                   }
               }
            }
        }

        return unitKeys;
    }


    /**
     * Accepts only a simple swap: at most one pulled work instruction and exactly one dispatched
     * unit. Pulled units without a next work instruction do not count toward the first limit, so
     * several pulled units can still pass.
     */
    private boolean isValidPulledData(@NotNull PulledData inPulledData) {
        if (inPulledData.getPulledWorkInstructions().size() > 1) {
            if(LOGGER.isDebugEnabled()){LOGGER.debug(".... pulling more than one WI, not swapping to housekeeping");}
            return false;
        }

        if(inPulledData.getDispatchedUnits().isEmpty()) {
            if(LOGGER.isDebugEnabled()){LOGGER.debug(".... not dispatched any WI, not chassis housekeeping");}
            return false;
        }

        //Not proceed if dispatched more than one chassis housekeeping move.  May be possible to proceed
        if(inPulledData.getDispatchedUnits().size() > 1) {
            if(LOGGER.isDebugEnabled()){LOGGER.debug("....dispatched more than 1 WI, not dispatched chassis housekeeping move");}
            return false;
        }

        return true;
    }

    /**
     * Both units must be containers, chassis-like ones included; a TBD unit on either side arrives
     * here as null and ends the handling with only a debug log.
     */
    private boolean isValidPulledContainers(@Nullable Container inPulledContainer,
                                            @Nullable Container inDispatchedContainer) {

        if(inPulledContainer == null) {
            if(LOGGER.isDebugEnabled()){LOGGER.debug("....No container pull, nothing to swap");}
            return false;
        }

        if(inDispatchedContainer == null) {
            if(LOGGER.isDebugEnabled()){LOGGER.debug("....No intended container, nothing to swap");}
            return false;
        }

        return true;
    }

    /**
     * Picks among the cases listed in handlePullNotAllowedCase by comparing the two keys and by
     * whether the pulled container is a chassis or is mounted on one. Null containers return at
     * once, as isValidPulledContainers already requires.
     */
    private void handlePulledChassis( @NotNull Che inChe,
                                      @Nullable Container inPulledContainer,
                                      @Nullable Container inDispatchedContainer,
                                      @NotNull PulledData inPulledData,
                                      boolean inIsPDSMessage,
                                     @NotNull IEcn4Context inContext) throws XmlRdtStateTransitionException {

        if(inPulledContainer == null) {
            return;
        }

        if(inDispatchedContainer == null) {
            return;
        }

        // PulledData holds the same che key as inChe, so this is the state context of the pulling
        // ITV.
        IStateContext stateContext = XmlRdtHelper.getStateContext(inPulledData.getChe(), inContext);

        // Same key as the dispatched unit means a correct pull: only the base class attachment
        // check runs, and nothing is moved to CITC.
        if(inDispatchedContainer.equalsByKey(inPulledContainer)) {
            LOGGER.debug("....Pulling dispatched container, nothing to swap");
            Che carryChe = ChassisOperations.getCheFromNaturalKey(inPulledData.getChe(), inContext);
            validateChassisPullAttached(inContext, carryChe, inPulledContainer);
            return;
        }
        // Example: a pulled container C1 mounted on chassis X gives ladenChassis X. A pulled bare
        // chassis X gives null here and is used as pulledChassis below, so the laden flag stays
        // false.
        String ladenChassis = !inPulledContainer.isChassisLike() ? inPulledContainer.getChassis() : null;

        //pull bare or laden chassis
        if(inPulledContainer.isChassisLike() || !StringUtils.isEmpty(ladenChassis)) {
            String pulledChassis = inPulledContainer.isChassisLike() ? inPulledContainer.getEquipmentId() : ladenChassis;

            if(!StringUtils.isEmpty(pulledChassis)){
                LOGGER.warn(String.format("...Trying to pull undispatched chassis %s and dispatched equipment is %s ",
                                             pulledChassis, inDispatchedContainer.toLogString() ));

                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(String.format("pull request to chassis %s ", pulledChassis));
                }

                // The laden flag is true only when the pull named a container on a chassis; a
                // chassis-like unit always takes the bare path.
                updateChassisToCITC(inChe, pulledChassis, !StringUtils.isEmpty(ladenChassis), inIsPDSMessage, stateContext, inContext);

            }
        }

        // Runs only in the laden case, after updateChassisToCITC has already stored
        // HAS_SPECIFIC_INVALID_TRAILER for the same chassis through the same state context; a bare
        // chassis pull gets no further call here.
        if (StringUtils.isNotBlank(ladenChassis)) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("pull request to laden container %s on chassis %s ", inPulledContainer.getEquipmentId(), ladenChassis));
            }
            setTrailerStatus(HasTrailer.HAS_SPECIFIC_TRAILER, stateContext, ladenChassis);
        }
    }

    /**
     * Handles pulls that not allowed (wrong pull)
     */
    private void handlePullNotAllowedCase(@NotNull Che inChe,
                                          @NotNull PulledData inPulledData,
                                          boolean inIsPDSMessage,
                                          @NotNull IEcn4Context inContext) throws XmlRdtStateTransitionException {

        if(!isValidPulledData(inPulledData)){
            return;
        }

        // isValidPulledData required one dispatched unit. Nothing is swapped if every pulled key
        // failed to resolve to a unit.
        if(inPulledData.getPulledUnits().isEmpty()) {
            if(LOGGER.isDebugEnabled()){LOGGER.debug("....No pulled unit resolved, nothing to swap");}
            return;
        }
        // Only the first resolved pulled unit is examined; any further keys from the message are
        // not looked at here.
        IUnit unitToSwap = inPulledData.getPulledUnits().get(0);

        Container pulledContainer = unitToSwap.isAContainer()? (Container)unitToSwap : null;

        // validate pulled container matches unit originally dispatched to the che

        IUnit dispatchedUnit = inPulledData.getDispatchedUnits().get(0);

        // A dispatched TBD unit or other non-container becomes null and stops the handling in the
        // next check.
        Container dispatchedContainer = dispatchedUnit.isAContainer()? (Container) dispatchedUnit : null;

        if(!isValidPulledContainers(pulledContainer, dispatchedContainer)) {
            return;
        }

        // we'll handle several cases here
        // 1. pulling dispatched assignment
        // 2. pulling bare chassis instead of chassis assignment
        // 3. pulling laden chassis instead of chassis assignment
        // 4. pulling chassis (bare / laden) when container assignment
        // 5. pulling container when chassis assignment
        handlePulledChassis(inChe, pulledContainer, dispatchedContainer, inPulledData, inIsPDSMessage, inContext);

    }

    /**
     * Updates the ITV'sposition to CITC
     *
     * @param inChe The chassis pulling ITV.
     * @param inPulledChassis The pulled chassis.
     * @param inIsLadenChassis  the pulled chassis is laden
     * @param inStateContext RDT's state context.
     * @param inContext The ECN4 context.
     */
    private void updateChassisToCITC(@NotNull final Che inChe, @NotNull final String inPulledChassis, boolean inIsLadenChassis, boolean inIsPDSMessage,
                       @NotNull final IStateContext inStateContext, @NotNull final IEcn4Context inContext) {
            // Laden chassis: the chassis and the containers mounted on it are inventoried into
            // CITC within one write action, and any exception the action recorded is rethrown
            // after execute.
            if(inIsLadenChassis) {
                AbstractAction<Void> action = new AbstractWriteAction<Void>(inContext) {
                    @Override
                    protected void run(@NotNull ActionResult<Void> inResult) throws Ecn4Exception {

                        WorkAssignment cheWorkAssignment = inChe.getCurrentWorkAssignment(inContext);
                        // Returning here ends the write action without an error, so the trailer
                        // status update that follows still runs.
                        if (cheWorkAssignment == null) {
                            LOGGER.error(String.format("Che %s has no work assignment - cannot set laden chassis to %s",
                                    inChe.getFullName(),  XpsLogicalBlockPurpose.CITC.name()));
                            return;
                        }
                        ContainerHandler containerHandler = new ContainerHandler(inContext);
                        Container chassis = containerHandler.getContainerByNaturalKey(ContainerNaturalKey.get(inPulledChassis));
                        if (chassis == null) {
                            LOGGER.error(String.format("Chassis not found for laden chassis reference %s", inPulledChassis));
                            return;
                        }

                        // If the helper finds no action type for this che, a null action name is
                        // passed on to the inventory call.
                        XmlRdtActionType actionType = XmlRdtHelper.getActionType(inChe.getNaturalKey(), inContext);
                        String action = actionType != null? actionType.getName() : null;

                        // The chassis is inventoried first; the containers read back from it are
                        // then inventoried with move kind DSCH.
                        ChassisOperations.inventoryLadenChassis(cheWorkAssignment, chassis, XpsLogicalBlockPurpose.CITC.name(), null, action, inContext);

                        List<Container>  containers =  ChassisOperations.getContainersFromChassis(inPulledChassis, inContext);
                        // With no mounted container found, the chassis inventory above has already
                        // run and only the container step is skipped.
                        if(containers.isEmpty()) {
                            LOGGER.error(String.format("Mounted containers not found for laden chassis reference %s", inPulledChassis));
                            return;
                        }

                        EcOperations ecOperations = new EcOperations(inContext);
                        ecOperations.inventoryContainer(inChe, containers, XpsLogicalBlockPurpose.CITC.name(), null, null,
                                WorkInstructionMoveKind.DSCH, true);
                    }
                };
                ActionResult<Void> actionResult = action.execute();
                actionResult.throwExceptionIfExists();
            } else {

                // Bare chassis: the location is updated directly, not inside a write action opened
                // here, and this is the only path that uses the PDS flag.
                ChassisOperations.updateBareChassisLocation(inChe, XpsLogicalBlockPurpose.CITC.name(), inPulledChassis, inIsPDSMessage, inContext);
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(String.format("Che %s attached to bare chassis %s in %s",
                            inChe.getFullName(),inPulledChassis, XpsLogicalBlockPurpose.CITC.name()));
                }

            }
            // Both paths end here, including when the laden write action returned early without
            // changing inventory.
            updateCheTrailerStatusForInvalidChassisPull(inChe, inPulledChassis, inStateContext, inContext);

            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("Che %s attached to laden chassis %s in %s",
                        inChe.getFullName(),inPulledChassis, XpsLogicalBlockPurpose.CITC.name()));
            }
    }

    /**
     * Records the wrong pull in two places with different values: the state context gets
     * HAS_SPECIFIC_INVALID_TRAILER for the chassis, while the che's persisted EC state is set to
     * HAS_SPECIFIC_TRAILER through the mapper.
     */
    private void updateCheTrailerStatusForInvalidChassisPull(@NotNull final Che inChe,
                                                             @NotNull final String inPulledChassis,
                                                             @NotNull final IStateContext inStateContext,
                                                             @NotNull final IEcn4Context inContext) {

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("Process Che %s invalid pull of trailer %s with status %s",
                    inChe.getFullName(),inPulledChassis, HasTrailer.HAS_SPECIFIC_INVALID_TRAILER.name()));
        }

        setTrailerStatus(HasTrailer.HAS_SPECIFIC_INVALID_TRAILER, inStateContext, inPulledChassis);


        // The EC state change is persisted in its own write action, separate from the inventory
        // action in updateChassisToCITC.
        AbstractAction<Void> action = new AbstractWriteAction<Void>(inContext) {
            @Override
            protected void run(ActionResult<Void> inResult) {
                CheECState ecState = inChe.getECState();
                ecState.setHasTrailerEnum(HasTrailer.HAS_SPECIFIC_TRAILER);
                ICheECStateMapper cheECStateMapper = inContext.getCheECStateMapper();
                cheECStateMapper.update(ecState);
            }
        };
        ActionResult<Void> actionResult = action.execute();
        actionResult.throwExceptionIfExists();

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("Update Che %s attached to %s with status %s",
                    inChe.getFullName(),inPulledChassis, HasTrailer.HAS_SPECIFIC_TRAILER.name()));
        }

    }


    /**
     * Capture all the interesting data from where we were at the start of container pull through to when we have
     * actually pulled that container.
     *
     * @param inItv The handling ITV for the form RDT form that is generating this action.
     * @param inUnitKeys All units to be picked up as specified on the form.
     * @param inContext The ECN4 context.
     * @return See above.
     */
    private @NotNull PulledData getPulledData(@NotNull CheNaturalKey inItv,
                                              @NotNull List<String> inUnitKeys,
                                              @NotNull IEcn4Context inContext) {

        // The key list is handed over as is and read by the PulledData constructor.
        PulledDataBuilder pulledDataBuilder = new PulledDataBuilder(inItv, inUnitKeys, inContext);
        return pulledDataBuilder.build();
    }

    /**
     * Carries the inputs so that PulledData can be constructed inside a read action; it stores the
     * unit key list by reference.
     */
    private class PulledDataBuilder {

        @NotNull
        private final CheNaturalKey _itvName;
        @NotNull
        private final List<String> _unitKeys;
        @NotNull
        private final IEcn4Context _context;

        private PulledDataBuilder(@NotNull CheNaturalKey inItvName,
                                  @NotNull List<String> inUnitKeys,
                                  @NotNull IEcn4Context inEcn4Context) {
            _itvName = inItvName;
            _unitKeys = inUnitKeys;
            _context = inEcn4Context;
        }

        private PulledData build() {
            // The PulledData constructor runs inside this read action, so the che, work
            // assignment, container and TBD unit lookups all happen within it.
            AbstractAction<PulledData> action = new AbstractReadAction<PulledData>(_context) {
                @Override
                protected void run(ActionResult<PulledData> inResult) {
                    inResult.setResultValue(new PulledData(PulledDataBuilder.this));
                }
            };
            ActionResult<PulledData> retVal = action.execute();
            // Rethrows any exception the action recorded, such as the constructor's
            // IllegalArgumentException for an ITV without a work assignment.
            retVal.throwExceptionIfExists();
            PulledData pulledData = retVal.getResultValue();
            // A null result without a recorded exception is also turned into
            // IllegalArgumentException.
            if (pulledData == null) {
                throw new IllegalArgumentException("No work Instructions were found during container pull.");
            }
            return pulledData;
        }

    }

    /**
     * Snapshot of what the ITV was dispatched to handle and of what the pull message named. Units
     * and the work assignment are kept as replicated copies, and pulled work instructions as key
     * holders.
     */
    private class PulledData {
        @NotNull
        private final CheNaturalKey _itvName;
        @NotNull
        private IEcn4Context _context;
        @NotNull
        private final List<IUnit> _dispatchedUnits;
        @NotNull
        private final WorkAssignment _dispatchedWorkAssignment;
        @NotNull
        private final List<IKeyHolder<WorkInstruction>> _pulledWorkInstructions;
        @NotNull
        private final List<IUnit> _pulledUnits;

        /**
         * _trailerStatus starts at HAS_A_TRAILER and becomes HAS_SPECIFIC_TRAILER as soon as any
         * pulled container resolves; _chassisId follows the rules in the constructor loop.
         */
        private HasTrailer _trailerStatus;
        private String _chassisId;

        private PulledData(@NotNull PulledDataBuilder inPulledDataBuilder) {
            _itvName = inPulledDataBuilder._itvName;
            CheHandler cheHandler = new CheHandler(inPulledDataBuilder._context);
            Che itv = cheHandler.getCheByNaturalKey(_itvName);
            if (itv == null) {
                throw new IllegalArgumentException(String.format("Itv %s in pull transition is invalid", inPulledDataBuilder._itvName));
            }

            WorkAssignment dispatchedWorkAssignment = itv.getCurrentWorkAssignment(inPulledDataBuilder._context);
            if (dispatchedWorkAssignment == null) {
                throw new IllegalArgumentException(String.format("Itv %s has no workAssignment", itv.toLogString()));
            }
            List<WorkInstruction> workInstructions = dispatchedWorkAssignment.getWorkInstructions(inPulledDataBuilder._context);
            _dispatchedUnits = new ArrayList<IUnit>();
            // One replicated unit per work instruction of the current assignment, in the order the
            // assignment returns them.
            for (WorkInstruction workInstruction : workInstructions) {
                IUnit unit = workInstruction.getUnit();
                _dispatchedUnits.add(DomainObjectHandler.replicate(unit, 0));
            }
            _dispatchedWorkAssignment = DomainObjectHandler.replicate(dispatchedWorkAssignment, 0);
            _pulledWorkInstructions = new ArrayList<IKeyHolder<WorkInstruction>>();
            _pulledUnits = new ArrayList<IUnit>();
            _trailerStatus = HasTrailer.HAS_A_TRAILER;
            _chassisId = null;

            ContainerHandler containerHandler = new ContainerHandler(inPulledDataBuilder._context);
            TbdUnitHandler tbdUnitHandler = new TbdUnitHandler(inPulledDataBuilder._context);



            for (String eqid : inPulledDataBuilder._unitKeys) {

                TbdUnitNaturalKey tbdUnitNaturalKey = TbdUnitNaturalKey.get(eqid) ;
                ContainerNaturalKey containerNaturalKey = ContainerNaturalKey.get(eqid);

                Container container = containerHandler.getContainerByNaturalKey(containerNaturalKey);
                // Container records are tried first; the TBD unit table is used only when no
                // container has the key.
                IUnit unit = container != null ? container : tbdUnitHandler.getTbdUnitByNaturalKey(tbdUnitNaturalKey);


                // An unresolved key is logged and skipped, so it adds neither a pulled unit nor a
                // work instruction.
                if(unit == null) {
                   LOGGER.error(String.format("Cannot determine unit from container key >%s< or TBD unit key >%s<", containerNaturalKey.toString(), tbdUnitNaturalKey.toString()));
                   continue;
                }

                if(container != null) {
                    // A chassis always overwrites the chassis id, so the last chassis in the key
                    // list wins.
                    if (container.isChassisLike()) {
                        _trailerStatus = HasTrailer.HAS_SPECIFIC_TRAILER;
                        _chassisId = container.getEquipmentId();
                        if (LOGGER.isDebugEnabled()) {
                            LOGGER.debug(String.format("%s is a chassis %s - setting HAS_SPECIFIC_TRAILER",
                                    container.toLogString(), _chassisId));
                        }

                    } else {
                        // A mounted container sets the chassis only while no earlier container has
                        // set the status. Example: keys [C1 on X, CH2] end with CH2; keys [CH2, C1
                        // on X] also end with CH2, because C1 is then skipped.
                        if (HasTrailer.HAS_A_TRAILER.equals(_trailerStatus)) {
                            _trailerStatus = HasTrailer.HAS_SPECIFIC_TRAILER;
                            _chassisId = container.getChassis();
                            if (LOGGER.isDebugEnabled()) {
                                LOGGER.debug(String.format("%s is on chassis %s - setting HAS_SPECIFIC_TRAILER",
                                        container.toLogString(), _chassisId));
                            }

                        }
                    }
                }


                // The unit is recorded before its work instruction is checked, so a unit without a
                // next work instruction still counts in getPulledUnits but not in
                // getPulledWorkInstructions.
                _pulledUnits.add(DomainObjectHandler.replicate(unit, 0));

                WorkInstruction workInstruction = unit.getNextWorkInstruction(inPulledDataBuilder._context);

                if (workInstruction == null) {
                    LOGGER.error(String.format("Container %s in the pull message has no valid work instruction", eqid));
                    continue;
                }
                _pulledWorkInstructions.add(workInstruction.getKeyHolder());

            }
        }

        /**
         * @return An unmodifiable list of the replicated units that the ITV was dispatched to handle.
         */
        @NotNull
        public List<IUnit> getDispatchedUnits() {
            return Collections.unmodifiableList(_dispatchedUnits);
        }

        /**
         * @return A replicated work assignment with no WI's within.
         */
        @NotNull
        public WorkAssignment getDispatchedWorkAssignment() {
            return _dispatchedWorkAssignment;
        }

        /**
         * @return The pulled work instruction as an unmodifiable holder (for reuse)
         */
        @NotNull
        public List<IKeyHolder<WorkInstruction>> getPulledWorkInstructions() {
            return Collections.unmodifiableList(_pulledWorkInstructions);
        }

        @NotNull
        public HasTrailer getTrailerStatus() {
            return _trailerStatus;
        }

        @NotNull
        public String getChassisId() {
            // A missing chassis id is reported as an empty string, never as null.
            return  _chassisId != null ? _chassisId : "";
        }

        @NotNull
        public CheNaturalKey getChe() {
            return _itvName;
        }

        @NotNull
        public List<IUnit> getPulledUnits() {
            return Collections.unmodifiableList(_pulledUnits);
        }
    }

    private static final Logger LOGGER = Logger.getLogger(HandlePulledSwapNotAllowedEvent.class);
}
