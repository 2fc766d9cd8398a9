/*
 * Processes a manual drop rehandle request from a CHE in three steps. A read action validates the
 * message and the CHE's inventory and builds one UnitAndPosition per reported position from
 * replicated domain objects. The method then inventories each unit at its slot, marrying it to an
 * ITV or chassis and updating the transfer point. A write action then registers a rehandle event
 * per container, clears its inventoried-by-CHE mark and returns the natural keys, which are
 * removed from the payload before CHE state attributes are cleared. The unknownPosition flag set
 * during the inventory loop decides both the transfer point update and whether the drop rehandle
 * message is sent.
 */
package com.talbero.ecn4.xmlrdt.states.transitions;

import com.google.common.collect.ImmutableSet;
import com.talbero.community.bento.datatypes.Point3D;
import com.talbero.ecn4.Ecn4Exception;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.AbstractWriteAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.esb.dbintf.impl.AscTransferPointStatusEnum;
import com.talbero.ecn4.esb.dbintf.impl.AscUtil;
import com.talbero.ecn4.model.api.IDomainObject;
import com.talbero.ecn4.model.api.LocOrientation;
import com.talbero.ecn4.model.impl.AbstractNaturalKey;
import com.talbero.ecn4.model.impl.AcceptContainerOperations;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheHandler;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerHandler;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DomainObjectHandler;
import com.talbero.ecn4.model.impl.EcOperations;
import com.talbero.ecn4.model.impl.PositionableHandler;
import com.talbero.ecn4.model.impl.UnitAndPosition;
import com.talbero.ecn4.model.impl.WorkAssignment;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.util.QuadrupleValue;
import com.talbero.ecn4.xmlrdt.impl.StateAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.StateRequestAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtDoorDirection;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtError;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtErrorCode;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtHelper;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtJposType;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtMessageWrapper;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtPosition;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.PayloadSummary;
import com.talbero.ecn4.xmlrdt.states.RehandleEventGenerator;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.ecn4.xmlrdt.states.StateMachineException;
import com.talbero.ecn4.xmlrdt.states.XmlRdtStateTransitionException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Transition action for dropping containers that a CHE picked up during a rehandle, tying the
 * inventory step to the later cleanup of payload and state attributes.
 */
public class DropRehandleStateTransitionEvent extends AbstractRehandleStateTransitionEvent {
    /**
     * Every instance is a manual rehandle, which the inherited helpers read from _rehandleType.
     */
    DropRehandleStateTransitionEvent() {
        _rehandleType = RehandleType.MANUAL_REHANDLE;
    }


