package com.talbero.ecn4.xmlrdt.states.transitions;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.talbero.ecn4.Ecn4Exception;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.AbstractWriteAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.esb.dbintf.impl.AscTransferPointStatusEnum;
import com.talbero.ecn4.esb.dbintf.impl.AscUtil;
import com.talbero.ecn4.mapper.api.ICheECStateMapper;
import com.talbero.ecn4.mapper.api.IContainerPositionMapper;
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
import com.talbero.ecn4.model.impl.ContainerPosition;
import com.talbero.ecn4.model.impl.DomainObjectHandler;
import com.talbero.ecn4.model.impl.EcOperations;
import com.talbero.ecn4.model.impl.EcOperationsFactory;
import com.talbero.ecn4.model.impl.PositionableHandler;
import com.talbero.ecn4.model.impl.SwapOperations;
import com.talbero.ecn4.model.impl.TruckOperations;
import com.talbero.ecn4.model.impl.UnitAndPosition;
import com.talbero.ecn4.model.impl.WorkAssignment;
import com.talbero.ecn4.model.impl.WorkAssignmentHandler;
import com.talbero.ecn4.model.impl.WorkAssignmentSwapState;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkInstructionHandler;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.util.TripleValue;
import com.talbero.ecn4.xmlrdt.impl.StateRequestAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtChe;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtContainer;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtContainerPosition;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtError;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtErrorCode;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtMessageWrapper;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtPosition;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtUnit;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.XmlRdtStateTransitionException;
import com.talbero.ecn4.xmlrdt.states.conditions.TbdUnitStateTransitionHelper;
import com.talbero.xpscache.constants.HasTrailer;
import com.talbero.xpscache.yardmodel.api.IXpsYardBin;
import com.talbero.xpscache.yardmodel.api.IXpsYardBlock;
import com.talbero.xpscache.yardmodel.api.IXpsYardModel;
import com.talbero.xpscache.yardmodel.api.TransferZoneKind;
import com.talbero.xpscache.yardmodel.impl.AbstractXpsYardBin;
import com.talbero.xpscache.yardmodel.impl.XpsLogicalBlockPurpose;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.mule.api.MuleException;

/**
 * Definition of an <code>ITransitionEvent</code> with helper methods needed for pull
 * and park message processing.
 */
public abstract class BasePullParkTransitionEvent extends AbstractStateTransitionEvent {

