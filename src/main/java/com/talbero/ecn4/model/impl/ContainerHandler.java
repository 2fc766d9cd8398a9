/*
 * Looks up, filters and resolves containers and chassis units held in the in-memory model, which
 * it reaches through the context's mappers and named indexers, and updates a few container and
 * machine-state fields. Some lookups are direct filter passes over a mapper. Others run inside
 * read actions, whose ActionResult carries the value back and may rethrow a captured exception,
 * and many results are replicated through DomainObjectHandler before being returned. Natural-key
 * lookup is the shared building block for partial-key search, rehandling filters, chassis
 * resolution, geodetic resolution and the direct vessel load check. Slot lookups funnel into
 * resolveAllUnitsFromLocSlot, whose list the public chassis, container and primary-unit getters
 * then narrow. Inventory marking pairs a container update with a machine state update to
 * REHANDLING or WORKING.
 */
package com.talbero.ecn4.model.impl;

import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.geodetic.api.IGeodeticEntity;
import com.talbero.ecn4.geodetic.api.IGeodeticManager;
import com.talbero.ecn4.geodetic.api.IGeodeticMessenger;
import com.talbero.ecn4.geodetic.api.IGeodeticPosition;
import com.talbero.ecn4.geodetic.impl.GeodeticPosition;
import com.talbero.ecn4.mapper.api.ICheECStateMapper;
import com.talbero.ecn4.mapper.api.IContainerFilter;
import com.talbero.ecn4.mapper.api.IContainerMapper;
import com.talbero.ecn4.mapper.api.IWorkInstructionFilter;
import com.talbero.ecn4.mapper.api.IWorkInstructionMapper;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.impl.ContainerByContainerPositionIndexer;
import com.talbero.ecn4.memory.impl.ContainerByUnitComboIndexer;
import com.talbero.ecn4.memory.impl.ContainerNaturalKeyIndexer;
import com.talbero.ecn4.memory.impl.WorkInstructionByPositionIndexer;
import com.talbero.ecn4.model.api.IPositionable;
import com.talbero.ecn4.model.api.IStorage;
import com.talbero.ecn4.model.api.IStorageIndex;
import com.talbero.ecn4.model.api.IUnit;
import com.talbero.ecn4.model.api.LocOrientation;
import com.talbero.ecn4.util.DoubleValue;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.util.PositionHandler;
import com.talbero.ecn4.util.ValidationException;
import com.talbero.ecn4.xmlrdt.forms.XmlRdtPositionFormatType;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtChe;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtError;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtErrorCode;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtJposType;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtPosition;
import com.talbero.ecn4.xmlrdt.states.XmlRdtStateTransitionException;
import com.talbero.framework.util.time.TimeUtils;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.xpscache.constants.EqUnitRoleEnum;
import com.talbero.xpscache.yardmodel.api.IXpsYardBin;
import com.talbero.xpscache.yardmodel.api.IXpsYardBlock;
import com.talbero.xpscache.yardmodel.api.IXpsYardModel;
import com.talbero.xpscache.yardmodel.impl.AbstractXpsYardBin;
import com.talbero.xpscache.yardmodel.impl.XpsNonStackBlock;
import com.talbero.xpscache.yardmodel.impl.XpsYardModel;
import com.talbero.xpscache.yardmodel.impl.XpsYardStack;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static java.lang.String.format;

/**
 * Declares no instance fields of its own. Every method works through the inherited _context, or
 * through an explicit context argument, and calls the inherited getRequiredCurrentVersion, so an
 * instance is bound to the context given to its constructor and can be created freshly for each
 * use.
 */
public class ContainerHandler extends PositionableHandler {

    /**
     * Almost every debug and trace call is wrapped in an isDebugEnabled or isTraceEnabled check,
     * so the format strings and toLogString calls are only built when that level is on.
     */
    private static final Logger LOGGER = Logger.getLogger(ContainerHandler.class);

    public ContainerHandler(@NotNull IEcn4Context inContext) {
        super(inContext);
    }


    /**
     * Passes the filter straight to the container mapper; which match counts as first is decided
     * by the mapper, and null means no container was accepted.
     */
    @Nullable
    public Container getContainerByFilter(@NotNull IContainerFilter inFilter) {
        IContainerMapper containerMapper = _context.getContainerMapper();
        return containerMapper.getFirstByFilter(inFilter);
    }

    /**
     * Returns every container the mapper's filter accepts, with no visit-state or delivery checks
     * beyond what the filter itself applies.
     */
    @Nullable
    public List<Container> getContainersByFilter(@NotNull IContainerFilter inFilter) {
        IContainerMapper containerMapper = _context.getContainerMapper();
        return containerMapper.getByFilter(inFilter);
    }

