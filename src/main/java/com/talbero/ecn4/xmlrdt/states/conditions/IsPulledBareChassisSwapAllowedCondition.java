/*
 * Decides for a state machine whether a pull transition may go ahead. accept reads the ECN4
 * context and the RDT message from the state context. It collects equipment ids from the message
 * units, falls back to chassis ids on CHE positions, and falls back again to a bare chassis found
 * at the PDS pull position. Those ids go to PulledDataBuilder, whose read action builds a
 * PulledData holding the ITV's dispatched units and the pulled units with their next work
 * instructions. The transition is accepted when the single pulled container matches the single
 * dispatched one by key, or when isSwappable finds that ChassisOperations reports the pulled
 * container as a valid swap. Missing context, message, CHE or assignment raises
 * IllegalArgumentException rather than returning false.
 */
package com.talbero.ecn4.xmlrdt.states.conditions;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.model.api.IUnit;
import com.talbero.ecn4.model.impl.ChassisOperations;
import com.talbero.ecn4.model.impl.Che;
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
import com.talbero.ecn4.xmlrdt.impl.StateRequestAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtChe;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtContainer;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtContainerPosition;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtError;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtErrorCode;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtHelper;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtMessageWrapper;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtPosition;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtUnit;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.ecn4.xmlrdt.states.XmlRdtStateTransitionException;
import com.talbero.xpscache.constants.HasTrailer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This condition is applied to pull transitions. It tells the transition that it should be allowed to occur if the
 * pulled container is the dispatched one, or a chassis that can be swapped with the currently dispatched work
 * instruction.
 */
public class IsPulledBareChassisSwapAllowedCondition extends AbstractStateTransitionCondition {

    /**
     * Builds the pulled data inside a read action.
     */
    private class PulledDataBuilder {

        /**
         * Key of the ITV whose current work assignment defines the dispatched side of the
         * comparison.
         */
        @NotNull
        private final CheNaturalKey _itvName;
        /**
         * Equipment ids gathered by accept, in message order; each is resolved first as a
         * container and then as a TBD unit.
         */
        @NotNull
        private final List<String> _unitKeys;
        @NotNull
        private final IEcn4Context _context;

        /**
         * Only stores the inputs; no lookup happens until build is called.
         */
        private PulledDataBuilder(@NotNull CheNaturalKey inItvName, @NotNull List<String> inUnitKeys, @NotNull IEcn4Context inEcn4Context) {
            _itvName = inItvName;
            _unitKeys = inUnitKeys;
            _context = inEcn4Context;
        }

        /**
         * Constructs PulledData inside an AbstractReadAction so that all handler lookups in its
         * constructor run within that action. Any failure recorded in the ActionResult, such as
         * the IllegalArgumentException for an unknown ITV, is rethrown by throwExceptionIfExists
         * before the value is read.
         */
        private PulledData build() {
            AbstractAction<PulledData> action = new AbstractReadAction<PulledData>(_context) {

                @Override
                protected void run(ActionResult<PulledData> inResult) {
                    // PulledDataBuilder.this hands the enclosing builder to the constructor, which
                    // reads its ITV key, unit keys and context directly.
                    inResult.setResultValue(new PulledData(PulledDataBuilder.this));
                }
            };

            ActionResult<PulledData> retVal = action.execute();
            retVal.throwExceptionIfExists();
            PulledData pulledData = retVal.getResultValue();
            // A null result after a successful action is reported as a missing work instruction,
            // so callers never receive null.
            if (pulledData == null) {
                throw new IllegalArgumentException("No work Instructions were found during container pull.");
            }
            return pulledData;
        }
    }


    /**
     * Holds the dispatched and pulled sides captured in one read action. All fields are set in the
     * constructor; only the trailer status and chassis id change while the pulled-unit loop runs.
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
         * Starts as HAS_A_TRAILER and moves to HAS_SPECIFIC_TRAILER when a pulled unit is
         * chassis-like or a pulled container sits on a chassis.
         */
        private HasTrailer _trailerStatus;
        /**
         * Stays null until a chassis is identified; getChassisId turns null into an empty string.
         */
        private String _chassisId;