    /**
     * Compare position names for each XMLRDT container/Unit that was pulled or parked
     * and detect if they are different.
     * @param inXmlRdtUnits list of XMLRDTUnit objects parked or pulled.  It is assumed that the list
     * is sorted by chassis-1, container-1, chassis-2, container-2, etc within each SWAP pair if any exists.
     * @return true if the Units have different positions. False otherwise.
     */
    protected static boolean hasDifferentPositions(@NotNull List<XmlRdtUnit> inXmlRdtUnits) {
        // Zero or one unit can never hold different positions.
        if (inXmlRdtUnits.size() <= 1) {
            return false;
        }

        XmlRdtContainerPosition firstXmlRdtContainerPosition = inXmlRdtUnits.get(0).getPosition();
        // A null first position gives false without checking the rest, since there is no name to
        // compare against.
        if (firstXmlRdtContainerPosition == null) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("Position for xmlrdtcontainer %s was null", inXmlRdtUnits.get(0)));
            }
            return false;
        }

        String firstPosition = firstXmlRdtContainerPosition.getPositionName();
        for (XmlRdtUnit xmlRdtUnit : inXmlRdtUnits.subList(1, inXmlRdtUnits.size())) {
            XmlRdtContainerPosition xmlRdtContainerPosition = xmlRdtUnit.getPosition();
            // Units with no position are skipped, so only named positions are compared with the
            // first.
            if (xmlRdtContainerPosition == null) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(String.format("Position for xmlrdtcontainer %s was null", xmlRdtUnit));
                }
                continue;
            }

            String positionName = xmlRdtContainerPosition.getPositionName();
            // Assumes every non-null position returns a non-null name; the first name may be null
            // only if no later name is compared.
            if (!positionName.equals(firstPosition)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Sets the trailer status for the Che
     * @param inHasRdtTrailer local enum for the trailer's type
     * @param inStateContext state context to carry the necessary entity manager and message objects
     * @param inTrailerToAttach The id of the trailer to attach to the Che.
     * Only relevant if inHasRdtTrailer is HasTrailer.HAS_SPECIFIC_TRAILER or HasTrailer.HAS_SPECIFIC_INVALID_TRAILER, ignored otherwise.
     */
    protected void setTrailerStatus(@NotNull final HasTrailer inHasRdtTrailer,
                                    @NotNull IStateContext inStateContext,
                                    @Nullable final String inTrailerToAttach) {
        // CONTEXT, MESSAGE and the che name in the message are all required; any of them missing
        // throws before anything is written.
        final IEcn4Context context = (IEcn4Context) inStateContext.getRequestAttribute(StateRequestAttributeKey.CONTEXT);
        if (context == null) {
            throw new IllegalArgumentException("State context does not have a valid CONTEXT attribute");
        }

        XmlRdtMessageWrapper message = (XmlRdtMessageWrapper) inStateContext.getRequestAttribute(StateRequestAttributeKey.MESSAGE);
        if (message == null) {
            throw new IllegalArgumentException("State context does not have a valid MESSAGE attribute");
        }

        final CheNaturalKey cheName = message.getCheName();
        if (cheName == null) {
            throw new IllegalArgumentException("MESSAGE does not have a valid CHE attribute");
        }


        AbstractAction<Void> action = new AbstractWriteAction<Void>(context) {
            @Override
            protected void run(ActionResult<Void> inResult) {
                CheHandler cheHandler = new CheHandler(context);
                Che che = cheHandler.getCheByNaturalKey(cheName);
                // An unknown che fails inside the write action; throwExceptionIfExists then raises
                // it to the caller.
                if (che == null) {
                    throw new IllegalArgumentException(String.format("Truck pull/park for che %s failed because it is an invalid truck", cheName.value()));
                }

                CheECState ecState = che.getECState();
                ecState.setHasTrailerEnum(inHasRdtTrailer);
                // A chassis id is stored only for the two specific trailer kinds and only when one
                // is given; every other case stores an empty string, clearing any earlier
                // attachment.
                if ((HasTrailer.HAS_SPECIFIC_TRAILER.equals(inHasRdtTrailer) || HasTrailer.HAS_SPECIFIC_INVALID_TRAILER.equals(inHasRdtTrailer)) && inTrailerToAttach != null) {
                    ecState.setAttachedChassisId(inTrailerToAttach);
                } else {
                    ecState.setAttachedChassisId("");
                }

                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(String.format("Setting %s to have %s and attached trailer %s", che.toLogString(), inHasRdtTrailer, ecState.getAttachedChassisId()));
                }

                ICheECStateMapper cheECStateMapper = context.getCheECStateMapper();
                cheECStateMapper.update(ecState);
            }
        };

        ActionResult<Void> actionResult = action.execute();
        actionResult.throwExceptionIfExists();

    }

    /**
     * Checks if a pull is in a transfer zone
     * @param inXmlRdtPositions list of XmlRdtPosition to check
     * @param inContext IEcn4Context the ecn4 context to use to get the current yard
     * @return True if the xmlRdtPositions is a transfer zone, False otherwise
     */
    public boolean getIsTransferZone(@NotNull List<XmlRdtPosition> inXmlRdtPositions, @NotNull IEcn4Context inContext) {
        // An empty list is treated as not a transfer zone; otherwise only the first position
        // decides.
        if (inXmlRdtPositions.isEmpty()) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("No Position supplied in the pull message - so assuming not a transfer zone");
            }
            return false;
        }

        XmlRdtPosition xmlRdtPosition = inXmlRdtPositions.get(0);
        return TruckOperations.isASCTransferZonePosition(xmlRdtPosition.getPositionName(), inContext);
    }

    /**
     * Sets the transfer point at the first position of the message to unoccupied
     * @param inCheWorkInstructions List<WorkInstructions> to use
     * @param inXmlRdtPositions List<XmlRdtPosition> to use
     * @param inContext IEcn4Context the context to use
     */
    protected void updateTransferPointIfNeeded(@NotNull final List<WorkInstruction> inCheWorkInstructions,
                                               @NotNull final List<XmlRdtPosition> inXmlRdtPositions,
                                               @NotNull final IEcn4Context inContext) {
        // Nothing is updated when there is no position or no che work instruction; only the first
        // of each is used, and the transfer point becomes unoccupied.
        if (inXmlRdtPositions.isEmpty()) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("It is not possible to update the transfer zone because there is no position passed in the pull message");
            }
            return;
        }

        final XmlRdtPosition firstPosition = inXmlRdtPositions.get(0);
        if (inCheWorkInstructions.isEmpty()) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("It is not possible to update the transfer zone because there is no che workinstructions for %s", firstPosition));
            }
            return;
        }

        AbstractAction<Void> action = new AbstractReadAction<Void>(inContext) {
            @Override
            protected void run(ActionResult<Void> inResult) {
                WorkInstruction firstWorkInstruction = inCheWorkInstructions.get(0);
                // No container is passed, so the transfer point is identified by the first work
                // instruction and the position name.
                updateTransferPoint(firstWorkInstruction, null, firstPosition.getPositionName(), AscTransferPointStatusEnum.UnOccupied, inContext);
            }
        };

        ActionResult<Void> actionResult = action.execute();
        actionResult.throwExceptionIfExists();
    }

    /**
     * Handle the logic for dealing with a null chassis id.
     * Case 1: no container on the che: assume a non specific trailer.
     * Case 2: container on the che: a laden chassis may not be pulled. For a PDS message the trailer status and
     * the bare chassis location are updated first.
     * @param inXmlRdtChe the che from the message
     * @param inPdsMessage true if the message came from PDS
     * @param inStateContext state context carrying the CONTEXT attribute
     * @throws XmlRdtStateTransitionException always when the che carries a container
     */
    protected void handleNullChassisId(XmlRdtChe inXmlRdtChe, boolean inPdsMessage, IStateContext inStateContext) throws XmlRdtStateTransitionException {
        final IEcn4Context context = (IEcn4Context) inStateContext.getRequestAttribute(StateRequestAttributeKey.CONTEXT);
        if (context == null) {
            throw new IllegalArgumentException("State context does not have a valid CONTEXT attribute");
        }

        List<XmlRdtContainer> containerList = inXmlRdtChe.getContainers();
        if (containerList.isEmpty()) {
            // Case 1: No container (and thus no container chassis), assume a non specific trailer.
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("...Che position does not contain a CHASSIS attribute, assuming non specific trailer");
            }

            setTrailerStatus(HasTrailer.HAS_A_TRAILER, inStateContext, null);
        } else {
            // Case 2: Contained but position has no chassis.  Should we assume what chassis we have?
            XmlRdtContainer container = containerList.get(0);
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("...Che has container %s, not allowed to pull laden chassis", container.getEquipmentId()));
            }

            CheHandler cheHandler = new CheHandler(context);
            Che itv = cheHandler.getChe(inXmlRdtChe);

            // Only a PDS message updates the trailer status and the bare chassis location; either
            // way the pull is refused afterwards with PULL_NOT_ALLOWED.
            if (inPdsMessage) {
                Container pulledContainer = ChassisOperations.getContainerFromNaturalKey(ContainerNaturalKey.get(container.getEquipmentId()), context);
                // The che is marked as having the container's own chassis when that chassis id is
                // not blank; otherwise only a non-specific trailer is recorded.
                if (pulledContainer != null && StringUtils.isNotBlank(pulledContainer.getChassis())) {
                    setTrailerStatus(HasTrailer.HAS_SPECIFIC_TRAILER, inStateContext, pulledContainer.getChassis());
                } else {
                    setTrailerStatus(HasTrailer.HAS_A_TRAILER, inStateContext, null);
                }

                ChassisOperations.updateBareChassisLocation(itv, XpsLogicalBlockPurpose.CITC.name(), container.getEquipmentId(), inPdsMessage, context);
            }

            XmlRdtError xmlRdtError = XmlRdtError.create(XmlRdtErrorCode.PULL_NOT_ALLOWED, null, "attempting to pull chassis laden with " + container.getEquipmentId());
            // The error passed true to the exception, as elsewhere in this class for refused
            // transitions.
            throw new XmlRdtStateTransitionException(xmlRdtError, true);
        }
    }

    /**
     * Updates transfer point state
     * @param inWorkInstruction WorkInstruction to use
     * @param inContainer Container to use
     * @param inLocSlot string containing the position to update the transfer zone
     * @param inStatus AscTransferPointStatusEnum the new status to set
     */
    protected void updateTransferPoint(@Nullable final WorkInstruction inWorkInstruction, @Nullable final Container inContainer,
                                       @NotNull final String inLocSlot, @NotNull final AscTransferPointStatusEnum inStatus, @NotNull final IEcn4Context inContext) {
        try {
            // The checked MuleException is wrapped in an unchecked exception so callers running
            // inside actions need not declare it.
            AscUtil.updateTransferPoint(inWorkInstruction, inContainer, inLocSlot, inStatus, inContext);
        } catch (MuleException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Get the bare chassis and the work instructions for the chassis itself.
     * Use for situations where we know the ITV pulled a specific chassis, but we don't have the chassis id
     * @param inCheNaturalKey CheNaturalKey
     * @param inContext IEcn4Context to use
     * @return TripleValue Container, Che and WorkAssignment
     */
    @NotNull
    protected TripleValue<Container, Che, WorkAssignment> getItvAndBareChassis(@NotNull final CheNaturalKey inCheNaturalKey, @NotNull final IEcn4Context inContext) {
        return getItvAndBareChassis(inCheNaturalKey, null, inContext);
    }

    /**
     * Get the bare chassis and the ITV itself, using the chassis id from the message.
     * @param inCheNaturalKey used to get the carry Che from
     * @param inChassisID chassis id from the message
     * @param inContext IEcn4Context to use
     * @return TripleValue Container, Che and WorkAssignment
     */
    @NotNull
    protected TripleValue<Container, Che, WorkAssignment> getItvAndBareChassisFromMessage(@NotNull final CheNaturalKey inCheNaturalKey, @NotNull final String inChassisID, @NotNull final IEcn4Context inContext) {
        return getItvAndBareChassis(inCheNaturalKey, inChassisID, inContext);
    }

    /**
     * Get the bare chassis and the work instructions for the chassis itself
     * @param inCheNaturalKey used to get the carry Che from (Required).
     * @param inMessageChassisID Note, that the chassis in the message takes priority over the chasis in the ECState
     * @param inContext IEcn4Context to use
     * @return TripleValue Container, Che and WorkAssignment
     */
    @NotNull
    private TripleValue<Container, Che, WorkAssignment> getItvAndBareChassis(@NotNull final CheNaturalKey inCheNaturalKey, @Nullable final String inMessageChassisID, @NotNull final IEcn4Context inContext) {
        final CheHandler cheHandler = new CheHandler(inContext);
        final ContainerHandler containerHandler = new ContainerHandler(inContext);

        AbstractAction<TripleValue<Container, Che, WorkAssignment>> action =
                new AbstractWriteAction<TripleValue<Container, Che, WorkAssignment>>(inContext) {
                    @Override
                    protected void run(ActionResult<TripleValue<Container, Che, WorkAssignment>> inResult) {
                        Che che = cheHandler.getCheByNaturalKey(inCheNaturalKey);
                        if (che == null) {
                            inResult.setResultValue(new TripleValue<Container, Che, WorkAssignment>(null, null, null));
                            LOGGER.warn(String.format("Unable to resolve CHE from ID %s", inCheNaturalKey));
                            return;
                        }

                        CheECState ecState = che.getECState();
                        // A che without a specific trailer, an unknown che, a missing chassis id
                        // and an unknown chassis all give a triple of three nulls, never a null
                        // triple.
                        if (!ecState.isAttachedToSpecificTrailer()) {
                            inResult.setResultValue(new TripleValue<Container, Che, WorkAssignment>(null, null, null));
                            if (LOGGER.isDebugEnabled()) {
                                LOGGER.debug(String.format("%s is not attached to a specific trailer", inCheNaturalKey));
                            }
                            return;
                        }

                        // A non-blank chassis id from the message takes priority over the one
                        // stored in the che's EC state.
                        String chassisID = StringUtils.isBlank(inMessageChassisID) ? ecState.getAttachedChassisId() : inMessageChassisID;
                        if (chassisID == null || chassisID.isEmpty()) {
                            inResult.setResultValue(new TripleValue<Container, Che, WorkAssignment>(null, null, null));
                            LOGGER.error(String.format("%s is attached to a specific chassis, but that chassis is null", inCheNaturalKey));
                            return;
                        }

                        Container container = containerHandler.getContainerByNaturalKey(ContainerNaturalKey.get(chassisID));
                        if (container == null) {
                            inResult.setResultValue(new TripleValue<Container, Che, WorkAssignment>(null, null, null));
                            LOGGER.error(String.format("%s is attached to a specific chassis, but that chassis %s is not found", inCheNaturalKey, chassisID));
                            return;
                        }

                        WorkAssignment itvWorkAssignment = che.getCurrentWorkAssignment(inContext);
                        List<WorkInstruction> workInstructions = (itvWorkAssignment == null) ? Collections.<WorkInstruction>emptyList() : itvWorkAssignment.getWorkInstructions(inContext);
                        boolean isParking = false;
                        if (!workInstructions.isEmpty()) {
                            WorkInstruction firstWorkInstruction = workInstructions.get(0);
                            isParking = cheHandler.isCheParkingChassis(che, firstWorkInstruction);
                        }

                        // The container, che and work assignment are replicated at depth zero so
                        // callers can use them after the write action ends; the work assignment is
                        // dropped (null) when the che is parking the chassis, so a parking caller
                        // never gets a pull assignment back.
                        inResult.setResultValue(new TripleValue<Container, Che, WorkAssignment>(
                                (Container) container.replicate(0),
                                (Che) che.replicate(0),
                                isParking ? null : DomainObjectHandler.replicate(itvWorkAssignment, 0)));
                    }
                };

        ActionResult<TripleValue<Container, Che, WorkAssignment>> actionResult = action.execute();
        actionResult.throwExceptionIfExists();

        TripleValue<Container, Che, WorkAssignment> retVal = actionResult.getResultValue();
        // A missing result is turned into a triple of nulls, so callers always get a non-null
        // value whose parts may be null.
        if (retVal == null) {
            return new TripleValue<Container, Che, WorkAssignment>(null, null, null);
        }

        return retVal;
    }

    /**
     * Get the container and positions
     * @param inContext IEcn4Context the context needed for the action to run
     * @param inWorkAssignment WorkAssignment used to fetch the container and positions
     * @param inMessage XmlRdtMessageWrapper that possibly contains the LDM container information
     * @param inChePos the truck position that should be used if no position other than where the che is left in the message
     * @return List<UnitAndPosition> contains the container and its position
     */
    protected List<UnitAndPosition> getContainerAndPositions(@NotNull final IEcn4Context inContext, @NotNull final WorkAssignment inWorkAssignment, @NotNull final XmlRdtMessageWrapper inMessage, @NotNull final String inChePos) {
        final List<XmlRdtContainer> messageContainers = inMessage.getContainers();

        AbstractAction<List<UnitAndPosition>> action = new AbstractReadAction<List<UnitAndPosition>>(inContext) {
            @Override
            protected void run(ActionResult<List<UnitAndPosition>> inResult) {
                List<UnitAndPosition> unitAndPositions = new ArrayList<>();
                List<WorkInstruction> workInstructions = inWorkAssignment.getWorkInstructions(inContext);
                ContainerHandler containerHandler = new ContainerHandler(inContext);

                int containerIndex = -1;
                for (WorkInstruction workInstruction : workInstructions) {
                    containerIndex += 1;
                    Container messageContainer = getContainerFromMessage(containerHandler, containerIndex, messageContainers);
                    // Message containers are matched to work instructions by index: the first
                    // message container pairs with the first work instruction, and so on. When the
                    // message has fewer containers, or the id is unknown, the work instruction's
                    // own container is used.
                    Container container = messageContainer != null ? messageContainer : workInstruction.getContainer();
                    // An empty che position means each unit keeps its work instruction's planned
                    // slot; a non-empty one puts every unit at the che position.
                    String position = inChePos.isEmpty() ? workInstruction.getLocSlot() : inChePos;
                    UnitAndPosition unitAndPosition = new UnitAndPosition.Builder((Container) container.replicate(0), position, null, inContext).build();
                    unitAndPositions.add(unitAndPosition);
                }

                inResult.setResultValue(unitAndPositions);
            }
        };

        ActionResult<List<UnitAndPosition>> actionResult = action.execute();
        actionResult.throwExceptionIfExists();

        List<UnitAndPosition> unitAndPositions = actionResult.getResultValue();
        // A null result from the read action is treated as an error rather than an empty list.
        if (unitAndPositions == null) {
            throw new IllegalArgumentException("Container and positions returned from readAction was null");
        }
        return unitAndPositions;
    }

    @Nullable
    private Container getContainerFromMessage(final ContainerHandler inContainerHandler, final int inContainerIndex, final List<XmlRdtContainer> inMessageContainers) {
        // An index at or beyond the message list size gives null, for example index 2 on a list of
        // two containers.
        if (inMessageContainers.size() <= inContainerIndex) {
            return null;
        }

        XmlRdtContainer xmlRdtContainer = inMessageContainers.get(inContainerIndex);
        if (xmlRdtContainer == null) {
            return null;
        }

        ContainerNaturalKey containerId = ContainerNaturalKey.get(xmlRdtContainer.getEquipmentId());
        Container container = inContainerHandler.getContainerByNaturalKey(containerId);

        return container;
    }

    /**
     * Get the landside transfer zones for the given Che based on the planned positions of the work instructions
     * of its current work assignment.
     * @param inChe The ITV or AGV, referenced by current version.
     * @return List<IXpsYardBlock> the first associated landside transfer zone of each planned position in a protected block.
     * Empty if the Che has no work assignment or there is no yard model.
     */
    @NotNull
    protected List<IXpsYardBlock> getCorrectLSTZForChe(@NotNull final Che inChe, @NotNull final IEcn4Context inContext) {
        final CheHandler cheHandler = new CheHandler(inContext);
        AbstractAction<List<IXpsYardBlock>> action = new AbstractReadAction<List<IXpsYardBlock>>(inContext) {
            @Override
            protected void run(ActionResult<List<IXpsYardBlock>> inResult) {
                Che che = cheHandler.getRequiredCurrentVersion(inChe);
                final WorkAssignment workAssignment = che.getCurrentWorkAssignment(inContext);
                if (workAssignment == null) {
                    inResult.setResultValue(Collections.<IXpsYardBlock>emptyList());
                    return;
                }

                IXpsYardModel theYard = inContext.getStorageIndexManager().getYardModel();
                if (theYard == null) {
                    inResult.setResultValue(Collections.<IXpsYardBlock>emptyList());
                    return;
                }

                // Normally Che having a Work Assignment with all dispatched work instructions.  This should work.
                List<WorkInstruction> workInstructions = workAssignment.getWorkInstructions(inContext);
                List<IXpsYardBlock> yardBlocks = new ArrayList<>();
                for (WorkInstruction workInstruction : workInstructions) {
                    // From that, get the location and the yard block from that location
                    String plannedPosition = workInstruction.getLocSlot();
                    if (plannedPosition != null) {
                        IXpsYardBin planBin = Ecn4Util.getBinFromSlot(plannedPosition, inContext);
                        if (planBin != null) {
                            IXpsYardBlock planBlock = planBin.getBlock();
                            if (planBlock != null && planBlock.isProtectedBin()) {
                                // Get the first landside transfer zone block associated with the planned position.
                                planBlock = theYard.getFirstAssociatedTransferZone(plannedPosition, TransferZoneKind.LANDSIDE);
                                if (planBlock != null) {
                                    yardBlocks.add(planBlock);
                                }
                            }
                        }
                    }

                }

                inResult.setResultValue(yardBlocks);
            }
        };

        final ActionResult<List<IXpsYardBlock>> result = action.execute();
        result.throwExceptionIfExists();
        List<IXpsYardBlock> retVal = result.getResultValue();
        assert (retVal != null);
        return retVal;
    }

    /**
     * Get the position that the truck is parking at. If the containers are parking at different positions,
     * the first one found is returned and a warning is logged.
     */
    @Nullable
    protected String getFirstPosition(Map<ContainerNaturalKey, String> inContainerChassisIdMap, Map<String, XmlRdtPosition> inChassisIdPositionMap, @NotNull CheNaturalKey inItvName) {
        String tempPosition = null;
        boolean samePosition = true;

        // Iteration order is the map's own order, so "first" depends on the map type the caller
        // passes.
        for (Map.Entry<ContainerNaturalKey, String> mapEntry : inContainerChassisIdMap.entrySet()) {
            String chassisId = mapEntry.getValue();
            // Every chassis id in the first map is expected to have a position in the second map;
            // a missing one gives a null position here.
            XmlRdtPosition position = inChassisIdPositionMap.get(chassisId);

            if (tempPosition == null) {
                tempPosition = position.getPositionName();
                continue;
            }

            if (!tempPosition.equals(position.getPositionName())) {
                samePosition = false;
                // The loop stops at the first differing name, and the first name seen is kept as
                // the answer.
                break;
            }
        }

        if (samePosition && LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("%s parking at %s", inItvName, tempPosition));
        }

        if (!samePosition) {
            LOGGER.warn(String.format("%s park has been supplied more than 1 park position - assuming the 1st %s is correct]", inItvName, tempPosition));
        }

        // Null when the first map is empty.
        return tempPosition;
    }

    /**
     * Gets the first position for a list of containers and positions
     * @param inItvName CheNaturalKey
     * @param inXmlRdtUnits List<XmlRdtUnit>
     * @param inXmlRdtPositions List<XmlRdtPosition>
     * @return String position value
     */
    @NotNull
    protected String getPositionString(CheNaturalKey inItvName, List<XmlRdtUnit> inXmlRdtUnits, List<XmlRdtPosition> inXmlRdtPositions) {
        String firstPosition = "";

        if (!inXmlRdtUnits.isEmpty()) {

            // TODO for LDMS, we need to encode the position so that the same position can be rendered for each pair.

            // Grab the position from the first container
            XmlRdtContainerPosition firstXmlRdtContainerPosition = inXmlRdtUnits.get(0).getPosition();
            // Unit positions win over che positions; a first unit with no position yields an empty
            // string even if che positions exist.
            firstPosition = firstXmlRdtContainerPosition != null ? firstXmlRdtContainerPosition.getPositionName() : "";

            // Warn about non-matching positions; the first one is used.
            if (!inXmlRdtUnits.isEmpty() && hasDifferentPositions(inXmlRdtUnits)) {
                LOGGER.warn(String.format("%s pull has been supplied more than 1 pull position - assuming the 1st %s is correct]", inItvName, firstPosition));
            } else if (inXmlRdtPositions.size() > 1) {
                LOGGER.warn(String.format("%s pull has been supplied more than 1 pull position - assuming the 1st %s is correct]", inItvName, inXmlRdtPositions.toString()));
            }

        } else if (!inXmlRdtPositions.isEmpty()) {
            XmlRdtPosition firstXmlRdtPosition = inXmlRdtPositions.get(0);
            firstPosition = firstXmlRdtPosition.getPositionName();

            // TODO for LDMS, we need to encode the position so that the same position can be rendered for each pair.

            // Warn about non-matching positions; the first one is used.
            if (!inXmlRdtUnits.isEmpty() && hasDifferentPositions(inXmlRdtUnits)) {
                LOGGER.warn(String.format("%s pull has been supplied more than 1 pull position - assuming the 1st %s is correct]", inItvName, firstPosition));
            } else if (inXmlRdtPositions.size() > 1) {
                LOGGER.warn(String.format("%s pull has been supplied more than 1 pull position - assuming the 1st %s is correct]", inItvName, inXmlRdtPositions.toString()));
            }
        }

        // Empty string when neither units nor positions carry a position name.
        return firstPosition;
    }

    /**
     * This method would try to match the work assignments if the ITV picks up the trailer and start following the another ITV
     * @param inWorkAssignment work assignment under the ITV, usually a pull work
     * @param inNewWorkInstructions new Work instructions after scanning the unit
     * @param inContext the context
     * @return the resulting work assignment.
     */
    @Nullable
    protected static WorkAssignment swapPulledForDispatched(
            @NotNull final WorkAssignment inWorkAssignment,
            @NotNull final Collection<WorkInstruction> inNewWorkInstructions,
            @NotNull final IEcn4Context inContext) {
        AbstractAction<WorkAssignment> writeAction = new AbstractWriteAction<WorkAssignment>(inContext) {
            @Override
            protected void run(ActionResult<WorkAssignment> inResult) {
                SwapOperations swpOperations = new SwapOperations(inContext);
                try {
                    // A swap only happens when the check reports a swappable state; otherwise null
                    // is returned and an error is logged.
                    WorkAssignmentSwapState swapState = swpOperations.checkForSwapOnLift(inWorkAssignment, inNewWorkInstructions);
                    if (WorkAssignmentSwapState.isSwappable(swapState)) {
                        WorkAssignment swapWorkAssignment = swpOperations.swapWorkAssignmentOnLift(inWorkAssignment, inNewWorkInstructions, swapState);
                        if (LOGGER.isInfoEnabled()) {
                            LOGGER.info(String.format("WorkAssignment Swapped on pull from %s to %s", inWorkAssignment.toLogString(), swapWorkAssignment.toLogString()));
                        }
                        // Set the replicated value in the action result.
                        inResult.setResultValue((WorkAssignment) swapWorkAssignment.replicate(0));
                    } else {
                        LOGGER.error(String.format("WorkAssignment (%s) not Swapped on pull", swapState.getDescription()));
                        inResult.setResultValue(null);
                    }
                } catch (Ecn4Exception e) {
                    // An Ecn4Exception is stored in the result and raised by
                    // throwExceptionIfExists after the action.
                    inResult.setException(e);
                }
            }
        };

        ActionResult<WorkAssignment> result = writeAction.execute();

        // If we had a failure, throw, what can we do about it.
        result.throwExceptionIfExists();

        WorkAssignment workAssignment = result.getResultValue();

        return workAssignment;
    }

    /**
     * Get the paired container if any.
     * @param inUnitKeys List<String> current list of pull unitKeys.
     */
    protected void getPairedContainerIfAny(final List<String> inUnitKeys, final IEcn4Context inContext) throws XmlRdtStateTransitionException {
        final ContainerHandler containerHandler = new ContainerHandler(inContext);
        AbstractAction<List<String>> readAction = new AbstractReadAction<List<String>>(inContext) {
            @Override
            protected void run(ActionResult<List<String>> inResult) {
                // Adds to the caller's list in place: units on the same slot as the first key that
                // share its positive unit combo and are not chassis-like are appended once each.
                if (!inUnitKeys.isEmpty()) {
                    Container container = containerHandler.getContainerByNaturalKey(ContainerNaturalKey.get(inUnitKeys.get(0)));
                    if (container != null && container.isAContainer() && !container.isChassisLike() && container.getLocSlot() != null) {
                        long unitCombo = container.getUnitCombo();
                        // A unit combo of zero or less means no pairing, so no slot lookup is
                        // done.
                        List<Container> containers = unitCombo > 0 ? (containerHandler.getContainerListFromLocSlot(container.getLocSlot(), inContext)) : Collections.EMPTY_LIST;
                        for (Container resolvedContainer : containers) {
                            long resolvedContainerUnitCombo = resolvedContainer.getUnitCombo();
                            // Keys already in the list are not added twice.
                            if (!inUnitKeys.contains(resolvedContainer.getEquipmentId())) {
                                if (!inUnitKeys.isEmpty() && resolvedContainerUnitCombo == unitCombo && !resolvedContainer.isChassisLike()) {
                                    inUnitKeys.add(resolvedContainer.getEquipmentId());
                                }
                            }
                        }
                    }
                }
            }
        };
        ActionResult<List<String>> actionResult = readAction.execute();
        actionResult.throwExceptionIfExists();

    }

    @Nullable
    protected String handlePullChassisRequest(XmlRdtChe inXmlRdtChe, IEcn4Context inContext, @NotNull Che inChe) throws XmlRdtStateTransitionException {
        List<XmlRdtPosition> xmlRdtPositions = inXmlRdtChe.getPositions();
        List<XmlRdtContainer> xmlContainerList = inXmlRdtChe.getContainers();
        if (xmlRdtPositions.isEmpty() && LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("Pull message did not contain che position %s elements", xmlRdtPositions));
        }
        if (xmlContainerList.isEmpty() && LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("Pull message did not contain container position %s elements", xmlContainerList));
        }
        XmlRdtContainer xmlRdtContainer = !xmlContainerList.isEmpty() ? xmlContainerList.get(0) : null;
        XmlRdtPosition xmlRdtPosition = !xmlRdtPositions.isEmpty() ? xmlRdtPositions.get(0) : null;
        XmlRdtContainerPosition xmlRdtContainerPosition = xmlRdtContainer != null ? xmlRdtContainer.getPosition() : null;
        String chePositionValue = xmlRdtPosition != null ? xmlRdtPosition.getPositionName() : null;
        String containerPositionValue = xmlRdtContainerPosition != null ? xmlRdtContainerPosition.getPositionName() : null;
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("che position value %s and container position value %s in PDS pull message", chePositionValue, containerPositionValue));
        }
        // The che position is preferred; the container position is used only when the che position
        // is missing. Null when both are missing or no chassis is at that position.
        if (chePositionValue == null && containerPositionValue == null) {
            LOGGER.warn(String.format("Che %s attempted PDS pull wtih null position", inChe.toLogString()));
            return null;
        }
        String positionName = (chePositionValue != null) ? chePositionValue : containerPositionValue;
        Container foundChassis = ChassisOperations.getFirstChassisFromPosition(positionName, inContext);
        if (foundChassis == null) {
            LOGGER.warn(String.format("No chassis found in %s for PDS pull", positionName));
            return null;
        }
        return foundChassis.getEquipmentId();
    }

    /**
     * Given an ITV or AGV (Che) and a position, get the detail necessary later on for park and wait operations.
     * @param inItvName The Che
     * @param inFirstPosition Che position
     * @param inContainersAndPositions containers and position
     * @param inIsLadenChassisParkAndWait True if we are parking the ladenChassis
     * @param inContext context to use.
     * @return An Optional of a 3-tuple. Fails if the Che is invalid.
     * The first element is the earliest WorkInstruction of the pull work assignment (replicated),
     * The second element is the CHE (replicated),
     * The third element is the UnitAndPosition holding the current Container.
     * Absent if the position is not good for park and wait or there are no containers and positions.
     */
    @NotNull
    protected Optional<TripleValue<WorkInstruction, Che, UnitAndPosition>> getDetailedCheDataForPark(
            @NotNull final CheNaturalKey inItvName,
            @NotNull final String inFirstPosition,
            @NotNull final List<UnitAndPosition> inContainersAndPositions,
            final boolean inIsLadenChassisParkAndWait,
            @NotNull final IEcn4Context inContext) {

        final EcOperations ecOperations = EcOperationsFactory.getECOperationsForTruckParkAndWaitAtTZ(inIsLadenChassisParkAndWait,inContext);
        // The pull work assignment is looked up before the action runs and is used inside it to
        // find the earliest work instruction.
        final WorkAssignment workAssignment = TbdUnitStateTransitionHelper.getITVPullWorkAssignment(inItvName, inContext);
        boolean isTransferZone = TruckOperations.isYardPositionGoodForParkAndWait(inFirstPosition, inContext);

        final CheHandler cheHandler = new CheHandler(inContext);
        // Details are only produced for a position that suits park and wait and when at least one
        // unit and position is given; only the first entry is used.
        if (isTransferZone && !inContainersAndPositions.isEmpty()) {
            AbstractAction<TripleValue<WorkInstruction, Che, UnitAndPosition>> action = new AbstractReadAction<TripleValue<WorkInstruction, Che, UnitAndPosition>>(inContext) {
                @Override
                protected void run(ActionResult<TripleValue<WorkInstruction, Che, UnitAndPosition>> inResult) {
                    Che che = cheHandler.getCheByNaturalKey(inItvName);
                    if (che == null) {
                        throw new IllegalArgumentException(String.format("Che %s in park transition is invalid", inItvName));
                    }

                    UnitAndPosition unitAndPosition = inContainersAndPositions.get(0);
                    WorkInstruction workInstruction = workAssignment.getEarliestWorkInstruction(inContext);

                    // An empty position or one the park-and-wait operations reject records an
                    // INVALID_PARK_POSITION exception and returns without updating the transfer
                    // point or setting a result, and throwExceptionIfExists
                    // afterwards raises the recorded exception.
                    boolean isValid = !StringUtils.isEmpty(inFirstPosition) && ecOperations.validateYardPosition(inFirstPosition, workInstruction);
                    if (!isValid) {
                        XmlRdtError xmlRdtError = XmlRdtError.create(XmlRdtErrorCode.INVALID_PARK_POSITION, null, inFirstPosition);
                        inResult.setException(new XmlRdtStateTransitionException(xmlRdtError, true));
                        return;
                    }

                    Container container = unitAndPosition.getContainer();
                    if (inIsLadenChassisParkAndWait) {
                        // A chassis-like unit marks the transfer point as occupied by a bare
                        // chassis or cassette; any other unit, including a null container, marks
                        // it as occupied by a container on a chassis or cassette.
                        AscTransferPointStatusEnum statusEnum = (container != null && container.isChassisLike()) ?
                                AscTransferPointStatusEnum.OccupiedByBareChassisOrCassette :
                                AscTransferPointStatusEnum.OccupiedByContainerOnChassisOrCassette;
                        updateTransferPoint(workInstruction, container, inFirstPosition, statusEnum, inContext);
                    }

                    inResult.setResultValue(new TripleValue<WorkInstruction, Che, UnitAndPosition>(
                            DomainObjectHandler.replicate(workInstruction, 0),
                            DomainObjectHandler.replicate(che, 0),
                            unitAndPosition));
                }
            };

            ActionResult<TripleValue<WorkInstruction, Che, UnitAndPosition>> actionResult = action.execute();
            actionResult.throwExceptionIfExists();
            TripleValue<WorkInstruction, Che, UnitAndPosition> result = actionResult.getResultValue();
            // A null result becomes absent instead of an Optional holding null.
            return result == null ? Optional.<TripleValue<WorkInstruction, Che, UnitAndPosition>>absent() : Optional.of(result);
        }
        return Optional.absent();
    }

    /**
     * Since the come-along vehicle is a single vehicle, the translate has not created a new work instruction for the dispatch
     * to continue on that vehicle. The below method would make sure that Self dispatch happens after the pulled containers
     * have been inventoried
     */
    protected void selfDispatchJob(Che inChe, List<IKeyHolder<WorkInstruction>> inWInIKeyHolders, IEcn4Context inContext) {

        final EcOperations ecOperations = new EcOperations(inContext);

        Set<IKeyHolder<WorkInstruction>> wInIKeyHolders = new HashSet<>();
        wInIKeyHolders.addAll(inWInIKeyHolders);

        try {
            // The set removes duplicate key holders before the new work assignment is created.
            WorkAssignment workAssignment = ecOperations.createNewWorkAssignment(inChe, true, ImmutableSet.copyOf(wInIKeyHolders));
            Preconditions.checkNotNull(workAssignment, "Failed to self dispatch the work instructions");
            ecOperations.updateCheJobStepStatus(inChe.getNaturalKey());
        } catch (Ecn4Exception e) {
            // A failure here is logged and not rethrown, so callers carry on whether or not the
            // self dispatch worked.
            LOGGER.error("Failed to self dispatch the Che to the next available work instruction", e);
        }
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Che Successfully self dispatched to complete the next work Instruction");
        }

    }

    /**
     * Checks whether the equipment pulled by the carry che differs from the dispatched equipment and has to be parked.
     * @param inItvName, the carry che.
     * @param inParkPosition park position.
     * @param inParkBareChassis true if the bare chassis is parked.
     * @param inContext The context.
     */
    public static boolean isParkingRequiredForPulledUndispatchedEquipment(final CheNaturalKey inItvName, @Nullable final String inParkPosition, final boolean inParkBareChassis, @NotNull final IEcn4Context inContext){
        final CheHandler cheHandler = new CheHandler(inContext);
        final WorkAssignmentHandler workAssignmentHandler = new WorkAssignmentHandler(inContext);
        final WorkInstructionHandler workInstructionHandler = new WorkInstructionHandler(inContext);
        final ContainerHandler containerHandler = new ContainerHandler(inContext);

        AbstractAction<Boolean> action = new AbstractReadAction<Boolean>(inContext) {
            @Override
            protected void run(ActionResult<Boolean> inResult) throws XmlRdtStateTransitionException {
                final Che itv = cheHandler.getCheByNaturalKey(inItvName);
                if (itv == null) {
                    throw new IllegalArgumentException(String.format("Itv %s in pull transition is invalid", inItvName));
                }
                final String chassisId = itv.getCheECState().getAttachedChassisId();
                // No attached chassis, a chassis with active work instructions, an unknown
                // chassis, no mounted units or no work assignment all mean no extra park is
                // needed.
                if(StringUtils.isBlank(chassisId)){
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug(String.format("no chassis is attached to che %s", itv.toLogString()));
                    }
                    inResult.setResultValue(false);
                    return;
                }

                 List<WorkInstruction> wiList = workInstructionHandler.getActiveWorkInstructionsAssociatedWithChassis(chassisId, inContext);

                if(!wiList.isEmpty()){
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug(String.format("pulled equipment %s is with plan", chassisId));
                    }
                    inResult.setResultValue(false);
                    return;
                }
                 final Container chassis = containerHandler.getContainerByNaturalKey(ContainerNaturalKey.get(chassisId));
                 if(chassis==null){
                     if (LOGGER.isDebugEnabled()) {
                         LOGGER.debug(String.format("no chassis is attached to che %s", itv.toLogString()));
                     }
                     inResult.setResultValue(false);
                     return;
                 }
                 List<Container> pulledChassis = Lists.newArrayList(chassis);

                // When the bare chassis is parked the chassis alone is compared against the
                // targets; otherwise the units mounted on it are compared.
                final List<Container> containerListFromChassisPulled = inParkBareChassis ? pulledChassis : containerHandler.getRelatedContainers(chassis, inContext);
                if (containerListFromChassisPulled.isEmpty()) {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug(String.format("no containers mounted on chassis %s", chassisId));
                    }
                    inResult.setResultValue(false);
                    return;
                }

                WorkAssignment workAssignment = itv.getCurrentWorkAssignment(inContext);
                if (workAssignment == null) {
                    inResult.setResultValue(false);
                    LOGGER.warn(String.format("Itv %s has no workAssignment", inItvName));
                    return;
                }
                 List<Container> cntrList = workAssignmentHandler.getTargetContainers(workAssignment);
                 for (Container targetContainer : cntrList) {
                     for (Container containerFromChassisPulled : containerListFromChassisPulled) {
                         // Any pulled unit that already has its own active work instruction is
                         // planned equipment, so the answer is false straight away, before any id
                         // comparison.
                         if(containerFromChassisPulled.getActiveWorkInstruction(inContext)!=null){
                             if (LOGGER.isDebugEnabled()) {
                                 LOGGER.debug(String.format("pulled equipment %s is with plan ", containerFromChassisPulled.getEquipmentId()));
                             }
                             inResult.setResultValue(false);
                             return;
                         }
                         // A mismatch only counts when the pulled chassis carries exactly as many
                         // units as the work assignment targets; for example two targets and two
                         // mounted units with different ids returns true, while two targets and
                         // three mounted units never reaches this branch.
                         if (!containerFromChassisPulled.getEquipmentId().equals(targetContainer.getEquipmentId()) && cntrList.size() == containerListFromChassisPulled.size()) {
                             WorkInstruction workInstruction = targetContainer.getActiveWorkInstruction(inContext);
                             if (workInstruction == null) {
                                 if (LOGGER.isDebugEnabled()) {
                                     LOGGER.debug(String.format(" no workInstruction found for the container %s", targetContainer.toLogString()));
                                 }
                                 continue;
                             }
                             if (StringUtils.isBlank(workInstruction.getLocSlot())) {
                                 if (LOGGER.isDebugEnabled()) {
                                     LOGGER.debug(String.format(" no planned location found for the  workInstruction  %s", workInstruction.toLogString()));
                                 }
                                 continue;
                             }
                             String plannedLocation = PositionableHandler.removeTierIfWheeledOrCARMGZTransferZone(workInstruction.getLocSlot(), inContext);
                             if (StringUtils.isNotBlank(inParkPosition) && StringUtils.isNotBlank(plannedLocation)) {
                                 if (LOGGER.isDebugEnabled()) {
                                     LOGGER.debug(String.format("compares the park position %s of the pulled equipment %s with dispatched equipment %s planned position %s", inParkPosition, containerFromChassisPulled.getEquipmentId(),
                                             targetContainer.getEquipmentId(),plannedLocation));
                                 }
                                 // A park position equal to the dispatched container's planned
                                 // location (tier removed for wheeled or transfer zone slots) is
                                 // rejected with INVALID_PARK_POSITION, and the exception leaves
                                 // the read action instead of setting a result.
                                 if (inParkPosition != null && inParkPosition.equals(plannedLocation)) {
                                     if (LOGGER.isDebugEnabled()) {
                                         LOGGER.debug(String.format("no park position provided for the pulled equipment %s", containerFromChassisPulled.getEquipmentId()));
                                     }
                                     XmlRdtError xmlRdtError = XmlRdtError.create(XmlRdtErrorCode.INVALID_PARK_POSITION, null, "");
                                     throw new XmlRdtStateTransitionException(xmlRdtError, true);
                                 }
                             }
                             if (LOGGER.isDebugEnabled()) {
                                 LOGGER.debug(String.format("pulled equipment %s and target container %s are not same ",
                                         containerFromChassisPulled.getEquipmentId(), targetContainer.getEquipmentId()));
                             }
                             inResult.setResultValue(true);
                             return;
                         }


                     }

                 }

                inResult.setResultValue(false);

            }
        };

        ActionResult<Boolean> actionResult = action.execute();

        actionResult.throwExceptionIfExists();

        // A null result is read as false.
        return actionResult.getResultValue() == null ? false : actionResult.getResultValue();
    }


    /**
     * If a vehicle is carrying an unplanned chassis with multiples containers, then the inventory operation has to be performed
     * on the front and rear containers and bare chassis associated with PDS  after the unit is parked. This function compares
     * the additional units with the units in wrokassignment and then does a position inventory to park slot
     * @param inItvName , the carry Che.
     * @param inParkPosition, the parking Slot.
     * @param inContext The context.
     */
    public static void inventoryCarryAlongUnDispatchedUnits(final CheNaturalKey inItvName, @Nullable final String inParkPosition, @NotNull final IEcn4Context inContext){
        final CheHandler cheHandler = new CheHandler(inContext);
        final WorkAssignmentHandler workAssignmentHandler = new WorkAssignmentHandler(inContext);
        new WorkInstructionHandler(inContext);
        final ContainerHandler containerHandler = new ContainerHandler(inContext);
        final EcOperations ecOperations = new EcOperations(inContext);
        AbstractAction<Void> inventoryCarryAlongUnDispatchedUnits = new AbstractWriteAction<Void>(inContext) {
            @Override
            protected void run(ActionResult<Void> inResult) throws Ecn4Exception {
                final Che itv = cheHandler.getCheByNaturalKey(inItvName);
                if (itv == null) {
                    throw new IllegalArgumentException(String.format("Itv %s in park transition is invalid", inItvName));
                }
                final String chassisId = itv.getCheECState().getAttachedChassisId();
                if(StringUtils.isBlank(chassisId)){
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug(String.format("no chassis is attached to che %s", itv.toLogString()));
                    }
                    return;
                }
                final Container chassis = containerHandler.getContainerByNaturalKey(ContainerNaturalKey.get(chassisId));
                if(chassis==null){
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug(String.format("no chassis is attached to che %s", itv.toLogString()));
                    }
                    return;
                }

                // The position must be present and non-blank before any inventory is written;
                // StringUtils.isBlank already treats null as blank.
                if(StringUtils.isBlank(inParkPosition) || inParkPosition == null){
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug(String.format("no parked location supplied for %s ", chassisId));
                    }
                    return;
                }


                final List<Container> containerListFromChassisPulled = containerHandler.getRelatedContainers(chassis, inContext);
                if (containerListFromChassisPulled.isEmpty()) {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug(String.format("no containers mounted on chassis %s", chassisId));
                    }
                    return;
                }

                WorkAssignment workAssignment = itv.getCurrentWorkAssignment(inContext);
                if (workAssignment == null) {
                    LOGGER.warn(String.format("Itv %s has no workAssignment", inItvName));
                    return;
                }
                List<Container> cntrList = workAssignmentHandler.getTargetContainers(workAssignment);
                // Extra inventory happens only when the chassis carries more units than the work
                // assignment targets, for example three mounted units against two targets; equal
                // or fewer counts return without changes.
                if(cntrList.size() < containerListFromChassisPulled.size()){
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug(String.format("%s is carrying units other than the dispatched WI, performing additional inventory to %s", chassisId, inParkPosition));
                    }
                    for (Container containerFromChassisPulled : containerListFromChassisPulled) {
                        boolean isDispatched = false;
                        for (Container targetContainer : cntrList) {
                            if (containerFromChassisPulled.getEquipmentId().equals(targetContainer.getEquipmentId())) {
                                isDispatched = true;
                            }
                        }
                        if (!isDispatched) {
                            if (LOGGER.isDebugEnabled()) {
                                LOGGER.debug(String.format("%s is not present in WA for %s, performing position inventory to %s", containerFromChassisPulled.getEquipmentId(), chassisId, inParkPosition));
                            }

                            // Each mounted unit that matches no target is inventoried to the
                            // park position once; units matching a target are left alone.
                            ecOperations.inventoryContainer(itv,Arrays.asList(containerFromChassisPulled),inParkPosition, null, null, null, true);

                        }
                    }
                }else{
                    return;
                }

            }
        };

        ActionResult<Void> result = inventoryCarryAlongUnDispatchedUnits.execute();

        // If we had a failure, throw, what can we do about it.
        result.throwExceptionIfExists();
    }

    /**
     * Inventories the laden chassis. Does not set the chassis time parked because we did not physically parked the
     * chassis. We just had a detached chassis and did a scan anywhere.
     */
    protected void inventoryLadenChassis(
            @NotNull final WorkAssignment inWorkAssignment,
            @Nullable final Container inChassis,
            @Nullable final String inPosition,
            @Nullable final String inAction,
            @NotNull final IEcn4Context inContext) {
        if (inChassis == null) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("found null in chassisid  not able to update the chassis location ");
            }
            return;
        }

        AbstractWriteAction<Void> action = new AbstractWriteAction<Void>(inContext) {
            @Override
            protected void run(ActionResult<Void> inResult) {

                WorkInstruction workInstruction = inWorkAssignment.getEarliestWorkInstruction(inContext);
                EcOperations ecOperations = new EcOperations(inContext);
                IXpsYardModel xpsYardModel = inContext.getStorageIndexManager().getYardModel();
                // An empty yard code is passed on when the storage index manager has no yard
                // model.
                String yardCode = xpsYardModel != null ? xpsYardModel.getYardCode() : "";

                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(String.format("Found yard code %s and yard model %s while updating chassis %s location ", yardCode, xpsYardModel, inChassis.getEquipmentId()));
                }

                // Only chassis-like units returned by the inventory have their positions written
                // back through the container position mapper; other units are skipped.
                List<IUnit> units = ecOperations.inventoryLadenChassisLocation(inWorkAssignment, inChassis, workInstruction, AbstractXpsYardBin.LOC_TYPE_YARD, yardCode, inPosition, null, inAction);
                for (IUnit unit : units) {
                    Container container = (Container) unit;
                    if (!container.isChassisLike()) {
                        continue;
                    }
                    //TODO check if chassis's and rack's need to be handled same or different
                    IContainerPositionMapper containerPositionMapper = inContext.getContainerPositionMapper();
                    ContainerPosition containerPosition = container.getPosition();
                    containerPositionMapper.update(containerPosition);
                }
            }
        };
        // The result of this write action is not checked, so a failure inside
        // inventoryLadenChassisLocation does not reach the caller.
        action.execute();
    }

    /**
     * Reset the truck's ECState's nominated chassis from the current workinstruction's assigned chassis, if there is one
     * If there is no work instruction or no nominated chassis, then return false, and do nothing.
     *
     * @param inChe              - Che to update
     * @param inWorkInstruction  - possible workinstruction to use to get the nominated chassis from or null if WI not determined
     * @param inContext          - context
     * @return true on success or false if unable to do so
     */
    protected boolean resetTruckNominatedChassis(@NotNull final Che inChe, @Nullable final WorkInstruction inWorkInstruction, @NotNull final IEcn4Context inContext) {
        // Nothing is written when there is no work instruction or it has no assigned chassis.
        if (inWorkInstruction == null) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("No work instruction to determine nominated chassis for Che %s", inChe.getFullName()));
            }
            return false;
        }

        if (StringUtils.isEmpty(inWorkInstruction.getAssignedChassId())) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("Che %s work instruction %s has no assigned chassis - no nominated chassis to set", inChe.getFullName(), inWorkInstruction.toLogString()));
            }
            return false;
        }

        AbstractAction<Void> action = new AbstractWriteAction<Void>(inContext) {
            @Override
            protected void run(ActionResult<Void> inResult) {
                ICheECStateMapper cheECStateMapper = inContext.getCheECStateMapper();
                CheECState cheECState = inChe.getCheECState();
                cheECState.setAttachedChassisId(inWorkInstruction.getAssignedChassId());
                // The chassis is recorded as a nominated trailer, not a specific one.
                cheECState.setHasTrailerEnum(HasTrailer.HAS_NOMINATED_TRAILER);
                cheECStateMapper.update(cheECState);
            }
        };

        ActionResult<Void> actionResult = action.execute();
        actionResult.throwExceptionIfExists();

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("Che %s nominated chassis set to %s from work instruction %s", inChe.getFullName(), inWorkInstruction.getAssignedChassId(), inWorkInstruction.toLogString()));
        }
        return true;
    }

    /**
     * Attempt to find and throw an exception if the pulled container or chassis in already being used by another active truck.
     *
     * @param inContext         context needed to run the actions
     * @param inCarryChe        the carry che that is pulling the pulledContainer
     * @param inPulledContainer the container that inCarryChe is pulling
     * @return true if the pulled chassis was free for use, false if there is no carry che.
     */
    protected boolean validateChassisPullAttached(@NotNull final IEcn4Context inContext, @Nullable final Che inCarryChe,
                                                  @NotNull final Container inPulledContainer) throws XmlRdtStateTransitionException {
        if (inCarryChe == null) {
            LOGGER.warn("....No che pull, nothing to swap, also something is wrong");
            return false;
        }

        // Only chassis-like equipment is checked against other trucks; any other container passes.
        if (inPulledContainer.isChassisLike()) {
            CheNaturalKey cheNaturalKey = getOtherCheAttachedToChassis(inContext, inPulledContainer, inCarryChe);
            // A chassis already attached to another che is refused with
            // TRAILER_INVALID_ALREADY_BEING_USED.
            if (cheNaturalKey != null) {
                throw new XmlRdtStateTransitionException(
                        XmlRdtError.create(XmlRdtErrorCode.TRAILER_INVALID_ALREADY_BEING_USED, null, inPulledContainer.getNaturalKey(), cheNaturalKey), true);
            }
        }
        return true;
    }

    /**
     * Get replicated WorkInstructions from WorkAssignment
     */
    @Nullable
    protected static List<WorkInstruction> getWorkInstructionsFromWorkAssignment(
            @NotNull final WorkAssignment inWorkAssignment,
            @NotNull final IEcn4Context inContext) {

        AbstractAction<List<WorkInstruction>> action = new AbstractReadAction<List<WorkInstruction>>(inContext) {
            @Override
            protected void run(ActionResult<List<WorkInstruction>> inResult) {
                List<WorkInstruction> workInstructions = inWorkAssignment.getWorkInstructions(inContext);
                // The work instructions are replicated at depth zero so the caller can use them
                // outside the read action.
                inResult.setResultValue(DomainObjectHandler.replicate(workInstructions, 0));
            }
        };

        ActionResult<List<WorkInstruction>> actionResult = action.execute();
        actionResult.throwExceptionIfExists();
        return actionResult.getResultValue();
    }

    @Nullable
    private CheNaturalKey getOtherCheAttachedToChassis(final IEcn4Context inContext, final Container inPulledContainer, final Che inCarryChe) {
        AbstractAction<CheNaturalKey> abstractAction = new AbstractReadAction<CheNaturalKey>(inContext) {
            @Override
            protected void run(ActionResult<CheNaturalKey> inResult) {
                // The carry che is passed so that it is not counted as the other che.
                CheNaturalKey cheNaturalKey = ChassisOperations.otherCheAttachedToChassis(inCarryChe, inPulledContainer.getNaturalKey(), inContext);
                inResult.setResultValue(cheNaturalKey);
            }
        };
        ActionResult<CheNaturalKey> actionResult = abstractAction.execute();
        actionResult.throwExceptionIfExists();
        return actionResult.getResultValue();
    }

    private static final Logger LOGGER = Logger.getLogger(BasePullParkTransitionEvent.class);

}
