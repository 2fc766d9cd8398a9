/*
 * Captures one pull transaction: which CHE pulled, what it was dispatched to do, which units it
 * actually pulled, and what trailer or chassis the pull implies. getPulledData wraps the CHE key,
 * the pulled unit ids and the context in a private builder, whose build runs the PulledData
 * constructor inside a read action and returns the result. The constructor resolves the CHE and
 * its current work assignment and records the dispatched units. It then resolves each pulled id as
 * a container, or else as a TBD unit, and derives the trailer status and chassis id. Fields are
 * set only in the constructor, and the list getters return unmodifiable views.
 */
package com.talbero.ecn4.model.impl;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.model.api.IUnit;
import com.talbero.xpscache.constants.HasTrailer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class PulledData {

    /**
     * The builder class that has all data from the pull transaction: the unit ids sent with the pull
     * and the che that did the pull.
     *
     */
    private static class PulledDataBuilder {
        @NotNull private final CheNaturalKey _itvName;
        @NotNull private final List<String> _unitKeys;

        @NotNull private final IEcn4Context _context;

        /**
         * constructor.
         *
         * @param inItvName      the itv that did the pull.
         * @param inUnitKeys     list of unit ids sent by the CHE when pulling.
         * @param inEcn4Context  context for the tx.
         */
        private PulledDataBuilder(@NotNull CheNaturalKey inItvName, @NotNull List<String> inUnitKeys,
                                  @NotNull IEcn4Context inEcn4Context) {
            _itvName = inItvName;
            _unitKeys = inUnitKeys;
            _context = inEcn4Context;
        }

        private PulledData build() {
            // The constructor runs inside an anonymous read action on the builder's context, with
            // the builder itself passed in as the source of the CHE key, unit ids and context.
            AbstractAction<PulledData> action = new AbstractReadAction<PulledData>(_context) {
                @Override
                protected void run(ActionResult<PulledData> inResult) {
                    inResult.setResultValue(new PulledData(PulledDataBuilder.this));
                }
            };
            ActionResult<PulledData> retVal = action.execute();
            // Called before getResultValue, so any exception recorded in the result is checked
            // ahead of the null-value check below.
            retVal.throwExceptionIfExists();
            PulledData pulledData = retVal.getResultValue();
            // A null result value is logged and turned into an IllegalArgumentException rather
            // than returned.
            if (pulledData == null) {
                LOGGER.error("No work instructions were found during container pull");
                throw new IllegalArgumentException("No work Instructions were found during container pull.");
            }
            return pulledData;
        }

        @NotNull
        public List<String> getUnitKeys() {
            // Read-only view over the caller's list, which the builder stores without copying, so
            // later changes to that list show through.
            return Collections.unmodifiableList(_unitKeys);
        }

        @NotNull
        public CheNaturalKey getItvName() {
            return _itvName;
        }

        @NotNull
        public IEcn4Context getContext() {
            return _context;
        }
    }

    /**
     * Throws IllegalArgumentException for an unknown CHE, for a CHE without a current work
     * assignment, or for a null result, and otherwise never returns null.
     */
    @NotNull
    public static PulledData getPulledData(@NotNull CheNaturalKey inItvName,
                                           @NotNull List<String> inUnitKeys,
                                           @NotNull IEcn4Context inContext) {
        PulledDataBuilder pulledDataBuilder =
            new PulledDataBuilder(inItvName, inUnitKeys, inContext);
        return pulledDataBuilder.build();
    }

    @NotNull private final CheNaturalKey _itvName;

    /**
     * Units of the dispatched work instructions at the time of transition.
     */
    @NotNull private final List<IUnit> _dispatchedUnits;

    /**
     * The dispatched WAss object at the time of transition.
     */
    @NotNull private final WorkAssignment _dispatchedWorkAssignment;

    /**
     * Work instructions of the pulled units.
     */
    @NotNull private final List<IKeyHolder<WorkInstruction>> _pulledWorkInstructions;
    /**
     * Units named in the pull message.
     */
    @NotNull private final List<IUnit> _pulledUnits;

    /**
     * Does the pull need to check the trailer or does it have the correct trailer
     */
    private HasTrailer _trailerStatus;
    //chassis ID should not be null if trailerStats has a specific trailer

    /**
     * what chassis is the container we are pulling on (if valid)
     */
    private String _chassisId;

    private static final Logger LOGGER = Logger.getLogger(PulledData.class);

    /**
     * Fails with IllegalArgumentException when the CHE key resolves to nothing or the CHE has no
     * current work assignment. After those checks, pulled ids that cannot be resolved are logged
     * and skipped rather than failing the whole pull.
     */
    private PulledData(@NotNull PulledDataBuilder inPulledDataBuilder) {
        _itvName = inPulledDataBuilder.getItvName();
        CheHandler cheHandler = new CheHandler(inPulledDataBuilder.getContext());
        Che itv = cheHandler.getCheByNaturalKey(_itvName);
        if (itv == null) {
            throw new IllegalArgumentException(
                    String.format("Itv %s in pull transition is invalid", inPulledDataBuilder.getItvName()));
        }
        WorkAssignment dispatchedWorkAssignment = itv.getCurrentWorkAssignment(inPulledDataBuilder.getContext());
        if (dispatchedWorkAssignment == null) {
            throw new IllegalArgumentException(
                    String.format("Itv %s has no workAssignment", itv.toLogString()));
        }
        List<WorkInstruction> workInstructions = dispatchedWorkAssignment.getWorkInstructions(inPulledDataBuilder.getContext());
        // One entry per work instruction of the current assignment, in instruction order, so a
        // unit shared by two instructions appears twice.
        _dispatchedUnits = new ArrayList<>();
        for (WorkInstruction workInstruction : workInstructions) {
            IUnit unit = workInstruction.getUnit();
            _dispatchedUnits.add(DomainObjectHandler.replicate(unit, 0));
        }
        _dispatchedWorkAssignment = DomainObjectHandler.replicate(dispatchedWorkAssignment, 0);

        _pulledWorkInstructions = new ArrayList<>();
        _pulledUnits = new ArrayList<>();
        // Starts as HAS_A_TRAILER with no chassis id. Only a chassis-like container, or the first
        // container that carries a chassis, moves the status to HAS_SPECIFIC_TRAILER.
        _trailerStatus = HasTrailer.HAS_A_TRAILER;
        _chassisId = null;
        ContainerHandler containerHandler = new ContainerHandler(inPulledDataBuilder.getContext());
        TbdUnitHandler tbdUnitHandler = new TbdUnitHandler(inPulledDataBuilder.getContext());
        // Ids are processed in the given order, and that order decides the chassis id. For pulled
        // containers A on chassis X then B on chassis Y, A sets HAS_SPECIFIC_TRAILER with X. B is
        // then ignored because the status is no longer HAS_A_TRAILER. A later chassis-like
        // container C would still overwrite the id with C's own equipment id.
        for (String eqid : inPulledDataBuilder.getUnitKeys()) {
            ContainerNaturalKey containerNaturalKey = ContainerNaturalKey.get(eqid);
            IUnit unit;
            Container container = containerHandler.getContainerByNaturalKey(containerNaturalKey);
            if (container != null) {
                unit = container;
                if (container.isChassisLike()) {
                    // Takes the first dispatched unit as a Container; it is treated as not a
                    // chassis if the assignment has no work instructions or its first unit is
                    // not a Container.
                    IUnit dispatchedUnit = _dispatchedUnits.isEmpty() ? null : _dispatchedUnits.get(0);
                    Container dispatchedContainer = dispatchedUnit instanceof Container ? (Container) dispatchedUnit : null;
                    // The comparison with the dispatched chassis affects only logging. A mismatch,
                    // or an assignment with other than one instruction, is logged and processing
                    // continues.
                    if (dispatchedContainer != null && dispatchedContainer.isChassisLike()) {
                        if (dispatchedContainer.equals(container)) {
                            if (LOGGER.isDebugEnabled()) {
                                LOGGER.debug(String.format("dispatched to housekeeping chassis %s, detected correct pull of %s", dispatchedContainer.toLogString(), container.toLogString()));
                            }

                        } else {
                            if (LOGGER.isDebugEnabled()) {
                                LOGGER.debug(String.format("dispatched to housekeeping chassis %s, but pulled %s attempting chassis swap", dispatchedContainer.toLogString(), container.toLogString()));
                            }

                            if (workInstructions.size() != 1) {
                                LOGGER.error(String.format("dispatched wrong size WI for housekeeping move, should be one %s", workInstructions.toString()));
                            }
                        }
                    }
                    // Overwrites any chassis set by an earlier pulled id, so the last chassis-like
                    // container in the list decides the chassis id.
                    _trailerStatus = HasTrailer.HAS_SPECIFIC_TRAILER;
                    _chassisId = container.getEquipmentId();
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug(String.format("%s is a chassis %s - setting HAS_SPECIFIC_TRAILER", container.toLogString(), _chassisId));
                    }
                }
                //not a chassis
                else if (StringUtils.isEmpty(container.getChassis())) {
                    //leave non specific
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug(String.format("%s has null chassis - therefore using non specific trailer", container.toLogString()));
                    }
                } else if (HasTrailer.HAS_A_TRAILER.equals(_trailerStatus)) {
                    // Reached only for a non-chassis container that has a chassis while the status
                    // is still HAS_A_TRAILER, so the first such container fixes the chassis id.
                    _trailerStatus = HasTrailer.HAS_SPECIFIC_TRAILER;
                    _chassisId = container.getChassis();
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug(String.format("%s is on chassis %s - setting HAS_SPECIFIC_TRAILER", container.toLogString(), _chassisId));
                    }
                }
            } else {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(String.format("Container %s in the pull message is not valid, trying tbd unit", eqid));
                }
                // Ids not found as containers are looked up as TBD units. If that also fails, the
                // id is skipped and appears in neither pulled list.
                TbdUnitNaturalKey tbdUnitNaturalKey = TbdUnitNaturalKey.get(eqid);
                unit = tbdUnitHandler.getTbdUnitByNaturalKey(tbdUnitNaturalKey);
                if (unit == null) {
                    LOGGER.error(String.format("tbdUnit %s in the pull message is not valid",
                            tbdUnitNaturalKey));
                    continue;
                }
            }

            // The unit is recorded before its work instruction is checked. A unit with no next
            // work instruction is therefore in the pulled units but not in the pulled work
            // instructions, so the two lists can differ in length and are not index-aligned.
            _pulledUnits.add(DomainObjectHandler.replicate(unit, 0));
            WorkInstruction workInstruction = unit.getNextWorkInstruction(inPulledDataBuilder.getContext());
            if (workInstruction == null) {
                LOGGER.error(String.format("Container %s in the pull message has no valid work instruction", eqid));
                continue;
            }
            _pulledWorkInstructions.add(workInstruction.getKeyHolder());
        }
    }

    @NotNull
    public List<IUnit> getDispatchedUnits() {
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
        // Returns an empty string instead of null when no chassis was found. For example, this
        // happens when every pulled container has an empty chassis and none is chassis-like.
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