        /**
         * Throws IllegalArgumentException when the ITV key is unknown or the ITV has no current
         * work assignment. Both errors surface through build.
         */
        private PulledData(@NotNull PulledDataBuilder inPulledDataBuilder) {
            _itvName = inPulledDataBuilder._itvName;
            CheHandler cheHandler = new CheHandler(inPulledDataBuilder._context);
            Che itv = cheHandler.getCheByNaturalKey(_itvName);
            if (itv == null) {
                throw new IllegalArgumentException(String.format("Itv %s in pull transition is invalid", inPulledDataBuilder._itvName));
            }
            WorkAssignment dispatchedWorkAssignment = itv.getCurrentWorkAssignment(inPulledDataBuilder._context);
            if (dispatchedWorkAssignment == null) {
                throw new IllegalArgumentException(String.format("Itv %s has " +
                                "no workAssignment",
                        itv.toLogString()));
            }
            // Dispatched units keep the work-instruction order, so index 0 is the unit that the
            // housekeeping and swap checks compare against.
            final List<WorkInstruction> workInstructions = dispatchedWorkAssignment.getWorkInstructions(inPulledDataBuilder._context);
            _dispatchedUnits = new ArrayList<IUnit>();
            for (WorkInstruction workInstruction : workInstructions) {
                IUnit unit = workInstruction.getUnit();
                // Each unit is stored through DomainObjectHandler.replicate with depth 0, as is
                // the work assignment below.
                _dispatchedUnits.add(DomainObjectHandler.replicate(unit, 0));
            }

            _dispatchedWorkAssignment = DomainObjectHandler.replicate(dispatchedWorkAssignment, 0);
            _pulledWorkInstructions = new ArrayList<IKeyHolder<WorkInstruction>>();
            _pulledUnits = new ArrayList<>();
            // Reset for every construction, so the trailer result depends only on this pull's unit
            // keys.
            _trailerStatus = HasTrailer.HAS_A_TRAILER;
            _chassisId = null;
            ContainerHandler containerHandler = new ContainerHandler(inPulledDataBuilder._context);
            TbdUnitHandler tbdUnitHandler = new TbdUnitHandler(inPulledDataBuilder._context);
            // Ids that resolve to neither a container nor a TBD unit are skipped after an error
            // log. This is why _pulledUnits can be shorter than the key list.
            for (String eqid : inPulledDataBuilder._unitKeys) {
                ContainerNaturalKey containerNaturalKey = ContainerNaturalKey.get(eqid);
                Container container = containerHandler.getContainerByNaturalKey(containerNaturalKey);
                IUnit unit;

                if (container != null) {
                    unit = container;
                    // A chassis-like pulled unit is compared with the first dispatched unit only
                    // when that unit is also a chassis-like container. The comparison only logs;
                    // it never rejects here.
                    if (container.isChassisLike()) {
                        // we dispatched a housekeeping work instruction to a chassis on the truck. Is that the one we are pulling?
                        IUnit dispatchedUnit = _dispatchedUnits.isEmpty() ? null : _dispatchedUnits.get(0);
                        // A dispatched unit that is not a container is treated as absent, so the
                        // housekeeping comparison is skipped.
                        Container dispatchedContainer = dispatchedUnit != null && dispatchedUnit.isAContainer() ? (Container) dispatchedUnit : null;
                        if (dispatchedContainer != null && dispatchedContainer.isChassisLike()) {
                            if (dispatchedContainer.equals(container)) {
                                if (LOGGER.isDebugEnabled()) {
                                    LOGGER.debug(String.format("dispatched to housekeeping chassis %s, detected correct pull of %s", dispatchedContainer.toLogString(), container.toLogString()));
                                }
                            } else { // pulling not what was asked
                                if (LOGGER.isDebugEnabled()) {
                                    LOGGER.debug(String.format("dispatched to housekeeping chassis %s, but pulled %s attempting chassis swap", dispatchedContainer.toLogString(), container.toLogString()));
                                }
                                // With several dispatched instructions this swap only logs an
                                // error. isSwappable later rejects any case with more than one
                                // dispatched unit.
                                if (workInstructions.size() != 1) {
                                    LOGGER.error(String.format("dispatched wrong size WI for housekeeping move, should be one %s", workInstructions.toString()));
                                }
                            }
                        }
                        // A chassis always sets the specific trailer and overwrites a chassis id
                        // taken from an earlier container. For example, keys [C1 on chassis X,
                        // chassis Y] end with status HAS_SPECIFIC_TRAILER and chassis id Y.
                        _trailerStatus = HasTrailer.HAS_SPECIFIC_TRAILER;
                        _chassisId = container.getEquipmentId(); // may differ from the dispatched container if this is a trailer swap
                        if (LOGGER.isDebugEnabled()) {
                            LOGGER.debug(String.format("%s is a chassis %s - setting HAS_SPECIFIC_TRAILER",
                                    container.toLogString(), _chassisId));
                        }
                    } else if (container.getChassis().isEmpty()) {
                        if (LOGGER.isDebugEnabled()) {
                            LOGGER.debug(String.format("%s has null chassis - therefore using non specific trailer",
                                    container.toLogString()));
                        }
                        // trailerStatus remains as HAS_A_TRAILER
                    } else {
                        // trailer check
                        if (HasTrailer.HAS_A_TRAILER.equals(_trailerStatus)) {
                            // Only the first container carrying a chassis sets the id while the
                            // status is still HAS_A_TRAILER. For example, keys [C1 on X, C2 on Z]
                            // keep chassis id X.
                            _trailerStatus = HasTrailer.HAS_SPECIFIC_TRAILER;
                            _chassisId = container.getChassis();
                            if (LOGGER.isDebugEnabled()) {
                                LOGGER.debug(String.format("%s is on chassis %s - setting HAS_SPECIFIC_TRAILER",
                                        container.toLogString(), _chassisId));
                            }
                        }
                    }
                } else {
                    // An id that is not a known container may still name a TBD unit, so that
                    // lookup is tried next.
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug(String.format("Container %s in the pull message is not valid, trying tbd unit", eqid));
                    }
                    TbdUnitNaturalKey tbdUnitNaturalKey = TbdUnitNaturalKey.get(eqid);
                    unit = tbdUnitHandler.getTbdUnitByNaturalKey(tbdUnitNaturalKey);
                    if (unit == null) {
                        LOGGER.error(String.format("tbdUnit %s in the pull message is not valid", tbdUnitNaturalKey));
                        // The unresolved id adds neither a unit nor a work instruction.
                        continue;
                    }
                }
                // The unit is recorded before its work instruction is checked. A unit without a
                // next instruction is still counted among the pulled units.
                _pulledUnits.add(DomainObjectHandler.replicate(unit, 0));
                // The pulled side is represented by each unit's next work instruction, held by its
                // key holder rather than the instruction object.
                WorkInstruction workInstruction = unit.getNextWorkInstruction(inPulledDataBuilder._context);
                if (workInstruction == null) {
                    LOGGER.error(String.format("Container %s in the pull message has no valid work instruction", eqid));
                    // Skipping here means getPulledWorkInstructions can be shorter than
                    // getPulledUnits, for example one pulled unit with zero instructions.
                    continue;
                }
                _pulledWorkInstructions.add(workInstruction.getKeyHolder());
            }

        }

        @NotNull
        public List<IUnit> getDispatchedUnits() {
            // Returns a read-only view; the other list getters below behave the same way.
            return Collections.unmodifiableList(_dispatchedUnits);
        }

        @NotNull
        public WorkAssignment getDispatchedWorkAssignment() {
            return _dispatchedWorkAssignment;
        }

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
            // Callers receive an empty string when no chassis was identified.
            return _chassisId != null ? _chassisId : "";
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

    /**
     * This is called by state machine to determine if the pulled container is the dispatched one or a chassis that
     * can swap with the currently dispatched work instruction.
     */
    @Override
    public boolean accept(@NotNull StateId inFrom, @NotNull StateId inTo, @NotNull IStateContext inStateContext) {
        // The CONTEXT and MESSAGE request attributes must both be set by the state machine; a
        // missing one is an IllegalArgumentException, not a rejection.
        IEcn4Context context = (IEcn4Context) inStateContext.getRequestAttribute(StateRequestAttributeKey.CONTEXT);
        if (context == null) {
            throw new IllegalArgumentException("State context does not have a valid CONTEXT attribute");
        }
        XmlRdtMessageWrapper message = (XmlRdtMessageWrapper) inStateContext.getRequestAttribute(StateRequestAttributeKey.MESSAGE);
        if (message == null) {
            throw new IllegalArgumentException("State context does not have a valid MESSAGE attribute");
        }
        // The CHE element is required because the PDS position and container data below are read
        // from it.
        if (message.getChe() == null) {
            throw new IllegalArgumentException("Cannot pull when the CHE tag information has not been supplied.");
        }
        CheNaturalKey itvName = message.getCheName();
        if (itvName == null) {
            throw new IllegalArgumentException("Cannot pull when the CHE name has not been supplied.");
        }

        XmlRdtMessageWrapper messageWrapper = (XmlRdtMessageWrapper) inStateContext.getRequestAttribute(StateRequestAttributeKey.MESSAGE);
        if (messageWrapper == null) {
            throw new IllegalArgumentException("State context does not have a valid MESSAGE attribute");
        }
        String formId = messageWrapper.getFormId();
        // A blank form id marks the message as a PDS message.
        boolean isPdsMessage = StringUtils.isBlank(formId);
        if (!isPdsMessage) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("No PDS message found %s ", isPdsMessage));
            }
        }
        List<XmlRdtUnit> xmlRdtUnits = message.getUnits();   // container list
        CheHandler cheHandler = new CheHandler(context);
        // The CHE is looked up from the message's CHE element;
        // handlePDSPullChassisRequestByPosition uses it for logging and for the user message on
        // NO_SLOT.
        Che itv = cheHandler.getChe(message.getChe());
        // The PDS chassis is resolved before the unit keys are built so it can serve as a fallback
        // in the two checks further down.
        String chassisIdFromPDS = handlePDSPullChassisRequestByPosition(message.getChe(), context, itv);
        // Find the candidate unit.  There should be only one
        List<String> unitKeys = new ArrayList<>();
        // Units with a blank equipment id are ignored, so a message whose units are all blank
        // leaves unitKeys empty.
        for (XmlRdtUnit xmlRdtUnit : xmlRdtUnits) {
            if (StringUtils.isNotBlank(xmlRdtUnit.getEquipmentId())) {
                unitKeys.add(xmlRdtUnit.getEquipmentId());
            }
        }
        List<XmlRdtPosition> xmlRdtPositions = message.getChePositions();
        // Used only when no unit carries an id. Each position chassis id that is itself a known
        // container key is added directly; otherwise every container mounted on that chassis is
        // added instead.
        if (unitKeys.isEmpty()) {
            for (XmlRdtPosition position : xmlRdtPositions) {
                String chassisID = position.getChassisID();
                if (StringUtils.isNotBlank(chassisID)) {
                    assert chassisID != null;
                    if (ChassisOperations.getContainerFromNaturalKey(ContainerNaturalKey.get(chassisID), context) != null) {
                        unitKeys.add(chassisID);
                    } else {
                        List<Container> containerList = ChassisOperations.getContainersFromChassis(chassisID, context);
                        for (Container container : containerList) {
                            unitKeys.add(container.getEquipmentId());
                        }
                    }
                }
            }
        }

        // Appends the PDS chassis when the first unit is blank, even if position chassis ids were
        // added above. For example, units [blank], position chassis CH1 known as a container, and
        // PDS chassis CH2 give unitKeys [CH1, CH2].
        if (!xmlRdtUnits.isEmpty() && StringUtils.isBlank(xmlRdtUnits.get(0).getEquipmentId()) && StringUtils.isNotBlank(chassisIdFromPDS)) {
            unitKeys.add(chassisIdFromPDS);
        }
        boolean isTrailerAttached = itv.getCheECState().isTrailerAttached();
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("check the trailer status %s for the che %s", isTrailerAttached, itv.toLogString()));
        }
        // The last fallback applies when nothing else produced a key, typically a message without
        // units. For example, units [], no position chassis and PDS chassis CH2 give [CH2]. When
        // the previous check already added the chassis the list is non-empty, so it is not added
        // twice.
        if (unitKeys.isEmpty() && StringUtils.isNotBlank(chassisIdFromPDS)) {
            unitKeys.add(chassisIdFromPDS);
        }
        // Builds the snapshot in a read action; an unknown ITV or a missing work assignment throws
        // from here.
        PulledData pulledData = getPulledData(itvName, unitKeys, context);
        // An exact match between the pulled and dispatched container accepts the transition before
        // any swap rules are evaluated.
        boolean isDispatchedAndPulledSame = isPullingDispatchedEquipment(pulledData, context);
        if(isDispatchedAndPulledSame) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("Pulled and dispatched containers the same"));
            }
            return true;
        }
        // Otherwise the transition is accepted only if the pulled container may replace the
        // dispatched job.
        boolean isSwappAllowed = isSwappable(pulledData, context);
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("validate for swappable  %s ", isSwappAllowed));
        }
        return isSwappAllowed;
    }



    /**
     * Uses the same guards as isPullingDispatchedEquipment: at most one pulled instruction,
     * exactly one dispatched unit, at least one pulled unit, and both first units must be
     * containers. Only then does it ask ChassisOperations whether the pulled container can take
     * over the truck's pull job.
     */
    private boolean isSwappable(PulledData inPulledData, IEcn4Context inContext) {
        if (inPulledData.getPulledWorkInstructions().size() > 1) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(".... pulling more than one WI, not swapping to housekeeping");
            }
            return false;
        }
        if (inPulledData.getDispatchedUnits().isEmpty()) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(".... not dispatched any WI, not chassis housekeeping");
            }
            return false;
        } else if (inPulledData.getDispatchedUnits().size() > 1) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("....dispatched more than 1 WI, not dispatched chassis housekeeping move");
            }
            return false;
        }

        if (inPulledData.getPulledUnits().size() == 0) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("....No units to pull, nothing to swap");
            }
            return false;
        }

        // Only the first pulled unit is considered; any further pulled units are ignored here.
        IUnit unitToSwap = inPulledData.getPulledUnits().get(0);
        Container pulledContainer = unitToSwap.isAContainer() ? (Container) unitToSwap : null;
        IUnit dispatchedUnit = inPulledData.getDispatchedUnits().get(0);
        Container dispatchedContainer = dispatchedUnit.isAContainer() ? (Container) dispatchedUnit : null;
        if (pulledContainer == null) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("....No container pull, nothing to swap");
            }
            return false;
        }
        if (dispatchedContainer == null) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("....No intended container, nothing to swap");
            }
            return false;
        }

        // The carrying CHE is looked up again by its key, outside the snapshot read action.
        Che carryChe = ChassisOperations.getCheFromNaturalKey(inPulledData.getChe(), inContext);
        if (dispatchedContainer.equalsByKey(pulledContainer)) {
            if (LOGGER.isDebugEnabled())  {
                LOGGER.debug("....Pulling dispatched container, nothing to swap");
            }
            // For a chassis-like container this may throw IllegalStateException when another CHE
            // has the chassis attached; otherwise the method still returns false.
            isChassisPulledAttachedAllowed(inContext, carryChe, pulledContainer);
            return false;
        }
        // dispatched something else
        XmlRdtError xmlRdtError = ChassisOperations.getIsTruckPullJobSwappable(pulledContainer, carryChe, inContext);
        // Only an error id equal to XmlRdtErrorCode.OK allows the swap; any other code rejects the
        // transition.
        if (XmlRdtErrorCode.OK.getId() != xmlRdtError.getId()) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("trailer %s not valid for pull ", pulledContainer.getEquipmentId()));
            }
            return false;
        }
        return true;
    }

    /**
     * Returns false when there is no carrying CHE and true for any non-chassis container. For a
     * chassis attached to another CHE it logs a TRAILER_INVALID_ALREADY_BEING_USED error naming
     * that CHE, then throws IllegalStateException with the same message.
     */
    private boolean isChassisPulledAttachedAllowed(@NotNull IEcn4Context inContext, @Nullable Che inCarryChe, @NotNull Container inPulledContainer) throws IllegalStateException {
        if (inCarryChe == null) {
            LOGGER.warn("....No che pull, nothing to swap, also something is wrong");
            return false;
        }
        if (inPulledContainer.isChassisLike()) {
            // A non-null key identifies the other CHE holding this chassis, which blocks the pull.
            CheNaturalKey cheNaturalKey = getOtherCheAttachedToChassis(inContext, inPulledContainer, inCarryChe);
            if (cheNaturalKey != null) {
                XmlRdtStateTransitionException errorMsg = new XmlRdtStateTransitionException(
                        XmlRdtError.create(XmlRdtErrorCode.TRAILER_INVALID_ALREADY_BEING_USED, null, inPulledContainer.getNaturalKey(), cheNaturalKey)
                        , true);
                LOGGER.error(errorMsg.getMessage(), errorMsg);
                throw new IllegalStateException(errorMsg.getMessage());
            }
        }
        return true;
    }

    @Nullable
    private CheNaturalKey getOtherCheAttachedToChassis(IEcn4Context inContext, Container inPulledContainer, Che inCarryChe) {
        AbstractAction<CheNaturalKey> abstractAction = new AbstractReadAction<CheNaturalKey>(inContext) {

            @Override
            protected void run(ActionResult<CheNaturalKey> inResult) {
                CheNaturalKey cheNaturalKey = ChassisOperations.otherCheAttachedToChassis(inCarryChe, inPulledContainer.getNaturalKey(), inContext);
                inResult.setResultValue(cheNaturalKey);
            }
        };

        ActionResult<CheNaturalKey> actionResult = abstractAction.execute();
        actionResult.throwExceptionIfExists();
        return actionResult.getResultValue();
    }


    @NotNull
    private PulledData getPulledData(@NotNull CheNaturalKey inItvName, @NotNull List<String> inUnitKeys, @NotNull IEcn4Context inContext) {
        PulledDataBuilder pulledDataBuilder = new PulledDataBuilder(inItvName, inUnitKeys, inContext);
        return pulledDataBuilder.build();
    }


    @Nullable
    protected String handlePDSPullChassisRequestByPosition(XmlRdtChe inXmlRdtChe, IEcn4Context inContext, @NotNull Che inChe) {

        List<XmlRdtPosition> xmlRdtPositions = inXmlRdtChe.getPositions();
        List<XmlRdtContainer> xmlContainerList = inXmlRdtChe.getContainers();
        if (xmlRdtPositions.isEmpty() && LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("Pull message did not contain che position %s elements", xmlRdtPositions));
        }
        if (xmlContainerList.isEmpty() && LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("Pull message did not contain container position %s elements", xmlContainerList));
        }

        // Empty lists yield null here, which feeds the null-position check inside the read action.
        final XmlRdtContainer xmlRdtContainer = (!xmlContainerList.isEmpty()) ? xmlContainerList.get(0) : null;
        final XmlRdtPosition xmlRdtPosition = !xmlRdtPositions.isEmpty() ? xmlRdtPositions.get(0) : null;
        final XmlRdtContainerPosition xmlRdtContainerPosition = xmlRdtContainer != null ? xmlRdtContainer.getPosition() : null;
        final String chePositionValue = (xmlRdtPosition != null) ? xmlRdtPosition.getPositionName() : null;
        final String containerPositionValue = (xmlRdtContainerPosition != null) ? xmlRdtContainerPosition.getPositionName() : null;
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("che position value %s and container position value %s in PDS pull message", chePositionValue, containerPositionValue));
        }
        AbstractAction<String> readAction = new AbstractReadAction<String>(inContext) {

            @Override
            protected void run(ActionResult<String> inResult) {
                if (chePositionValue == null && containerPositionValue == null) {
                    LOGGER.warn(String.format("PDS pull on %s has null position", inChe.toLogString()));
                    inResult.setResultValue(null);
                    return;
                }

                // When both positions are present the CHE position wins; the container position is
                // used only when the CHE position is null.
                String positionName = (chePositionValue != null) ? chePositionValue : containerPositionValue;
                if (positionName.isEmpty()) {
                    LOGGER.warn(String.format("PDS pull on %s has empty position value", inChe.toLogString()));
                    inResult.setResultValue(null);
                    return;
                }

                // matches() requires the whole position name to fit NO_SLOT_PATTERN, not just a
                // part of it.
                final Matcher m = EcOperations.NO_SLOT_PATTERN.matcher(positionName);
                if (m.matches()) {
                    if (LOGGER.isInfoEnabled()) {
                        LOGGER.info("Cannot resolve chassis from NO_SLOT");
                    }
                    inResult.setResultValue(null);
                    // The INVALID_YARD_POSITION message is attached to the CHE's key so the
                    // operator sees why no chassis was resolved, while the method still returns
                    // null.
                    XmlRdtHelper.setUserMessage(inChe.getNaturalKey(), XmlRdtError.create(XmlRdtErrorCode.INVALID_YARD_POSITION, null, positionName), inContext);
                    return;
                }

                EcOperations ecOperations = new EcOperations(inContext);
                // Only a name that passes isValidYardSlotPosition is used to search for a chassis.
                if (!ecOperations.isValidYardSlotPosition(positionName)) {
                    LOGGER.error(String.format("%s is a invalid yard slot", positionName));
                    inResult.setResultValue(null);
                    return;
                }
                // Takes the first bare chassis at the slot; any other bare chassis at the same
                // position is not considered.
                Container bareChassis = ChassisOperations.getFirstBareChassisFromPosition(positionName, inContext);
                if (bareChassis == null) {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug(String.format("PDS pull from location %s no chassis found ", positionName));
                    }
                    inResult.setResultValue(null);
                    return;
                }
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(String.format("PDS pull from location %s found one chassis %s ", positionName, bareChassis.getEquipmentId()));
                }
                inResult.setResultValue(bareChassis.getEquipmentId());
            }
        };
        ActionResult<String> actionResult = readAction.execute();
        actionResult.throwExceptionIfExists();
        String retval = actionResult.getResultValue();
        return retval;
    }

    /**
     * Returns true only when exactly one unit was dispatched, at most one work instruction was
     * pulled, and the first pulled unit and the dispatched unit are containers equal by key. Every
     * other case returns false so that accept goes on to the swap check.
     */
    private boolean isPullingDispatchedEquipment(PulledData inPulledData, IEcn4Context inContext) {
        if (inPulledData.getPulledWorkInstructions().size() > 1) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(".... pulling more than one WI, not swapping to housekeeping");
            }
            return false;
        }
        if (inPulledData.getDispatchedUnits().isEmpty()) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(".... not dispatched any WI, not chassis housekeeping");
            }
            return false;
        } else if (inPulledData.getDispatchedUnits().size() > 1) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("....dispatched more than 1 WI, not dispatched chassis housekeeping move");
            }
            return false;
        }

        if (inPulledData.getPulledUnits().size() == 0) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("....No units to pull, nothing to swap");
            }
            return false;
        }

        IUnit unitToSwap = inPulledData.getPulledUnits().get(0);
        Container pulledContainer = unitToSwap.isAContainer() ? (Container) unitToSwap : null;
        IUnit dispatchedUnit = inPulledData.getDispatchedUnits().get(0);
        Container dispatchedContainer = dispatchedUnit.isAContainer() ? (Container) dispatchedUnit : null;
        if (pulledContainer == null) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("....No container pull, nothing to swap");
            }
            return false;
        }
        if (dispatchedContainer == null) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("....No intended container, nothing to swap");
            }
            return false;
        }
        if (dispatchedContainer.equalsByKey(pulledContainer)) {
            return true;
        }
        return false;
    }

    private static final Logger LOGGER = Logger.getLogger(IsPulledBareChassisSwapAllowedCondition.class);
}