    /**
     * Missing CONTEXT or MESSAGE request attributes fail fast with IllegalArgumentException,
     * before any action runs; validation failures inside the read action are routed through
     * handleInputException instead.
     */
    @Override
    public void perform(@NotNull final StateId inFrom,
                        @NotNull final StateId inTo,
                        @NotNull final IStateContext inStateContext)
            throws StateMachineException {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("Performing drop rehandle transition action from [%s] to [%s]...", inFrom, inTo));
        }

        final IEcn4Context context = (IEcn4Context) inStateContext.getRequestAttribute(StateRequestAttributeKey.CONTEXT);
        if (context == null) {
            throw new IllegalArgumentException("State context does not have a valid CONTEXT attribute");
        }
        final XmlRdtMessageWrapper message = (XmlRdtMessageWrapper) inStateContext.getRequestAttribute(StateRequestAttributeKey.MESSAGE);
        if (message == null) {
            throw new IllegalArgumentException("State context does not have a valid MESSAGE attribute");
        }
        final CheNaturalKey cheName = message.getCheName();

        final ContainerHandler containerHandler = new ContainerHandler(context);
        // Extract data needed from context for easier sharing in closure.
        final List<XmlRdtPosition> xmlRdtPositions = message.getChePositions();

        // The result holds, in order, a replica of the CHE, the first handled container of its
        // current work assignment, a replica of the work assignment, and the units to drop; the
        // second and third can be null.
        AbstractAction<QuadrupleValue<Che, Container, WorkAssignment, List<UnitAndPosition>>> validateInventoryAction =
        new AbstractReadAction<QuadrupleValue<Che, Container, WorkAssignment, List<UnitAndPosition>>>(context) {
            @Override
            protected void
            run(final ActionResult<QuadrupleValue<Che, Container, WorkAssignment, List<UnitAndPosition>>> inResult)
                    throws XmlRdtStateTransitionException {
                PositionableHandler positionableHandler = new PositionableHandler(context);
                // An empty position list is rejected before the CHE is looked up, so the later
                // get(0) calls on the positions and units always have an element.
                if (xmlRdtPositions.isEmpty()) {
                    throw new XmlRdtStateTransitionException(XmlRdtError.create(XmlRdtErrorCode.NO_POSITION_SPECIFIED, null), true);
                }

                CheHandler cheHandler = new CheHandler(context);
                if (cheName == null) {
                    throw new XmlRdtStateTransitionException(XmlRdtError.create(XmlRdtErrorCode.UNKNOWN_CHE, null, "Null chename"), true);
                }
                Che che = cheHandler.getCheByNaturalKey(cheName);
                if (che == null) {
                    throw new XmlRdtStateTransitionException(XmlRdtError.create(XmlRdtErrorCode.UNKNOWN_CHE, null, cheName), true);
                }
                // firstContainer stays null when the CHE has no current work assignment or that
                // assignment has handled no containers.
                WorkAssignment workAssignment = che.getCurrentWorkAssignment(context);
                Container firstContainer = null;
                if (workAssignment != null) {
                    List<Container> containers = workAssignment.getHandledContainers(context);
                    if (!containers.isEmpty()) {
                        firstContainer = containers.get(0);
                    }
                }
                // These are the containers the CHE currently holds; the first one is the fallback
                // for any position without a container key in the payload.
                List<Container> containers = cheHandler.getInventoriedContainer(che);
                // Without an inventoried container there is nothing to drop.
                if (containers.isEmpty()) {
                    XmlRdtError xmlRdtError = XmlRdtError.create(XmlRdtErrorCode.CHE_HANDLE_ZERO_CONTAINERS, null);
                    throw new XmlRdtStateTransitionException(xmlRdtError, true);
                }

                List<UnitAndPosition> unitAndPositions = new ArrayList<UnitAndPosition>();
                // This will extract any container references from the message and use it.
                Map<XmlRdtJposType, AbstractNaturalKey<? extends IDomainObject>> payloadContainerKeys = PayloadSummary.getPayloadContainerKeys(inStateContext);
                for (XmlRdtPosition xmlRdtPosition : xmlRdtPositions) {
                    XmlRdtJposType jPosType = xmlRdtPosition.getJobPositionEnum();
                    Point3D cartesianPoint = xmlRdtPosition.getXYPosition();

                    // A key found for this job position type wins; otherwise the first inventoried
                    // container is used, so two positions with no payload keys both resolve to
                    // containers.get(0).
                    ContainerNaturalKey containerKey = (ContainerNaturalKey) payloadContainerKeys.get(jPosType);
                    assert jPosType != null;
                    Container container = containerKey != null ? containerHandler.getContainerByNaturalKey(containerKey) :
                            containers.get(0);

                    if(LOGGER.isDebugEnabled() ) {
                        LOGGER.debug("Container value " + container);
                    }

                    // Reached when the lookup yields no container; unlike the earlier checks, this
                    // error is raised with false as its second argument.
                    if (container == null) {
                        XmlRdtError xmlRdtError = XmlRdtError.create(XmlRdtErrorCode.CANNOT_FIND_CONTAINER_FOR_JOB_POS, null,
                                                                     xmlRdtPosition.getPositionName());
                        throw new XmlRdtStateTransitionException(xmlRdtError, false);
                    }
                    String positionName = xmlRdtPosition.getPositionName();
                    final XmlRdtDoorDirection xmlRdtDoorDirection = xmlRdtPosition.getDoorDirection();
                    // The door direction is mapped through its XML-RDT string; an absent direction
                    // leaves the orientation null on the built unit.
                    LocOrientation locOrientation = xmlRdtDoorDirection != null ? LocOrientation.fromString(xmlRdtDoorDirection.getXmlRdtString()) : null;
                    try {
                        // The tier may be appended to the position name; if lookup throws,
                        // handleExecutionException is called and, should it return, the name as
                        // received is kept.
                        positionName = positionableHandler.getAppendedTierRequired(positionName, container);
                    } catch (Ecn4Exception e) {
                        handleExecutionException(e, "Error handling dropRehandleContainer message",
                                         XmlRdtErrorCode.CANNOT_COMPLETE_JOB, LOGGER);

                    }

                    String chassis = xmlRdtPosition.getChassisID();
                    // The container is replicated so the unit can be used after the read action
                    // ends, and the position is stored upper-cased.
                    UnitAndPosition.Builder builder = new UnitAndPosition.Builder((Container) container.replicate(0),
                                                                                  positionName.toUpperCase(),
                                                                                  cartesianPoint, context);
                    builder.locOrientation(locOrientation);
                    if (chassis != null) {
                        builder.chassis(chassis);
                        // Several inventoried containers together with a chassis only log a
                        // warning; the unit is still built and added.
                        if (containers.size() > 1) {
                            LOGGER.warn(String.format("Multiple containers being rehandled with a chassis - unsupported use case"));
                        }
                    }
                    UnitAndPosition unitAndPosition = builder.build();

                    unitAndPositions.add(unitAndPosition);
                }
                // Replicas are returned so that the objects can be read outside this read action.
                QuadrupleValue<Che, Container, WorkAssignment, List<UnitAndPosition>> result =
                        new QuadrupleValue<Che,Container, WorkAssignment, List<UnitAndPosition>>(DomainObjectHandler.replicate(che, 0),
                                                                      DomainObjectHandler.replicate(firstContainer, 0),
                                                                      DomainObjectHandler.replicate(workAssignment, 0),
                                                                      unitAndPositions);
                inResult.setResultValue(result);
            }
        };


        ActionResult<QuadrupleValue<Che, Container, WorkAssignment, List<UnitAndPosition>>> actionResult
                = validateInventoryAction.execute();
        // A failed validation result is reported here with CANNOT_UPDATE_INVENTORY before its
        // value is read.
        handleInputException(actionResult, "Error processing drop rehandle request",
                             XmlRdtErrorCode.CANNOT_UPDATE_INVENTORY, LOGGER);

        QuadrupleValue<Che, Container, WorkAssignment, List<UnitAndPosition>> result = actionResult.getResultValue() ;
        Che che = result.getFirst();
        WorkAssignment workAssignment = result.getThird();
        List<UnitAndPosition> unitAndPositions = result.getForth();
        assert che != null;
        assert unitAndPositions != null && !unitAndPositions.isEmpty();
        // Starts true and is overwritten for every unit that has a container and a non-blank
        // position. After the loop it reflects the last such unit; if none qualifies it stays
        // true, so neither the transfer point nor the drop rehandle message is touched.
        boolean unknownPosition = true;
        // Passed on to the drop rehandle message.
        boolean isInventorySuccess = true;
        try {
            EcOperations ecOperations = new EcOperations(context);
            for(UnitAndPosition unitAndPosition : unitAndPositions) {
                final Container container = unitAndPosition.getContainer();
                final String position = unitAndPosition.getPosition();
                // A position matching NO_SLOT_PATTERN is inventoried at an unknown slot.
                if(container != null && StringUtils.isNotBlank(position)) {
                    assert position != null;
                    Matcher m = EcOperations.NO_SLOT_PATTERN.matcher(position);
                    // A matching position is inventoried as "???" with the unknown flag set; any
                    // other position is passed upper-cased.
                    unknownPosition = m.matches();
                    String positionToUse = unknownPosition ? "???" : position.toUpperCase();
                    // Always record the event as an inventory even if the position is fake.
                    ecOperations.inventoryContainer(che, Arrays.asList(container), positionToUse,
                                                    unitAndPosition.getLocOrientation(), unitAndPosition.getCartesianPosition(),
                                                    getMoveKind(),
                                                    unknownPosition);
                    // The chassis check always uses the first message position, whichever unit is
                    // being processed.
                    XmlRdtPosition xmlRdtPosition = xmlRdtPositions.get(0);
                    String positionName = xmlRdtPosition != null ? xmlRdtPosition.getPositionName() : null;
                    positionName = positionName != null ? positionName.toUpperCase() : null;
                    boolean isOnUnattachedChassis = isOnUnattachedChassis(xmlRdtPosition, positionName, context);
                    // If the first unit carries an ITV, the units are married to it with an empty
                    // work instruction list; otherwise, if the position is on an unattached
                    // chassis, only the chassis state is validated. Both calls receive the whole
                    // unit list on every pass of the loop.
                    if (unitAndPositions.get(0).getItv() != null) {
                        List<WorkInstruction> workInstructions = Collections.emptyList();
                        validateITVAndChassisStateThenMarry(unitAndPositions, che, workInstructions, ecOperations, context);
                    } else if (isOnUnattachedChassis && !unitAndPositions.isEmpty()) {
                        if (LOGGER.isTraceEnabled()) {
                            LOGGER.trace(String.format(" Null ITV, assuming unattached chassis"));
                        }
                        // Just check that we don't have a marry of two chassis being implied
                        validateChassisStateThenMarry(unitAndPositions, context);

                    }

                    // If a position was actually specified record this drop at the transfer point.
                    if (!unknownPosition) {
                        // The transfer point is set to OccupiedByContainer using the container's
                        // next work instruction, inside its own action; throwExceptionIfExists
                        // rethrows any failure into the catch below.
                        ActionResult<Void> actionResult1 = new AbstractReadAction<Void>(context) {
                            @Override
                            protected void run(final ActionResult<Void> inResult) throws Throwable {
                                WorkInstruction workInstruction = container.getNextWorkInstruction(context);
                                AscUtil.updateTransferPoint(workInstruction, container, position,
                                                            AscTransferPointStatusEnum.OccupiedByContainer, context);

                            }
                        }.execute();
                        actionResult1.throwExceptionIfExists();

                    }
                }
            }
        } catch (Exception e) {
        // Any failure during inventory clears isInventorySuccess and is reported. If
        // handleExecutionException returns, cleanup still runs and the flag is later passed to the
        // drop rehandle message.
        isInventorySuccess = false;
        handleExecutionException(e, "Error handling drop rehandle message", XmlRdtErrorCode.CANNOT_UPDATE_INVENTORY, LOGGER);
        }

        // Cleans up after the inventory in a separate write action.
        AbstractAction<Set<AbstractNaturalKey<? extends IDomainObject>>> postInventoryAction =
        new AbstractWriteAction<Set<AbstractNaturalKey<? extends IDomainObject>>>(context) {
            @Override
            protected void
            run(final ActionResult<Set<AbstractNaturalKey<? extends IDomainObject>>> inResult) {
                // A fresh handler is created inside the write action rather than reusing the one
                // built for the read action.
                ContainerHandler containerHandler = new ContainerHandler(context);
                ImmutableSet.Builder<AbstractNaturalKey<? extends IDomainObject>> containerNaturalKeyBuilder = new ImmutableSet.Builder<AbstractNaturalKey<? extends IDomainObject>>();
                for (UnitAndPosition containerAndPosition : unitAndPositions) {
                    final Container container = containerAndPosition.getContainer();
                    if (container != null) {
                        // The unit holds a replica from the read action, so the current persisted
                        // version is fetched before the event is registered and the inventoried
                        // mark is cleared.
                        Container currentContainer = containerHandler.getRequiredCurrentVersion(container);

                        registerEcEvent(che, currentContainer, workAssignment, inStateContext);

                        containerHandler.clearIsInventoriedByCheKnowingTheContainer(che, currentContainer);
                        // Collecting into an ImmutableSet means a container dropped at several
                        // positions contributes its key once.
                        containerNaturalKeyBuilder.add(currentContainer.getNaturalKey());
                    }
                }

                // The keys are returned so the payload cleanup can run after this write action has
                // finished.
                inResult.setResultValue(containerNaturalKeyBuilder.build());
            }
        };

        ActionResult <Set<AbstractNaturalKey<? extends IDomainObject>>> postInventoryActionResult = postInventoryAction.execute();
        // A failed write stops the method here, before any message is sent or state is cleared.
        postInventoryActionResult.throwExceptionIfExists();

        // The message is sent only when the last qualifying unit had a real slot; an unknown slot
        // skips it.
        if (!unknownPosition) {
            XmlRdtHelper.setDropRehandleMessage(unitAndPositions, che.getNaturalKey(), context, isInventorySuccess);
        }
        Set<AbstractNaturalKey<? extends IDomainObject>> containerNaturalKeys = postInventoryActionResult.getResultValue();
        // Only containers processed in the write action are removed from the payload; others
        // remain.
        PayloadSummary.clearRehandledContainerFromPayload(containerNaturalKeys, inStateContext);

        // Cleanup.
        XmlRdtHelper.clearStateAttribute(che.getNaturalKey(), StateAttributeKey.REHANDLED_CONTAINER_IDS, context);
        XmlRdtHelper.clearStateAttribute(che.getNaturalKey(), StateAttributeKey.CONTAINER_MESSAGE, context);
        AcceptContainerOperations.clearContainersList(che.getNaturalKey(), context);

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("...performed drop rehandle transition action from [%s] to [%s]", inFrom, inTo));
        }
        // checkForRehandle receives the CHE and work assignment; the validation already guarantees
        // a non-empty unit list by this point.
        if (unitAndPositions != null && !unitAndPositions.isEmpty()) {
            checkForRehandle(che, workAssignment, context);
        }
        // The accept container attributes are keyed by the CHE name from the message, not by the
        // replicated CHE's key.
        AcceptContainerOperations.clearAcceptContainerAttributes(message.getCheName(), context);
    }

    /**
     * Uses a fixed "MNRH" code for every container; the work assignment parameter is part of the
     * signature that subclasses can override.
     */
    protected void registerEcEvent(@NotNull Che inChe,
                                   @NotNull Container inCurrentRehandle,
                                   @Nullable WorkAssignment inWorkAssignment,
                                   @NotNull IStateContext inStateContext) {
        RehandleEventGenerator eventGenerator = new RehandleEventGenerator();
        eventGenerator.createRehandleEcEvent("MNRH", inChe, inCurrentRehandle, inStateContext);
    }




    /**
     * Shared by perform and the inherited error handlers, which receive it as an argument.
     */
    private static final Logger LOGGER = Logger.getLogger(DropRehandleStateTransitionEvent.class);
}