    /**
     * Resolves a natural key through the ContainerByNaturalKey index, which can map one key to
     * several container keys. With no keys the result is null. With one key, that container is
     * returned if it passes isValidContainer. With several, the first valid container that has a
     * next work instruction wins; otherwise the first valid one without a work instruction is
     * returned. For example, keys [A (no WI), B (has WI)] give B, keys [A (no WI), C (no WI)] give
     * A, and if all are invalid the result is null.
     */
    @Nullable
    public Container getContainerByNaturalKey(@Nullable ContainerNaturalKey inNaturalKey) {
        if (inNaturalKey == null) {
            return null;
        }
        // The cast assumes the indexer registered under this name is a ContainerNaturalKeyIndexer;
        // any other type would throw ClassCastException here.
        ContainerNaturalKeyIndexer indexer = (ContainerNaturalKeyIndexer) _context.getIndexer("ContainerByNaturalKey");
        Collection<Long> containerKeys = indexer.getDomainObjectKeys(inNaturalKey);
        if (containerKeys.isEmpty()) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(format("Unable to find container for natural key >%s<", inNaturalKey));
            }
            return null;
        } else if (containerKeys.size() == 1) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(format("One container is find container for natural key >%s<", inNaturalKey));
            }
            // The key comes from the index, but the object comes from the mapper, so the two can
            // disagree; isValidContainer handles a key the mapper no longer resolves.
            Long containerKey = containerKeys.iterator().next();
            Container container = _context.getContainerMapper().getByKey(containerKey);
            if (!isValidContainer(inNaturalKey, containerKey, container)) {
                return null;
            }
            return container;
        }
        // Holds the fallback, which is the first valid container seen without a next work
        // instruction. Later containers without one never replace it.
        Container toReturn = null;
        for (Long containerKey : containerKeys) {
            Container container = _context.getContainerMapper().getByKey(containerKey);
            if (!isValidContainer(inNaturalKey, containerKey, container)) {
                continue;
            }
            // A container with a pending work instruction is returned at once, so candidates after
            // it in the index's iteration order are not examined.
            if (container.getNextWorkInstruction(_context) == null) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(format("Found a matching container container >%s< for natural key >%s<   " +
                        "but WorkInstruction is Null ..", container.toLogString(), inNaturalKey));
                }
                if (toReturn == null) {
                    toReturn = container;
                }
            } else {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(format("Found a matching container container >%s< for natural key >%s<  ",
                        container.toLogString(), inNaturalKey));
                }
                return container;
            }
        }
        return toReturn;
    }


    /**
     * Rejects a candidate in a fixed order: a missing object first (logged as an error, since the
     * index points at a key the mapper cannot load), then a visit state invisible to this module,
     * then a delivered container. The null check must stay first, because the later checks
     * dereference the container. Advised visits are not rejected here.
     */
    private boolean isValidContainer(@NotNull ContainerNaturalKey inNaturalKey, Long inContainerKey, @Nullable Container inContainer) {
        if (inContainer == null) {
            LOGGER.error(format("Container index for %s references missing inContainer key %d skipping", inNaturalKey, inContainerKey));
            return false;
        } else if (VisitState.isInVisibleToEcn4(inContainer.getVisitStateEnum())) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(format("Found retired inContainer >%s< for natural key >%s< skipping", inContainer.toLogString(), inNaturalKey));
            }
            return false;
        } else if (inContainer.getWasDelivered()) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(format("Found a  delivered inContainer >%s< for natural key >%s< skipping..",
                    inContainer.toLogString(), inNaturalKey));
            }
            return false;
        }
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(format("The container is find container for natural key, a valid one >%s<", inNaturalKey));
        }
        return true;
    }


    /**
     * Tries an exact natural-key match first and returns it as a one-element list. Otherwise it
     * scans all containers for an equipment id that ends with the key, ignoring case. For example,
     * key "1234" matches equipment id "ABCU0001234". A null or empty key gives an empty list. The
     * suffix scan excludes delivered, invisible and VISIT_ADVISED containers, whereas the exact
     * path applies only the isValidContainer rules.
     */
    @NotNull
    public List<Container> getContainersByPartialNaturalKey(@Nullable final ContainerNaturalKey inNaturalKey) {
        if (inNaturalKey == null || StringUtils.isEmpty(inNaturalKey.value())) {
            return Collections.emptyList();
        }
        Container container = getContainerByNaturalKey(inNaturalKey);
        if (container != null) {
            // Arrays.asList gives a fixed-size list, so callers must not add to or remove from the
            // result.
            return Arrays.asList(container);
        }
        // The key is lowercased once, outside the filter, so each candidate only needs its own id
        // lowercased before the endsWith test.
        final String naturalKeyLowerCase = StringUtils.lowerCase(inNaturalKey.value());
        final IContainerMapper containerMapper = _context.getContainerMapper();
        return containerMapper.getByFilter(new IContainerFilter() {
            @Override
            public boolean accept(Container inCandidate) {
                if (inCandidate.getWasDelivered()) {
                    return false;
                } else if (VisitState.isInVisibleToEcn4(inCandidate.getVisitStateEnum())) {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug(format("Found retired container >%s< for natural key >%s<", inCandidate.toLogString(), inNaturalKey));
                    }
                    return false;
                } else if (VisitState.VISIT_ADVISED.equals(inCandidate.getVisitStateEnum())) {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug(format("Found Advised container >%s< for natural key >%s<", inCandidate.toLogString(), inNaturalKey));
                    }
                    return false;
                }
                String equipmentId = inCandidate.getEquipmentId();
                String equipmentIdLowerCase = StringUtils.lowerCase(equipmentId);
                // A container without an equipment id can never match.
                return equipmentIdLowerCase != null && equipmentIdLowerCase.endsWith(naturalKeyLowerCase);
            }
        });
    }

    /**
     * Builds a rail position reference id from a rail visit and a rail slot. For FROM_POSITION the
     * car is found from the container, and the slot is the container's own loc slot. For any other
     * format type the car is found from inToPosition, and that same string is used as the slot.
     * When no car is found, the visit stays an empty string and is still passed to
     * getPositionRefId.
     */
    public String getContainerRailRefId(@NotNull final XmlRdtPositionFormatType inPositionFormatType,
                                        @NotNull final Container inContainer,
                                        @Nullable final String inToPosition,
                                        @NotNull final EquipBasicLengthEnum inBasicLength) {

        PositionHandler positionHandler = new PositionHandler(_context);
        CarHandler carHandler = new CarHandler(_context);
        final Car railCar;
        // Only FROM_POSITION is special-cased; every other XmlRdtPositionFormatType takes the
        // to-position branch.
        if (XmlRdtPositionFormatType.FROM_POSITION.equals(inPositionFormatType)) {
           railCar = carHandler.getCarDetails(inContainer);
        } else {
            railCar =  carHandler.getCarDetails(inToPosition);
        }
        String railVisit = "";

        if (railCar != null) {
            //For unspot, use inTrain first
            if (XmlRdtPositionFormatType.FROM_POSITION.equals(inPositionFormatType)) {
                // If the in-train is empty the out-train is used, which may itself be empty or
                // null.
                railVisit = StringUtils.isEmpty(railCar.getInTrain()) ?
                    railCar.getOutTrain() : railCar.getInTrain();
            //For spot, use outTrain first
            } else {
                // Mirror of the unspot rule: the out-train is preferred, and the in-train is the
                // fallback.
                railVisit = StringUtils.isEmpty(railCar.getOutTrain()) ?
                    railCar.getInTrain() : railCar.getOutTrain();
            }
        }
        if (StringUtils.isEmpty(railVisit) && LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("No rail visit found for car >%s< container >%s<",
                railCar == null ? "" : railCar.getCarId(), inContainer.getEquipmentId()));
        }
        // Chosen by the same format-type test as the car, so the slot always comes from the same
        // side as the car lookup.
        String railSlot = XmlRdtPositionFormatType.FROM_POSITION.equals(inPositionFormatType) ?
                inContainer.getLocSlot() : inToPosition;
        // The reference is built with the rail location type and the given basic length; its exact
        // format is decided by PositionHandler.
        final String refID = positionHandler.getPositionRefId
            (AbstractXpsYardBin.LOC_TYPE_RAIL, railVisit, railSlot, inBasicLength);
        return refID;
    }

    /**
     * Returns open work instructions tied to a truck identifier. A work instruction matches,
     * ignoring case, if the identifier equals its gate truck license, its gate BAT number, or the
     * short name of the machine on its ITV work assignment, checked in that order. For example,
     * "abc12" matches a license "ABC12". A null identifier gives an empty list without scanning.
     */
    @NotNull
    public List<WorkInstruction> getWorkInstructionsByTruckLicense(@Nullable final String inLicense) {
        if (inLicense == null) {
            return Collections.emptyList();
        } else {
            IWorkInstructionMapper workInstructionMapper = _context.getWorkInstructionMapper();
            return workInstructionMapper.getByFilter(new IWorkInstructionFilter() {
                @Override
                public boolean accept(WorkInstruction inCandidate) {
                    // Complete and put-complete instructions are dropped before any identifier
                    // comparison.
                    if (inCandidate.isCompleteOrPutComplete()) {
                        return false;
                    }
                    // A work instruction with no container is not rejected here; it can still
                    // match on its license, BAT number or truck name.
                    if (inCandidate.getContainer() != null && VisitState.isInVisibleToEcn4(inCandidate.getContainer().getVisitStateEnum())) {
                        if (LOGGER.isDebugEnabled()) {
                            LOGGER.debug(format("Found retired container >%s<", inCandidate.toLogString()));
                        }

                        return false;
                    }
                    String license = inCandidate.getGateTruckLicense();
                    String transaction = inCandidate.getGateBatNumber();
                    if (license != null && inLicense.equalsIgnoreCase(license)) {
                        return true;
                    } else {
                        if (transaction != null && inLicense.equalsIgnoreCase(transaction)) {
                            return true;
                        } else{
                            // Reached only when neither the license nor the BAT number matched;
                            // the ITV assignment's machine short name is the last identifier
                            // tried.
                            WorkExecution workExecution = inCandidate.getWorkExecution();
                            WorkAssignment workAssignment = workExecution.getItvWorkAssignment();
                            if (workAssignment != null) {
                                String truckName = workAssignment.getChe().getShortName();
                                if (truckName != null && inLicense.equalsIgnoreCase(truckName)) {
                                    return true;
                                }
                            }
                        }
                    }
                    if (LOGGER.isTraceEnabled()) {
                        LOGGER.trace(String.format("Found container >%s< with no active WI", inCandidate.toLogString()));
                    }
                    return false;
                }
            });
        }
    }

    /**
     * Returns containers whose active work instruction points at the given truck identifier, using
     * the same three-way, case-insensitive match as getWorkInstructionsByTruckLicense but starting
     * from the container. Delivered and invisible containers are skipped, and so are containers
     * whose active instruction is a TQ job. A container without an active work instruction never
     * matches.
     */
    @NotNull
    public List<Container> getContainersByTruck(@Nullable final String inLicense) {
        if (inLicense == null) {
            return Collections.emptyList();
        } else {
            IContainerMapper containerMapper = _context.getContainerMapper();
            return containerMapper.getByFilter(new IContainerFilter() {
                @Override
                public boolean accept(Container inCandidate) {
                    if (inCandidate.getWasDelivered()) {
                        return false;
                    }
                    if (VisitState.isInVisibleToEcn4(inCandidate.getVisitStateEnum())) {
                        if (LOGGER.isDebugEnabled()) {
                            LOGGER.debug(format("Found retired container >%s<", inCandidate.toLogString()));
                        }
                        return false;
                    }
                    WorkInstruction activeWorkInstruction = inCandidate.getActiveWorkInstruction(_context);
                    // A WorkInstructionHandler is built for each candidate; its only use is the TQ
                    // job test below.
                    WorkInstructionHandler workInstructionHandler = new WorkInstructionHandler(_context);
                    if (activeWorkInstruction != null) {
                        // Containers whose active instruction counts as a TQ job are excluded
                        // before any identifier comparison, so a queued container never matches
                        // even when its license fits.
                        if (workInstructionHandler.isTQJob(activeWorkInstruction, _context)) {
                            if (LOGGER.isDebugEnabled()) {
                                LOGGER.debug(format("Container is in queue >%s<", inCandidate.toLogString()));
                            }
                            return false;
                        }
                        String license = activeWorkInstruction.getGateTruckLicense();
                        String transaction = activeWorkInstruction.getGateBatNumber();
                        if (license != null && inLicense.equalsIgnoreCase(license)){
                            return true;
                        } else {
                            if (transaction != null && inLicense.equalsIgnoreCase(transaction)){
                                return true;
                            } else{
                                WorkExecution workExecution = activeWorkInstruction.getWorkExecution();
                                WorkAssignment workAssignment = workExecution.getItvWorkAssignment();
                                if (workAssignment != null) {
                                    String truckName = workAssignment.getChe().getShortName();
                                    if (truckName != null && inLicense.equalsIgnoreCase(truckName)) {
                                        return true;
                                    }
                                }
                            }
                        }
                    } else {
                        if (LOGGER.isTraceEnabled()) {
                            LOGGER.trace(format("Found container >%s< with no active WI", inCandidate.toLogString()));
                        }
                    }
                    return false;
                }
            });
        }
    }

    /**
     * Narrows getContainersByTruck to receival moves. Inside a read action it keeps only active
     * work instructions whose move kind is RECV, and returns them replicated with a depth argument
     * of 1. This method does not call throwExceptionIfExists; if the action leaves no result
     * value, the caller gets an empty list.
     */
    public List<WorkInstruction> getReceivalWorkInstructionFromTruckLicense(@NotNull final String inLicense) {
        AbstractAction<List<WorkInstruction>> getWIAction = new AbstractReadAction<List<WorkInstruction>>(_context) {

            @Override
            protected void run(ActionResult<List<WorkInstruction>> inResult) throws XmlRdtStateTransitionException {
                List<Container> containers = getContainersByTruck(inLicense);
                List<WorkInstruction> workInstructions = new ArrayList<WorkInstruction>();
                for (Container container : containers) {
                    WorkInstruction workInstruction = container.getActiveWorkInstruction(_context);
                    // Containers whose active instruction is not RECV are ignored, so a truck
                    // carrying both a delivery and a receival yields only the receival
                    // instruction.
                    if (workInstruction != null && WorkInstructionMoveKind.RECV ==
                        workInstruction.getMoveKindEnum()) {
                        workInstructions.add(workInstruction);
                    }
                }
                inResult.setResultValue(DomainObjectHandler.replicate(workInstructions, 1));
            }
        };
        ActionResult<List<WorkInstruction>> actionResult = getWIAction.execute();
        if (actionResult.getResultValue() == null) {
            return Collections.emptyList();
        } else {
            return actionResult.getResultValue();
        }
    }

    /**
     * Finds every container whose position loc slot equals the given slot after trimming both
     * sides. The comparison is case-sensitive, so " A01 " matches "A01" but not "a01". A blank
     * slot gives an empty list without scanning. Unlike the natural-key lookups, this filter does
     * not exclude delivered or invisible containers.
     */
    @NotNull
    public List<Container> findContainersByLocSlot(@Nullable final String inLocSlot) {
        if (StringUtils.isBlank(inLocSlot)) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("No specified target location slot.");
            }
            return Collections.emptyList();
        }
        final IContainerMapper containerMapper = _context.getContainerMapper();
        return containerMapper.getByFilter(new IContainerFilter() {
            @Override
            public boolean accept(Container inCandidate) {
                ContainerPosition cntrPos = inCandidate.getContainerPosition();
                String cntrLocSlot = cntrPos.getLocSlot();
                // Containers with a blank slot are skipped before trimming, which also keeps trim
                // from being called on a null slot.
                if (StringUtils.isBlank(cntrLocSlot)) {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug(String.format("No container location slot: omit container >%s<", inCandidate.toLogString()));
                    }
                    return false;
                }

                final String trimInLocSlot = inLocSlot.trim();
                final String trimCntrLocSlot = cntrLocSlot.trim();
                if (!trimInLocSlot.equals(trimCntrLocSlot)) {
                    if (LOGGER.isTraceEnabled()) {
                        LOGGER.trace(String.format("Slot mismatch (Target '%s' <-> Cntr '%s'): omit container >%s<",
                            trimInLocSlot, trimCntrLocSlot, inCandidate.toLogString()));
                    }
                    return false;
                }

                return true;
            }
        });
    }


    /**
     * Marks the container as inventoried by the machine and persists it, then moves the machine's
     * EC state to REHANDLING and persists that state. clearIsInventoriedByChe and
     * clearIsInventoriedByCheKnowingTheContainer are the counterparts that set the machine back to
     * WORKING.
     */
    public void setIsInventoriedByChe(@NotNull Che inChe, @NotNull Container inContainer) {
        setIsInventoriedByCheOnly(inChe, inContainer);
        CheECState cheECState = inChe.getCheECState();
        cheECState.setCheStatusEnum(CheStatus.REHANDLING);
        ICheECStateMapper cheECStateMapper = _context.getCheECStateMapper();
        cheECStateMapper.update(cheECState);
    }

    /**
     * Sets the inventory marker on the container and writes it through the container mapper,
     * without touching the machine's state.
     */
    public void setIsInventoriedByCheOnly(@NotNull Che inChe, @NotNull Container inContainer) {
        IContainerMapper containerMapper = _context.getContainerMapper();
        inContainer.setIsInventoriedByChe(inChe);
        containerMapper.update(inContainer);
    }

    /**
     * Sets the machine's EC state to WORKING and writes it through the EC state mapper; shared by
     * both clearing paths.
     */
    private void setCheWorking(@NotNull Che inChe) {
        CheECState cheECState = inChe.getCheECState();
        cheECState.setCheStatusEnum(CheStatus.WORKING);
        ICheECStateMapper cheECStateMapper = _context.getCheECStateMapper();
        cheECStateMapper.update(cheECState);
    }

    /**
     * Clears the marker from every container marked by this machine, then sets the machine to
     * WORKING. Clearing runs first, so the machine is only shown as working after its containers
     * are released.
     */
    public void clearIsInventoriedByChe(@NotNull Che inChe) {
        clearIsInventoriedByCheOnly(inChe);
        setCheWorking(inChe);
    }

    /**
     * Scans all containers and compares the marker with the machine by key (equalsByKey), not by
     * reference. Each match is cleared and written through the mapper on its own. If nothing is
     * marked, no update is made.
     */
    public void clearIsInventoriedByCheOnly(@NotNull final Che inChe) {
        List<Container> inventoriedContainers = _context.getContainerMapper().getByFilter(
            new IContainerFilter() {
                @Override
                public boolean accept(Container inCandidate) {
                    Che inventoriedByChe = inCandidate.getInventoriedByChe();
                    return inventoriedByChe != null && inChe.equalsByKey(inventoriedByChe);
                }
            }
        );
        for (Container container : inventoriedContainers) {
            container.setIsInventoriedByChe(null);
            _context.getContainerMapper().update(container);
        }
    }

    /**
     * Clears only the given container and does not check which machine marked it, then sets the
     * given machine to WORKING. Other containers this machine may have marked keep their marker.
     */
    public void clearIsInventoriedByCheKnowingTheContainer(@NotNull Che inChe, @NotNull Container inContainer) {
        IContainerMapper containerMapper = _context.getContainerMapper();
        inContainer.setIsInventoriedByChe(null);
        containerMapper.update(inContainer);

        setCheWorking(inChe);
    }

    /**
     * Returns the first container whose marker's natural key equals the given one, or null if none
     * matches. This compares natural keys, whereas clearIsInventoriedByCheOnly compares by domain
     * key.
     */
    @Nullable
    public Container getContainerInventoriedByChe(@NotNull final CheNaturalKey inCheNaturalKey) {
        IContainerMapper containerMapper = _context.getContainerMapper();
        return containerMapper.getFirstByFilter(
            new IContainerFilter() {
                @Override
                public boolean accept(Container inCandidate) {
                    Che inventoriedByChe = inCandidate.getInventoriedByChe();
                    return inventoriedByChe != null && inCheNaturalKey.equals(inventoriedByChe.getNaturalKey());
                }
            }
        );
    }
    /**
     * Returns the laden containers at a position key by using the ContainerByContainerPosition
     * index inside a read action. Units that are not containers, chassis-like units, invisible
     * units and delivered units are dropped, and the rest are replicated with depth 0. The indexer
     * is fetched before the action, but it is only queried inside run.
     */
    @NotNull
    public static List<Container> getLadenContainersFromTransferZone(@NotNull final Long inPositionKey, @NotNull IEcn4Context inContext) {
        final ContainerByContainerPositionIndexer indexer = (ContainerByContainerPositionIndexer)inContext.getIndexer
            ("ContainerByContainerPosition");

        return new AbstractReadAction<List<Container>>(inContext) {
            @Override
            protected void run(@NotNull ActionResult<List<Container>> inResult) {
                List<Container> ladenContainers = indexer.getDomainObjects(inPositionKey).stream()
                    .filter(AbstractUnit::isAContainer)
                    .filter((inContainer) -> !inContainer.isChassisLike())
                    .filter((inContainer) -> !VisitState.isInVisibleToEcn4(inContainer.getVisitStateEnum()))
                    .filter((inContainer) -> !inContainer.getWasDelivered())
                    .map((inContainer) -> DomainObjectHandler.replicate(inContainer, 0))
                    .collect(Collectors.toList());

                inResult.setResultValue(ladenContainers);
            }
        }.execute().getResultValue();
    }

    /**
     * Collects, in input order, the next work instruction of each container; containers without
     * one are skipped. The instructions are returned as the containers provide them, with no
     * replication.
     */
    @NotNull
    public List<WorkInstruction> getFirstNextWorkInstructionsFromContainers(List<Container> inContainers) {
        List<WorkInstruction> workInstructionslist = new ArrayList<WorkInstruction>();
        for (Container container : inContainers) {
            WorkInstruction currentWorkInstruction = container.getNextWorkInstruction(_context);
            if (currentWorkInstruction != null) {
                workInstructionslist.add(currentWorkInstruction);
            }
        }
        return workInstructionslist;
    }

    /**
     * Maps each container ID to its container's next work instruction, replicated with depth 0.
     * IDs with no container, or with a container that has no next instruction, are logged as
     * errors and become null. Those nulls are filtered out before ImmutableList.copyOf, which
     * rejects null elements. The transform and filter are lazy views, so the lookups all happen
     * inside copyOf, in input order.
     */
    @NotNull
    public List<WorkInstruction> getFirstNextWorkInstructionsFromContainerIDs(@NotNull final List<ContainerNaturalKey> inContainerIDs) {

        return ImmutableList.copyOf(Iterables.filter(
            Iterables.transform(inContainerIDs, new Function<ContainerNaturalKey, WorkInstruction>() {
                @Override
                @Nullable
                public WorkInstruction apply(ContainerNaturalKey inContainerNaturalKey) {
                    final Container container = getContainerByNaturalKey(inContainerNaturalKey);

                    if (container == null){
                        LOGGER.error(String.format("Cannot find container %s in drop message", inContainerNaturalKey));
                        return null;
                    }
                    WorkInstruction workInstruction = container.getNextWorkInstruction(_context);
                    if (workInstruction == null) {
                        LOGGER.error(String.format("Container %s has no work Instruction", inContainerNaturalKey));
                        return null;
                    }
                    return DomainObjectHandler.replicate(workInstruction, 0);
                }
            }),
            Predicates.notNull()
        ));
    }
    /**
     * Gathers the key holders of each container's next work instruction. The list is created
     * outside the read action and filled inside run, so the result is read from the captured list
     * rather than from the action's value. throwExceptionIfExists rethrows any failure from run
     * before the list is returned.
     */
    @NotNull
    public List<IKeyHolder<WorkInstruction>> getWorkInstructionKeyHolders(@NotNull final List<Container> inContainers) {
        final List<IKeyHolder<WorkInstruction>> iKeyHolders = new ArrayList<IKeyHolder<WorkInstruction>>();
        AbstractAction<Void> action = new AbstractReadAction<Void>(_context) {

            @Override
            protected void run(ActionResult<Void> inResult) {
                List<WorkInstruction> workInstructions = getFirstNextWorkInstructionsFromContainers(inContainers);
                for (WorkInstruction workInstruction : workInstructions) {
                    if (workInstruction != null) {
                        iKeyHolders.add(workInstruction.getKeyHolder());
                    }
                }
            }
        };
        ActionResult<Void> result = action.execute();
        result.throwExceptionIfExists();
        return iKeyHolders;
    }

    /**
     * Lists the containers stored at a heap slot through the yard model's storage index, using the
     * inContext argument rather than _context. A missing yard model, storage index or storage for
     * the slot each give an empty list. Positionables that are not Container instances are logged
     * and skipped. The objects are returned without replication; resolveAllUnitsFromLocSlot
     * replicates them.
     */
    @NotNull
    public List<Container> resolveContainerFromHeapLocSlot(@NotNull final IEcn4Context inContext, @NotNull final String inLocSlot){
        final List<Container> containers = new ArrayList<Container>();
        AbstractAction<List<Container>> action = new AbstractReadAction<List<Container>>(inContext) {
            @Override
            protected void run(ActionResult<List<Container>> inResult) {
                // The yard model is read only to confirm one exists and for log output; the lookup
                // itself goes through the storage index.
                IXpsYardModel xpsYardModel = inContext.getStorageIndexManager().getYardModel();
                if (xpsYardModel == null){
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug("No YardModel found.");
                    }
                    inResult.setResultValue(containers);
                    return;
                }
                IStorageIndex storageIndex = inContext.getStorageIndexManager().getStorageIndex();
                if (storageIndex == null){
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug(String.format("No storageIndex found for the yard model >%s<", xpsYardModel));
                    }
                    inResult.setResultValue(containers);
                    return;
                }

                IStorage storage = storageIndex.getStorage(inLocSlot);
                if (storage == null){
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug(String.format("storage location %s not found in the yard model >%s<", inLocSlot,
                            xpsYardModel));
                    }
                    inResult.setResultValue(containers);
                    return;
                }

                Collection<IPositionable> positionables = storage.getPositionables();

                for (IPositionable positionable : positionables) {
                    if (positionable instanceof Container) {
                        containers.add((Container)positionable);
                    } else {
                        if (LOGGER.isDebugEnabled()) {
                            LOGGER.debug(String.format("Found equipment id %s which not a container type in location >%s<",
                                positionable.getNaturalKey(), inLocSlot));
                        }
                    }
                }

                // Sorting by equipment key makes the order of several units at one heap slot
                // stable, which callers that take the first entry depend on.
                if (containers.size() > 1) {
                    Collections.sort(containers, WorkInstructionComparators.COMPARE_BY_EQUIPMENT_KEY);
                }
                inResult.setResultValue(containers);
                for (Container container : containers) {
                    StringBuilder sb = new StringBuilder();
                    sb.append("{ ");
                    sb.append(container.getNaturalKey());
                    sb.append(" }");
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug(String.format("Found Multiple Containers at Heap slot %s : %s",
                            inLocSlot, sb.toString()));
                    }

                }
            }
        };
        ActionResult<List<Container>> actionResult = action.execute();
        return actionResult.getResultValue();
    }

    /**
     * Removes from the input the containers currently being rehandled at the position. When the
     * input is empty, or no container is being rehandled there, the input list object itself is
     * returned unchanged. Otherwise a copy is returned: for example, input [A, B, C] with [B]
     * being rehandled gives [A, C].
     */
    @NotNull
    public List<Container> filterRehandlingContainers(@NotNull final String inPositionName,
                                                      @NotNull List<Container> inContainers,
                                                      @Nullable final CheNaturalKey inFilterRehandlesExceptCheId,
                                                      @NotNull IEcn4Context inContext){
        if (inContainers.isEmpty()){
             if (LOGGER.isDebugEnabled()){
                 LOGGER.debug(String.format("No container found at > %s < to filter current rehandling containers", inPositionName));
             }
            return inContainers;
        }

        // The position string is matched exactly against each rehandled container's loc slot, and
        // the machine key is passed on unchanged to decide which rehandles are considered.
        final List<Container> currentRehandlingContainers = resolveCurrentRehandlingContainers(inPositionName,
            inFilterRehandlesExceptCheId);

        if (currentRehandlingContainers == null || currentRehandlingContainers.isEmpty()){
            if (LOGGER.isDebugEnabled()){
                LOGGER.debug(String.format("No container currently has being rehandled from > %s <", inPositionName));
            }
            return inContainers;
        }else {
            // The copy keeps the caller's list untouched, because the iterator removal below
            // mutates the list it walks.
            List<Container> foundContainers = new ArrayList<Container>(inContainers);

            Iterator<Container> rehandleContainerIte = currentRehandlingContainers.iterator();

            while(rehandleContainerIte.hasNext()){
                Container rehandleContainer = rehandleContainerIte.next();

                Iterator<Container> foundContainersIte = foundContainers.iterator();
                while (foundContainersIte.hasNext()){
                    Container foundContainer = foundContainersIte.next();
                    if (rehandleContainer.equalsByKey(foundContainer)){
                        if (LOGGER.isDebugEnabled()){
                            LOGGER.debug(String.format("> %s < filtered from list since it is currently rehandled by " +
                                    "other Che",
                                foundContainer.toLogString()));
                        }
                        foundContainersIte.remove();
                        // Only the first key match is removed for each rehandled container. An
                        // input of [A, B, B] with [B] being rehandled gives [A, B].
                        break;
                    }
                }
            }
            return foundContainers;
        }
    }

    /**
     * Resolves every unit at a slot string by slot kind. An empty slot and the NO_SLOT pattern
     * give an empty list. Rail car slots use the exact trimmed slot search. Otherwise the slot's
     * bin decides. A non-stack block tries heap storage first. Any bin that is not a yard stack
     * then counts as a logical block and gives an empty list. In a stack, tiers are scanned
     * downward and the first tier holding any matching units is returned, replicated with depth 0.
     */
    @NotNull
    private List<Container> resolveAllUnitsFromLocSlot(@NotNull final IEcn4Context inContext,
                                                       @NotNull final String inLocSlot) {
        //if inLocSlot is empty return empty list
        if (StringUtils.isEmpty(inLocSlot)) {
            LOGGER.error("Unable to resolve units from empty slot string");
            return Collections.emptyList();
        }
        // check if slot string is NO_SLOT
        Matcher m = EcOperations.NO_SLOT_PATTERN.matcher(inLocSlot);
        if (m.matches()) {
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info("Unable to resolve units from NO_SLOT");
            }
            return Collections.emptyList();
        }
        //if inLocSlot is train car slot(rail) then no need to get bin name
        if (isValidRailCarSlot(inLocSlot)) {
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info(String.format("Rail slot match for >%s<. Resolving units via search for matching slot string.", inLocSlot));
            }
            // Rail slots are resolved by slot string alone, so the bin lookup and tier rules below
            // never apply to them.
            return DomainObjectHandler.replicate(findContainersByLocSlot(inLocSlot), 0);
        }
        // check if slot string exists in a yard bin
        final String locSlotBinName = StorageIndex.getBinNameForSlot(inLocSlot);
        // A slot whose bin name does not resolve to a yard bin stops the search here.
        final IXpsYardBin locSlotBin = Ecn4Util.getBin(locSlotBinName, inContext);
        if (locSlotBin == null) {
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info(String.format("Unable to resolve units from >%s<. No matching yard bin found for >%s<.", inLocSlot, locSlotBinName));
            }
            return Collections.emptyList();
        }
        // check slot string for heap type and relevant slot string.
        if (locSlotBin instanceof XpsNonStackBlock) {
            // When a heap lookup finds nothing, control falls through to the stack check. A
            // non-stack block is not an XpsYardStack, so it then ends in the logical-block branch
            // with an empty list.
            List<Container> heapLocSlotEquipments = resolveContainerFromHeapLocSlot(inContext, inLocSlot);
            if (!heapLocSlotEquipments.isEmpty()) {
                return DomainObjectHandler.replicate(heapLocSlotEquipments, 0);
            }
        }
        // check slot string for stack type
        if (!(locSlotBin instanceof XpsYardStack)) {
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info(String.format("Unable to resolve units. >%s< is a logical block", inLocSlot));
            }
            return Collections.emptyList();
        }
        // Tells whether the requested slot names a specific tier; this only matters for the
        // exact-slot rule inside the loop.
        boolean locSlotHasTier = XpsYardModel.hasTier(inLocSlot);
        final XpsYardStack xpsYardStack = (XpsYardStack)locSlotBin;
        // The downward iterator is restricted to Container contents, which the cast further down
        // relies on.
        final StowedTierIterator binIterator = StowedTierIterator.createDownwardIterator(xpsYardStack, Container.class, inContext);
        final IXpsYardBlock block = xpsYardStack.getBlock();
        final List<Container> resolvedUnits = new ArrayList<Container>();
        SharedParameterHandler sharedParameterHandler = new SharedParameterHandler(_context);
        // The PDS_TRT flag is read through _context rather than inContext, and a missing value
        // counts as false.
        final boolean pdsTRT = Ecn4Util.toPrimitiveDefaultFalse(sharedParameterHandler.getEcParameterAsBoolean(EcParameter.PDS_TRT));
        // iterate downwards through the stack tiers and return the first tier with matching units
        while (binIterator.hasDown()) {
            // Each step moves one tier lower; the scan stops at the first tier that yields at
            // least one accepted unit, so units in lower tiers are not returned.
            final List<IPositionable> tierContents = binIterator.down().getContents();
            for (IPositionable positionable : tierContents) {
                String positionableLocSlot = positionable.getLocSlot();
                String positionableLocSlotBinName = StorageIndex.getBinNameForSlot(positionableLocSlot);
                IXpsYardBin positionableLocSlotBin = Ecn4Util.getBin(positionableLocSlotBinName, inContext);
                // A unit whose own slot resolves to a different bin is logged as an error and
                // skipped, so only units actually in the requested bin are returned.
                if (!locSlotBin.equals(positionableLocSlotBin)) {
                    LOGGER.error(String.format("Unable to resolve unit. Bin object mismatch for >%s< and >%s<.", inLocSlot, positionableLocSlot));
                    continue;
                }
                // All four conditions must hold to demand an exact slot match: the slot names a
                // tier, the block is not wheeled, and PDS_TRT is on. In that case a unit on
                // another tier of the same bin is skipped, and the scan carries on downward until
                // the named tier's units match or the stack is exhausted.
                if (locSlotHasTier && !block.isWheeled() && pdsTRT && !inLocSlot.equals(positionableLocSlot)) {
                    if (LOGGER.isInfoEnabled()) {
                        LOGGER.info(String.format("Unable to resolve unit. Required tier mismatch for >%s< and >%s<.", inLocSlot, positionableLocSlot));
                    }
                    continue;
                }
                resolvedUnits.add(DomainObjectHandler.replicate((Container)positionable, 0));
            }
            if (!resolvedUnits.isEmpty()) {
                logDebugMessage(inLocSlot, resolvedUnits);
                return resolvedUnits;
            }
        }
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info(String.format("No units found in >%s<.", inLocSlot));
        }
        return Collections.emptyList();
    }

    /**
     * Keeps only units that are chassis-like and whose equipment role equals the PRIMARY serial
     * value, which are chassis carrying no role under another unit.
     */
    @NotNull
    public final List<Container> getBareChassisListFromLocSlot(@NotNull final String inLocSlot, @NotNull final IEcn4Context inContext) {
        final List<Container> allUnitsList = resolveAllUnitsFromLocSlot(inContext, inLocSlot);
        final List<Container> bareChassisList = new ArrayList<Container>(allUnitsList.size());
        for (Container aUnit : allUnitsList) {
            if (aUnit != null && aUnit.isChassisLike() && aUnit.getEqUnitRole() == EqUnitRoleEnum.PRIMARY.toSerialValue()) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(String.format("Returning bare chassis >%s< from >%s<", aUnit.toLogString(), inLocSlot));
                }
                bareChassisList.add(aUnit);
            }
        }
        return bareChassisList;
    }

    /**
     * Keeps every chassis-like unit at the slot, regardless of role, so mounted chassis are
     * included too.
     */
    @NotNull
    public final List<Container> getAllChassisListFromLocSlot(@NotNull final String inLocSlot, @NotNull final IEcn4Context inContext) {
        final List<Container> allUnitsList = resolveAllUnitsFromLocSlot(inContext, inLocSlot);
        final List<Container> chassisList = new ArrayList<Container>(allUnitsList.size());
        for (Container aUnit : allUnitsList) {
            if (aUnit != null && aUnit.isChassisLike()) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(String.format("Returning chassis >%s< from >%s<", aUnit.toLogString(), inLocSlot));
                }
                chassisList.add(aUnit);
            }
        }
        return chassisList;
    }

    /**
     * Picks one container from a list by its position on the carriage. A non-blank position
     * selects the first container whose positive carriage position, as a decimal string, equals
     * it. If none matches, a single-element list still yields its only container. For example, for
     * [c(1), d(2)], "2" gives d and "3" gives null, while for [c(1)], "3" still gives c. An empty
     * list gives null, and so do several containers with no match.
     */
    @Nullable
    public Container getContainerByPositionOnCarriage(@Nullable final String inPositionOnTruck,
                                                      List<Container> inContainerList) {
        if (inContainerList.isEmpty()) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("No containers found in the list >%s<", inContainerList.size()));
            }
            return null;
        }
        if (StringUtils.isNotBlank(inPositionOnTruck)) {
            for (Container container : inContainerList) {
                // Carriage positions of zero or below never match, even if the requested position
                // is "0".
                if (container.getPosOnCarriage() != null && container.getPosOnCarriage() > 0 && String.valueOf(container.getPosOnCarriage()).equals(inPositionOnTruck)) {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug(String.format("found container %s matching poitionOnCarriage >%s<", container.toLogString(), container.getPosOnCarriage()));
                    }
                    return container;
                }
            }
        }
        if (!inContainerList.isEmpty() && inContainerList.size() == 1) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("found a container>%s<", inContainerList.get(0)));
            }
            return inContainerList.get(0);
        }
        LOGGER.warn(String.format("multiple containers found >%s< for the PositionOnTruck %s", inContainerList.size(), inPositionOnTruck));
        return null;
    }

    /**
     * Scans every work instruction in the WorkInstructionByPosition index for the first one that
     * is not complete and whose loc slot equals the rail car slot, ignoring case. It returns that
     * instruction's unit in a list of at most one element. Which instruction counts as first
     * follows the index's iteration order, and a matching instruction without a unit gives an
     * empty list.
     */
    @NotNull
    public List<IUnit> getFirstPlannedUnitToRailCarSlot(@NotNull final String inRailCarLocSlot, @NotNull final IEcn4Context inContext){
        final WorkInstructionByPositionIndexer workInstructionByPositionIndexer =
            (WorkInstructionByPositionIndexer)inContext.getIndexer("WorkInstructionByPosition");
        List<IUnit> units = new ArrayList<IUnit>();
        List<WorkInstruction> workInstructions = workInstructionByPositionIndexer.getAllDomainObjects();

        Optional<WorkInstruction> foundWorkInstruction = Iterables.tryFind(workInstructions, new com.google.common.base.Predicate<WorkInstruction>() {
            @Override
            public boolean apply(final WorkInstruction workInstruction) {
                return (workInstruction != null && !workInstruction.isComplete() && inRailCarLocSlot.equalsIgnoreCase(workInstruction.getLocSlot()));
            }
        });

        if (foundWorkInstruction.isPresent()){
            IUnit unit = foundWorkInstruction.get().getUnit();
            if (unit != null){
                units.add(unit);
            }
        }

        return units;
    }

    /**
     * Keeps only non-chassis units, so bare and mounted chassis at the slot are excluded.
     */
    @NotNull
    public final List<Container> getContainerListFromLocSlot(@NotNull final String inLocSlot, @NotNull final IEcn4Context inContext) {
        final List<Container> allUnitsList = resolveAllUnitsFromLocSlot(inContext, inLocSlot);
        final List<Container> containerList = new ArrayList<Container>(allUnitsList.size());
        for (Container aUnit : allUnitsList) {
            if (aUnit != null && !aUnit.isChassisLike()) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(String.format("Returning container >%s< from >%s<", aUnit.toLogString(), inLocSlot));
                }
                containerList.add(aUnit);
            }
        }
        return containerList;
    }

    /**
     * Returns the first non-chassis unit at the slot, or null if there is none. For a heap slot
     * that is the lowest equipment key, since heap results are sorted.
     */
    @Deprecated
    @Nullable
    public Container resolveContainerFromLocSlot(@NotNull final IEcn4Context inContext, @NotNull final String inLocSlot) {
        List<Container> containers = getContainerListFromLocSlot(inLocSlot, inContext);
        return (!containers.isEmpty()) ? containers.get(0) : null;

    }


    /**
     * Same as the two-argument overload, but rehandled containers are removed when a machine key
     * is given that resolves to a straddle carrier using PDS. For any other machine kind, an
     * unknown key or a null key, the unfiltered list is returned. The filter is passed _context
     * rather than inContext.
     */
    @NotNull
    public final List<Container> getContainerListFromLocSlot(@NotNull final String inLocSlot,
                                                             @NotNull final CheNaturalKey inFilterRehandlesExceptCheId,
                                                             @NotNull final IEcn4Context inContext) {
        List<Container> containerList = getContainerListFromLocSlot(inLocSlot, inContext);
        if (inFilterRehandlesExceptCheId != null) {
            final CheHandler cheHandler = new CheHandler(inContext);
            final Che che = cheHandler.getCheByNaturalKey(inFilterRehandlesExceptCheId);
            if (che != null && CheKind.STRAD.equals(che.getCheKindEnum()) && che.getUsesPds()) {
                final List<Container> filteredContainers = filterRehandlingContainers(inLocSlot, containerList,
                    inFilterRehandlesExceptCheId, _context);
                return filteredContainers;
            }
        }

        return containerList;
    }

    /**
     * Keeps units of PRIMARY role at the slot, whether or not they are chassis-like.
     */
    @NotNull
    public final List<Container> getPrimaryUnitsFromLocSlot(@NotNull final String inLocSlot, @NotNull final IEcn4Context inContext) {
        final List<Container> allUnitsList = resolveAllUnitsFromLocSlot(inContext, inLocSlot);
        final List<Container> primaryUnitList = new ArrayList<Container>(allUnitsList.size());
        for (Container aUnit : allUnitsList) {
            if (aUnit != null && aUnit.getEqUnitRole() == EqUnitRoleEnum.PRIMARY.toSerialValue()) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(String.format("Returning Primary Unit >%s< from >%s<", aUnit.toLogString(), inLocSlot));
                }
                primaryUnitList.add(aUnit);
            }
        }
        return primaryUnitList;
    }

    /**
     * Tells whether the dispatched and pulled units together all share one unit combo. An empty
     * combined list gives false, and so does any unit that is not a container. Combos are compared
     * against the first unit's. For example, [5, 5, 5] gives true, while [5, 5, 7] gives false at
     * the third unit. A combo of 0 is compared like any other value, so units that all have 0 also
     * give true.
     */
    public boolean isAllEquipmentsHasSameUnitCombo(@NotNull final List<IUnit> inDispatchedUnits, @NotNull final List<IUnit> inPulledUnits) {
        List<IUnit> tempUnits = new ArrayList<IUnit> (inDispatchedUnits);
        tempUnits.addAll(inPulledUnits);
        if (tempUnits.isEmpty()) {
            LOGGER.error("Testing for same unit combo with no units");
            return false;
        }
        boolean foundUnitCombo = false;
        long unitCombo = 0;
        for (IUnit unit : tempUnits) {
            if (!unit.isAContainer()) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(String.format("%s is not a container and therefor does not have a unit combo", unit.toLogString()));
                }
                return false;
            }
            // The first container only records the reference combo; comparison starts with the
            // second.
            if (!foundUnitCombo) {
                foundUnitCombo = true;
                unitCombo = ((Container)unit).getUnitCombo();
            } else {
                if (unitCombo != ((Container)unit).getUnitCombo()) {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug(String.format("Unit combo mismatch between %s (%d) and %s (%d)",
                            unit.toLogString(), ((Container)unit).getUnitCombo(),
                            Ecn4Util.concatenateLogStrings(tempUnits), unitCombo));
                    }
                    return false;
                }
            }
        }
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("All unit combos of %s are the same", Ecn4Util.concatenateLogStrings(tempUnits)));
        }
        return true;
    }

    /**
     * Returns, as an immutable list, the replicated containers in the ContainerByUnitCombo index
     * whose combo equals the given one. Candidates with a combo of 0 are excluded, so passing 0
     * always gives an empty list. Any exception from the read action is rethrown by
     * throwExceptionIfExists before the copy is made.
     */
    @NotNull
    public ImmutableList<Container> getContainersByUnitCombo(@NotNull final Long inUnitCombo,
                                                             @NotNull final IEcn4Context inContext) {
        AbstractAction<List<Container>> action = new AbstractReadAction<List<Container>>(inContext) {
            @Override
            protected void run(ActionResult<List<Container>> inResult) {
                ContainerByUnitComboIndexer containerByUnitComboIndexer =
                    (ContainerByUnitComboIndexer) inContext.getIndexer("ContainerByUnitCombo");
                List<Container> containers = containerByUnitComboIndexer.getAllDomainObjects();
                if (containers.isEmpty()) {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug("Couldn't find any container with unit combo");
                    }
                    inResult.setResultValue(Collections.<Container>emptyList());
                    return;
                }
                List<Container>  containerList =  Lists.newArrayList(Iterables.filter(containers,
                    new Predicate<Container>() {
                        @Override
                        public boolean apply(Container inContainer) {
                            Long candidateUnitCombo = inContainer.getUnitCombo();
                            // Rejecting 0 keeps units without a combo from being grouped together
                            // with each other.
                            return candidateUnitCombo != 0L && inUnitCombo.equals(candidateUnitCombo);
                        }
                    })
                );

                if (containerList.isEmpty()) {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug(String.format("Couldn't find containers with unit combo >%s<", inUnitCombo));
                    }
                    inResult.setResultValue(Collections.<Container>emptyList());
                    return;
                }
                inResult.setResultValue(DomainObjectHandler.replicate(containerList, 0));
            }
        };

        ActionResult<List<Container>> actionResult = action.execute();
        actionResult.throwExceptionIfExists();
        List<Container> filteredContainers = actionResult.getResultValue();
        return ImmutableList.copyOf(filteredContainers);
    }

    /**
     * Returns the non-chassis units that share the given unit's combo. The given unit itself is
     * included when the index holds it and it is not chassis-like.
     */
    public List<Container> getRelatedContainers(@NotNull final Container inContainer, @NotNull final IEcn4Context inContext) {
        return getRelatedUnits(inContainer, true, inContext);
    }

    /**
     * Returns the first chassis-like unit sharing the given unit's combo, or null if there is
     * none. With several, the index's iteration order decides which one is picked, and the others
     * are only logged.
     */
    public Container getRelatedChassis(@NotNull final Container inContainer, @NotNull final IEcn4Context inContext) {
        final List<Container> units = getRelatedUnits(inContainer, false, inContext);
        if (units.isEmpty()) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("Could not find chassis from unit %s", inContainer.toLogString()));
            }
            return null;
        }
        final Container firstChassis  = units.get(0);
        if (units.size() > 1) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("Found more than one chassis %s from unit %s - picking %s ",
                    Ecn4Util.concatenateLogStrings(units), inContainer.toLogString(), firstChassis.toLogString()));
            }
        }
        return firstChassis;
    }

    /**
     * Filters the ContainerByUnitCombo index to units with the given unit's combo. When
     * inFindContainer is true it keeps only non-chassis units, and when false only chassis-like
     * ones. A combo of 0 gives an empty list at once. The result is an immutable copy of the
     * index's objects, neither replicated nor read inside an action.
     */
    @NotNull
    private List<Container> getRelatedUnits(@NotNull Container inContainer, final boolean inFindContainer, @NotNull final IEcn4Context inContext) {
        final long desiredUnitCombo = inContainer.getUnitCombo();
        if (desiredUnitCombo == 0L) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("Supplied unit %s does not have a unit combo", inContainer.toLogString()));
            }
            return Collections.emptyList();
        }
        final ContainerByUnitComboIndexer containerByUnitComboIndexer = (ContainerByUnitComboIndexer)inContext.getIndexer("ContainerByUnitCombo");
        final List<Container> units = containerByUnitComboIndexer.getAllDomainObjects();
        if (units.isEmpty()) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Couldn't find any units with unit combo");
            }
            return Collections.emptyList();
        }
        return ImmutableList.copyOf(Iterables.filter(units, new Predicate<Container>() {
            @Override
            public boolean apply(@NotNull Container inContainer) {
                if (inFindContainer) {
                    if (inContainer.isChassisLike()) {
                        return false;
                    }
                } else {
                    if (!inContainer.isChassisLike()) {
                        return false;
                    }
                }
                final long candidateUnitCombo = inContainer.getUnitCombo();
                return candidateUnitCombo == desiredUnitCombo;
            }
        }));
    }

    /**
     * Resolves containers at a carriage position for one of three carriers, chosen in order. A
     * non-null machine name means a UTR: its carried work instructions are used. Otherwise a
     * non-blank truck license means an OTR: work instructions are matched by license. Otherwise a
     * non-blank position means a trailer: containers at that slot are used. Matching
     * work-instruction containers and trailer containers are combined, and an empty result gives
     * an empty list.
     */
    @NotNull
    public List<Container> resolveContainersFromTKPS(@Nullable final String inContainerPosition, @Nullable final String inChe, @Nullable final String inTruckLicense,
                                                     @Nullable final String inPosition, @NotNull final IEcn4Context inContext) {
        final CheHandler cheHandler = new CheHandler(inContext);
        final ContainerHandler containerHandler = new ContainerHandler(inContext);
        // A blank machine name yields no key and so no machine, yet it still counts as a UTR
        // below, which leaves no work instructions to examine.
        final CheNaturalKey cheNaturalKey = StringUtils.isNotBlank(inChe) ? CheNaturalKey.get(inChe) : null;
        final Che che = cheNaturalKey != null ? cheHandler.getCheByNaturalKey(cheNaturalKey) : null;

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("resolving container on the che  and cheNaturalKey key %s and truck license number %s", cheNaturalKey, inTruckLicense));
        }
        final boolean isOnUtr = (inChe != null);
        final boolean isOnOtr = (StringUtils.isNotBlank(inTruckLicense) && !isOnUtr);
        final boolean isOnTrailer = (!isOnOtr && !isOnUtr && StringUtils.isNotBlank(inPosition));
        List<Container> containerList = isOnTrailer ? getContainerListFromLocSlot(inPosition, inContext) : new ArrayList<Container>();
        // Instructions are only fetched when a machine was actually found, or in OTR mode; the
        // trailer mode relies on the slot list instead.
        List<WorkInstruction> cheWorkInstructions = (che != null) ? cheHandler.getCheCarriedWorkInstructions(che) :
            (isOnOtr) ? containerHandler.getWorkInstructionsByTruckLicense(inTruckLicense) : new ArrayList<WorkInstruction>();
        List<Container> containers = new ArrayList<Container>();

        for (WorkInstruction workInstruction : cheWorkInstructions) {
            String truckLicenseFromWI = workInstruction.getGateTruckLicense();
            if (workInstruction.getContainer() == null) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(String.format("container id %s not found in the workInstruction %s",
                        workInstruction.getContainer(), workInstruction.toLogString()));
                }
                continue;
            }
            // The gate position on truck takes priority; without one, the container's carriage
            // position is converted to a string and used instead.
            String existingPositionOnTruck = StringUtils.isNotBlank(workInstruction.getGatePositionOnTruck()) ?
                workInstruction.getGatePositionOnTruck() : String.valueOf(workInstruction.getContainer().getPosOnCarriage());
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("existingPositionOnTruck %s  and container id %s", existingPositionOnTruck,
                    workInstruction.getContainer().getEquipmentId()));
            }
            // With exactly one work instruction, its container is returned at once, whatever its
            // position and without the license checks.
            if (cheWorkInstructions.size() == 1) {
                containers.add(workInstruction.getContainer());
                return containers;
            } else {
                // Positions must parse to a number above zero. A position that is not a known jpos
                // type makes the whole method return an empty list, discarding any matches found
                // so far.
                if (StringUtils.isNotBlank(existingPositionOnTruck) && Long.parseLong(existingPositionOnTruck) > 0) {
                    final XmlRdtJposType xmlRdtJposType = XmlRdtJposType.getXmlRdtJposType(existingPositionOnTruck);
                    if (xmlRdtJposType != null) {
                        // In UTR mode, only the position has to equal the requested one.
                        if (existingPositionOnTruck.equals(inContainerPosition) && isOnUtr) {
                            if (LOGGER.isDebugEnabled()) {
                                LOGGER.debug(String.format("Found the  container %s  in position %s on truck   %s ",
                                    workInstruction.getContainer().getEquipmentId(), existingPositionOnTruck, che));
                            }
                            containers.add(workInstruction.getContainer());
                        }
                        // In OTR mode, the position must match and the request's license must
                        // equal the instruction's license exactly, case included. The license must
                        // also be non-numeric or a number above zero. For example, "0" is
                        // rejected, while "123" and "AB1" pass.
                        if (existingPositionOnTruck.equals(inContainerPosition) && StringUtils.isNotBlank(truckLicenseFromWI) &&
                            isOnOtr && inTruckLicense.equals(truckLicenseFromWI) &&
                            ((StringUtils.isNumeric(truckLicenseFromWI) && Long.parseLong(truckLicenseFromWI) > 0)
                                || !StringUtils.isNumeric(truckLicenseFromWI))) {
                            if (LOGGER.isDebugEnabled()) {
                                LOGGER.debug(String.format("Found the  container %s  in position %s on truck  with license number %s ",
                                    workInstruction.getContainer().getEquipmentId(), existingPositionOnTruck, inTruckLicense));
                            }
                            containers.add(workInstruction.getContainer());
                        }
                    } else {
                        LOGGER.warn(String.format("invalid PositionOnTruck %s  found in workinstruction %s", existingPositionOnTruck,
                            workInstruction.toLogString()));
                        return Collections.emptyList();
                    }
                }
            }
        }

        for (Container container : containerList) {
            // Positions of 0 or below compare as "0", so they match only when the requested
            // position is "0". A missing position is skipped.
            final String positionOnTrailer = container.getPosOnCarriage() == null ? null :
                container.getPosOnCarriage() > 0 ? String.valueOf(container.getPosOnCarriage()) : "0";
            if (positionOnTrailer == null) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(String.format("Position on Trailer is null for %s", container.toLogString()));
                }
                continue;
            }
            if (positionOnTrailer.equals(inContainerPosition)) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(String.format("Found the  container %s  in position %s on truck   %s ",
                        container.getEquipmentId(), positionOnTrailer, che));
                }
                containers.add(container);
            }
        }

        if (!containers.isEmpty()) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("Found the number of container %s  in position %s on truck %s and " +
                    " license number %s ", containers.size(), inContainerPosition, inChe, inTruckLicense));
            }
            return containers;
        }
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info("Could not find container in truck slot " + inContainerPosition);
        }
        return Collections.emptyList();
    }

    /**
     * Finds the chassis under the given units inside a read action. Each container is refreshed to
     * its current version, and a null refresh is logged and skipped. The chassis id comes from
     * UnitAndPosition, or else from the container. Blank ids are skipped, and each id is resolved
     * by natural key. Results go into a HashSet, so duplicates under Container.equals are
     * collapsed, and the returned order follows the set rather than the input.
     */
    @NotNull
    public List<Container> resolveChassisFromContainer(@NotNull final IEcn4Context inContext,
                                                       @NotNull final List<UnitAndPosition> inUnitAndPositions) {
        if (inUnitAndPositions.isEmpty()) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("No unit details are found while resolving the chassis");
            }
            return Collections.emptyList();
        }
        List<Container> ladenChassis = new ArrayList<Container>();
        ladenChassis.addAll(new AbstractReadAction<Set<Container>>(inContext) {
            @Override
            protected void run(ActionResult<Set<Container>> inResult) {
                Set<Container> ladenChassisInner = new HashSet<Container>();
                for (UnitAndPosition unitAndPosition : inUnitAndPositions) {
                    Container container = unitAndPosition.getContainer();

                    Container latestCopyOfContainer = getRequiredCurrentVersion(container);
                    if (latestCopyOfContainer == null) {
                        LOGGER.error("Found null unit and position");
                        continue;
                    }
                    // get the chassis id from UnitAndPosition first, if there is no chassis value then get from inUnit
                    final String chassisId = StringUtils.isNotBlank(unitAndPosition.getChassis()) ?
                        unitAndPosition.getChassis() : latestCopyOfContainer.getChassis();
                    if (StringUtils.isBlank(chassisId)) {
                        continue;
                    }

                    // get chassis base on the chassis id
                    final Container chassis = getContainerByNaturalKey(ContainerNaturalKey.get(chassisId));
                    if (chassis != null) {
                        ladenChassisInner.add(chassis);
                    }
                }
                // The set is replicated with depth 0 and then copied into a new ArrayList, so the
                // caller gets a modifiable list.
                inResult.setResultValue(DomainObjectHandler.replicate(ladenChassisInner, 0));
            }
        }.execute().getResultValue());
        return ladenChassis;
    }

    /**
     * Logs each unit only when a tier yields more than one, and only at debug level.
     */
    private void logDebugMessage(@NotNull final String inLocSlot, @NotNull final List<Container> inContainers) {
        if (LOGGER.isDebugEnabled()) {
            if (inContainers.size() > 1) {
                for (Container container : inContainers) {
                    LOGGER.debug(String.format("Found Multiple Units at %s : {%s}", inLocSlot, container.getNaturalKey()));
                }
            }
        }
    }

    /**
     * Asks the geodetic messenger for container entities within the given radius around a position
     * built from the XML position and optional machine. Each entity key is resolved as a container
     * natural key. Keys that do not resolve are logged and skipped. An empty geodetic answer, an
     * IOException or a ValidationException all give an empty list.
     */
    @NotNull
    public List<Container> resolveContainersFromGeoPosition(@NotNull final IEcn4Context inContext,
                                                            @NotNull final XmlRdtPosition inXmlRdtPosition,
                                                            @Nullable final XmlRdtChe inXmlRdtChe,
                                                            final int inRadiusInCms) {
        IGeodeticManager geodeticManager = inContext.getGeodeticManager();
        IGeodeticMessenger messenger = geodeticManager.getGeodeticMessenger();
        IGeodeticPosition geodeticPosition = GeodeticPosition.create(inXmlRdtPosition, inXmlRdtChe);
        try {
            // The messenger's result is copied into an immutable list before the lookups, so the
            // loop works on a fixed snapshot.
            ImmutableList<IGeodeticEntity> geodeticEntities = ImmutableList.copyOf(messenger.getContainers(geodeticPosition, inRadiusInCms));

            if (!geodeticEntities.isEmpty()) {
                List<Container> containers = new ArrayList<Container>();
                for (IGeodeticEntity geodeticEntity : geodeticEntities) {
                    Container container = getContainerByNaturalKey(ContainerNaturalKey.get(geodeticEntity.getEntityKey()));
                    if (container == null) {
                        LOGGER.error(String.format("Container %s not found", geodeticEntity.getEntityKey()));
                        continue;
                    }
                    containers.add(container);
                }
                return containers;
            }
        } catch (IOException | ValidationException e) {
            LOGGER.error(String.format("Exception : %s", e));
        }
        return Collections.emptyList();
    }

    /**
     * Returns the block type code of the slot's bin, or -1 when the bin is unknown or has no
     * block. The code is returned unchanged; isHeap is one consumer that interprets it.
     */
    public int getBlockType(@Nullable String inSlot) {
        int unknownBlockType = -1;
        String binName = StorageIndex.getBinNameForSlot(inSlot);
        IXpsYardBin bin = Ecn4Util.getBin(binName, _context);
        if (bin == null) {
            LOGGER.error(String.format("Position >%s< is an unknown bin", inSlot));
            return unknownBlockType;
        }
        IXpsYardBlock block = bin.getBlock();
        return block == null ? unknownBlockType : block.getBlockType();
    }

    /**
     * Decides by the block's type code alone. resolveAllUnitsFromLocSlot instead chooses heap
     * handling by whether the bin is an XpsNonStackBlock, so the two tests are independent.
     */
    public boolean isHeap(@NotNull IXpsYardBlock inBlock) {
        final int blockType = inBlock.getBlockType();
        // block type codes that are treated as heap blocks
        switch (blockType) {
            case 9:
            case 10:
            case 11:
            case 14:
            case 15:
                return true;
        }
        return false;
    }

    /**
     * For each ID, requires exactly one container from the partial-key search, within a single
     * read action. Checking stops at the first ID that fails, and its
     * XmlRdtStateTransitionException reaches the caller through throwExceptionIfExists after
     * execute.
     */
    public void isValidateUniqueContainerFromID(@NotNull final List<ContainerNaturalKey> inContainerIDs, @NotNull final IEcn4Context inContext)
        throws XmlRdtStateTransitionException {
        AbstractAction<Void> validateDispatchAction = new AbstractReadAction<Void>(inContext) {
            @Override
            protected void run(ActionResult<Void> inResult) throws XmlRdtStateTransitionException {
                for (ContainerNaturalKey containerID : inContainerIDs) {
                    List<Container> matchingContainers = getContainersByPartialNaturalKey(containerID);
                    //Check that exactly one container matches the ID.
                    doUniqueContainerValidation(matchingContainers, containerID);
                }
            }
        };
        ActionResult<Void> actionResult = validateDispatchAction.execute();
        actionResult.throwExceptionIfExists();
    }

    /**
     * Zero matches raise UNKNOWN_CONTAINER, and more than one raise MORE_THAN_ONE_CONTAINER. For
     * example, a partial ID matching two equipment ids fails. Exactly one match returns normally.
     */
    public void doUniqueContainerValidation(@NotNull final List<Container> inMatchingContainers, ContainerNaturalKey inContainerNaturalKey)
        throws XmlRdtStateTransitionException {
        if (inMatchingContainers.isEmpty()) {
            XmlRdtError xmlRdtError = XmlRdtError.create(XmlRdtErrorCode.UNKNOWN_CONTAINER, null, inContainerNaturalKey);
            throw new XmlRdtStateTransitionException(xmlRdtError, true);
        } else if (inMatchingContainers.size() > 1) {
            XmlRdtError xmlRdtError = XmlRdtError.create(XmlRdtErrorCode.MORE_THAN_ONE_CONTAINER, null, inContainerNaturalKey);
            throw new XmlRdtStateTransitionException(xmlRdtError, true);
        }
    }
        /**
         * Resolves the machine when a key is given, and passes it, possibly null, to
         * getAllCurrentRehandlingContainers. Each returned natural key is resolved, and keys with
         * no valid container are skipped. A container is kept only when its loc slot equals
         * inFromPosition exactly, with no trimming and with case kept, unlike
         * findContainersByLocSlot.
         */
        @NotNull
        public List<Container> resolveCurrentRehandlingContainers(@NotNull final String inFromPosition, @Nullable final CheNaturalKey inFilterRehandlesExceptCheId) {

            final CheHandler cheHandler = new CheHandler(_context);
            final Che che = inFilterRehandlesExceptCheId != null ? cheHandler.getCheByNaturalKey(inFilterRehandlesExceptCheId) : null;
            Collection<ContainerNaturalKey> containerNaturalKeys = cheHandler.getAllCurrentRehandlingContainers(che);

            List<Container> containers = new ArrayList<Container>();
            for (ContainerNaturalKey containerNaturalKey : containerNaturalKeys) {
                Container container = getContainerByNaturalKey(containerNaturalKey);
                if (container == null) {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug(format("No rehandling Container found with natural key >%s<", containerNaturalKey));
                    }
                    continue;
                }

                if (inFromPosition.equals(container.getLocSlot())) {
                    containers.add(container);
                }
            }
            return containers;
        }

    /**
     * Decides whether a discharged transshipment container qualifies for direct vessel load and,
     * if so, which load work instruction applies. With the DVS_LLD parameter off it returns
     * (false, null) without reading anything. Otherwise the container must exist, have the
     * TRANSSHIP queue category and no hold, and then pass the work instruction, queue and shift,
     * and timing checks, in that order. Success gives (true, loadWI).
     */
    public DoubleValue<Boolean, WorkInstruction> gatherDirectVesselLoadTranshipmentContainerInfo(final ContainerNaturalKey inDischargedContainerNaturalKey,  @NotNull final IEcn4Context inContext){
        // The same false instance is returned by every rejecting path, including a missing action
        // result.
        final DoubleValue<Boolean, WorkInstruction> returnableFalse = new DoubleValue(false, null);
        final SharedParameterHandler parameterHandler = new SharedParameterHandler(inContext);
        if (!parameterHandler.getEcParameterAsBoolean(EcParameter.DVS_LLD)){
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Direct Vessel Load parameter DVS_LLD is disabled...");
            }
            return returnableFalse;
        }
        final AbstractAction<DoubleValue<Boolean, WorkInstruction>> action = new AbstractReadAction<DoubleValue<Boolean, WorkInstruction>>(inContext) {
            @Override
            protected void run(ActionResult<DoubleValue<Boolean, WorkInstruction>> inResult) {
                // The default is set first, so every early return in run leaves a false result.
                inResult.setResultValue(returnableFalse);
                final Container dischargedContainer = getContainerByNaturalKey(inDischargedContainerNaturalKey);
                if (dischargedContainer == null){
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug(String.format("Discharged Container >%s<, is not a Transhipment container, not" +
                            " a valid " +
                            "Direct vessel move", inDischargedContainerNaturalKey));
                    }
                    return;
                }

                if (!QCategoryType.TRANSSHIP.getQCatType().equals(dischargedContainer.getQCategory())){

                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug(String.format("Discharged Container >%s<, is not a Transhipment container, not" +
                            " a valid " +
                            "Direct vessel move", dischargedContainer.toLogString()));
                    }
                    return;
                }

                if (dischargedContainer.hasHold()){

                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug(String.format("Transhipment container >%s<, has a hold, not" +
                            " a valid " +
                            "Direct vessel move", dischargedContainer.toLogString()));
                    }
                    return;
                }

                // The next work instruction is taken as the discharge move.
                final WorkInstruction dischargeWI =  dischargedContainer.getNextWorkInstruction(inContext);
                final List<WorkInstruction> workInstructions = dischargedContainer.getWorkInstructionsByMoveStageAndMoveNumber(inContext);
                // The second entry in move stage and move number order is taken as the load move.
                // With fewer than two entries, loadWI is null and the first check rejects.
                final WorkInstruction loadWI =  workInstructions.size() > 1 ? workInstructions.get(1) : null;

                // The checks short-circuit. The later two declare non-null arguments and are
                // reached only after the first has confirmed both instructions exist.
                if (validateTranshipmentContainerWorkInstructions(dischargedContainer, dischargeWI, loadWI) &&
                    validateTranshipmentContainerWorkQueueShift(dischargedContainer, dischargeWI, loadWI) &&
                    validateTranshipmentContainerLoadDischargeTimes(dischargedContainer, dischargeWI, loadWI)){
                    if (LOGGER.isInfoEnabled()) {
                        LOGGER.info(String.format("WorkInstruction, WorkShift, Vessel Visit, Discharge/Load timings are validated," +
                            "for the transhipment container >%s<, Eligible for Direct vessel Load, Can be swapped to Load Queue WI",
                            dischargedContainer.toLogString()));
                    }
                    inResult.setResultValue(new DoubleValue(true, loadWI));
                    return;
                }
            }
            /**
             * Validated the work Instructions Discharge and Load for a transhipment container
             * @param inDischargedContainer
             * @param inDischargeWI
             * @param inLoadWI
             * @return true, if it is valid move.
             */
            private boolean validateTranshipmentContainerWorkInstructions(@NotNull final Container inDischargedContainer,
                                                                          @Nullable final WorkInstruction inDischargeWI,
                                                                          @Nullable final WorkInstruction inLoadWI){
                // Both instructions must exist. The discharge must be a DSCH move and the load a
                // LOAD move, or the container is rejected.
                if (inDischargeWI != null && inLoadWI != null){
                    if (!WorkInstructionMoveKind.DSCH.equals(inDischargeWI.getMoveKindEnum()) ||
                        !WorkInstructionMoveKind.LOAD.equals(inLoadWI.getMoveKindEnum())){
                        if (LOGGER.isDebugEnabled()) {
                            LOGGER.debug(String.format("No valid Discharge >%s< and oad >%s< work Instructions are not related to" +
                                " transhipment container >%s< " +
                                " not a valid " +
                                "Direct vessel move", inDischargeWI.toLogString(), inLoadWI.toLogString(),
                                inDischargedContainer.toLogString()));
                        }
                        return false;
                    }

                    // A discharge instruction flagged as definite rejects the container.
                    if (inDischargeWI.getIsDefiniteMove()){

                        if (LOGGER.isDebugEnabled()) {
                            LOGGER.debug(String.format("Discharge >%s<  work Instruction is not definite move for the " +
                                "transhipment container >%s<, not" +
                                " a valid " +
                                "Direct vessel move", inDischargeWI.toLogString(), inDischargedContainer.toLogString()));
                        }
                        return false;
                    }
                }else{
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug(String.format("No Discharge and Load work Instructions are not related to  transhipment" +
                            " container >%s<, not" +
                            " a valid " +
                            "Direct vessel move", inDischargedContainer.toLogString()));
                    }
                    return false;
                }
                return true;
            }

            /**
             * Validates the work queues and work shifts for the transhipment container. At least one of the queues
             * must be active and at least one of the shifts must have a visit.
             * @param inDischargedContainer
             * @param inDischargeWI
             * @param inLoadWI
             * @return true, if it is valid shift.
             */
            private boolean validateTranshipmentContainerWorkQueueShift (@NotNull final Container inDischargedContainer,
                                                                         @NotNull final WorkInstruction inDischargeWI,
                                                                         @NotNull final WorkInstruction inLoadWI){
                // Both work queues must exist; a missing queue rejects without a log at the check
                // below.
                final WorkQueue dischargeWQ =  inDischargeWI.getQueue();
                final WorkQueue loadWQ =  inLoadWI.getQueue();
                if (dischargeWQ == null || loadWQ == null){
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug("Load or/and Discharge Work Queue is null");
                    }
                    return false;
                }

                // Rejects only when neither queue has QIsBlue set; one blue queue is enough.
                if (!dischargeWQ.getQIsBlue() && !loadWQ.getQIsBlue()) {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug(String.format("Load >%s< and >%s< Discharge Work Queues  should be a active for the " +
                            "transhipment container >%s<, " +
                            " not a valid " +
                            "Direct vessel move", dischargeWQ.toLogString(), loadWQ.toLogString(),
                            inDischargedContainer.toLogString()));
                    }
                    return false;
                }
                // Each queue's first related shift is used, and a missing shift on either side
                // rejects silently.
                final WorkShift dischargeWorkShift = dischargeWQ.getFirstRelatedShift();
                final WorkShift loadWorkShift = loadWQ.getFirstRelatedShift();
                if (dischargeWorkShift == null || loadWorkShift == null){
                    return false;
                }

                // The double negation rejects only when both visits are empty. For example, a
                // discharge shift visit of "" with a load visit "V1" passes.
                if (!StringUtils.isNotEmpty(dischargeWorkShift.getVisit()) &&  !StringUtils.isNotEmpty(loadWorkShift.getVisit())){
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug(String.format("Load >%s< and >%s< Discharge Work Shifts should have a valid " +
                            "Visit active for the " +
                            "transhipment container >%s<, " +
                            " not a valid " +
                            "Direct vessel move", dischargeWorkShift.toLogString(), loadWorkShift.toLogString(),
                            inDischargedContainer.toLogString()));
                    }
                    return false;
                }

                if (LOGGER.isInfoEnabled()){

                    LOGGER.info(String.format("Load Ship >%s< and Discharge Ship >%s< for the " +
                        "transhipment container >%s<", loadWorkShift.getVisit(), dischargeWorkShift.getVisit(),
                        inDischargedContainer.toLogString()));
                }
                return true;
            }

            /**
             * Validates the estimated move times of the discharge and load work instructions for the transhipment
             * container. The load move must not be before the discharge move, and the interval between the two moves
             * must not exceed the buffer time.
             * @param inDischargedContainer
             * @param inDischargeWI
             * @param inLoadWI
             * @return true, eligible for direct vessel.
             */
            private boolean validateTranshipmentContainerLoadDischargeTimes(@NotNull final Container inDischargedContainer,
                                                                            @NotNull final WorkInstruction inDischargeWI,
                                                                            @NotNull final WorkInstruction inLoadWI) {

                final Date dischargeTime = inDischargeWI.getEstimatedMoveTime();
                final Date loadMoveTime = inLoadWI.getEstimatedMoveTime();
                // Used only to print times of day with milliseconds in log output; the dates
                // themselves are not shown.
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm:ss,SSS");
                if (dischargeTime != null && loadMoveTime != null) {

                    // The container is rejected when validateReasonableRange returns true for
                    // either estimated time.
                    if (TimeUtils.validateReasonableRange(dischargeTime) || TimeUtils.validateReasonableRange(loadMoveTime)) {
                        if (LOGGER.isDebugEnabled()) {
                            LOGGER.debug(format("Load Ship move time >%s< and Discharge Ship move time >%s< should be reasonable" +
                                    " range, for the " +
                                    "transhipment container >%s<, " +
                                    " not a valid " +
                                    "Direct vessel move", simpleDateFormat.format(loadMoveTime), simpleDateFormat.format(dischargeTime),
                                inDischargedContainer.toLogString()));
                        }
                        return false;
                    } else {
                        if (LOGGER.isInfoEnabled()) {
                            LOGGER.info(String.format("Load Ship move time >%s< and Discharge Ship move time >%s< for the transhipment container >%s<",
                                simpleDateFormat.format(loadMoveTime), simpleDateFormat.format(dischargeTime),
                                inDischargedContainer.toLogString()));
                        }
                    }



                    // A discharge later than the load rejects; equal times pass.
                    if (dischargeTime.after(loadMoveTime)) {
                        if (LOGGER.isDebugEnabled()) {
                            LOGGER.debug(String.format("Outbound Ship loading is occurring >%s< before inbound ship discharge >%s<, for " +
                                "the transhipment container >%s<, " +
                                " not a valid " +
                                "Direct vessel move", simpleDateFormat.format(loadMoveTime), simpleDateFormat.format(dischargeTime),
                                inDischargedContainer.toLogString()));
                        }
                        return false;
                    }

                    // BUF_DLD is taken in seconds, defaulting to 0, and turned into milliseconds.
                    // The cast to long happens before the multiplication, so it cannot overflow
                    // int. For example, a buffer of 600 gives 600000 ms: a discharge at 10:00 with
                    // a load at 10:08 (480000 ms) passes, while a load at 10:12 (720000 ms) fails.
                    // A buffer of 0 lets only equal times pass.
                    final long bufferTimeMS = (long)parameterHandler.getIntEcParameterDefaultZero(EcParameter.BUF_DLD) * 1000;
                    final long dischargeTimeMS = dischargeTime.getTime();
                    final long loadTimeMS =  loadMoveTime.getTime();

                    if (bufferTimeMS < loadTimeMS - dischargeTimeMS){
                        if (LOGGER.isDebugEnabled()) {
                            LOGGER.debug(format("Interval time for Load Ship move time and Discharge Ship move time >%s< ms," +
                                    " Buffer time >%s< ms for load Time >%s< and Discharge Time >%s<  the transhipment " +
                                    "container >%s<, " +
                                    " Buffer time is less than interval time, not a valid " +
                                    "Direct vessel move", bufferTimeMS, loadTimeMS-dischargeTimeMS,
                                simpleDateFormat.format(loadMoveTime), simpleDateFormat.format(dischargeTime),
                                inDischargedContainer.toLogString()));

                        }
                        return false;
                    }
                    if (LOGGER.isInfoEnabled()){
                        LOGGER.info(String.format("Interval time for Load Ship move time and Discharge Ship move time >%s< ms," +
                            " Buffer time >%s<   ms for load Time >%s< and Discharge Time >%s< for the transhipment " +
                            "container >%s<",
                            bufferTimeMS, loadTimeMS - dischargeTimeMS, simpleDateFormat.format(loadMoveTime), simpleDateFormat.format(dischargeTime),
                            inDischargedContainer.toLogString()));
                    }
                }else{
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug(String.format("Load Ship move time or Discharge Ship move time is null, for " +
                            "the transhipment container >%s<,  not a valid " +
                            "Direct vessel move", inDischargedContainer.toLogString()));
                    }
                    return false;
                }
                return true;
            }
        };

        // Exceptions captured during run are rethrown here, before the value is read.
        final ActionResult<DoubleValue<Boolean, WorkInstruction>> actionResult = action.execute();
        actionResult.throwExceptionIfExists();
        DoubleValue<Boolean, WorkInstruction> actionReturned = actionResult.getResultValue();
        return (actionReturned != null) ? actionReturned : returnableFalse;
    }

    /**
     * Reads the unit's nominal length inside a read action, rethrows any captured exception, and
     * compares the result with the given value by reference (==).
     */
    public boolean isNOMContainer(@NotNull final IUnit inContainer, @NotNull final NominalLength inNominalLength) {
        AbstractAction<NominalLength> readAction = new AbstractReadAction<NominalLength>(_context) {
            @Override
            protected void run(ActionResult<NominalLength> inResult) {
                NominalLength nominalLength = inContainer.getNominalLength(_context);
                inResult.setResultValue(nominalLength);
            }
        };
        ActionResult<NominalLength>  actionResult = readAction.execute();
        actionResult.throwExceptionIfExists();
        return inNominalLength == actionResult.getResultValue();
    }

    /**
     * set unit current position, where it was moved
     */
    public void setContainerPosition(@NotNull final IUnit inUnit, WorkInstruction inWorkInstruction,
                                     @Nullable LocOrientation inLocOrientation, String inLocSlot, Character inLocType) {
        // The unit is cast to Container, so any other IUnit implementation fails here. The
        // container's own position object is changed in place: slot, type and the work
        // instruction's loc id are set, and the orientation only when one is given.
        ContainerPosition containerPosition = ((Container)inUnit).getContainerPosition();
        containerPosition.setLocSlot(inLocSlot);
        containerPosition.setLocType(inLocType);
        containerPosition.setLocId(inWorkInstruction.getLocId());
        if (inLocOrientation != null) {
            containerPosition.setLocOrientation((long) inLocOrientation.toSerialValue());
        }
        // A new movement keyed by the position's key links the updated position and the work
        // instruction, and is marked as carrying move info. No mapper update is made here, so the
        // changes stay on the in-memory objects.
        ContainerMovement containerMovement = new ContainerMovement(containerPosition.getKey());
        containerMovement.setPosition(containerPosition);
        containerMovement.setWorkInstruction(inWorkInstruction, _context);
        containerMovement.setHasMoveInfo(true);
        containerPosition.setMovement(containerMovement);
    }
}
