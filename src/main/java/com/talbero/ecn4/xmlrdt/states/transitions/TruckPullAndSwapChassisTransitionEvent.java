package com.talbero.ecn4.xmlrdt.states.transitions;

import com.talbero.ecn4.Ecn4Exception;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.AbstractWriteAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.esb.dbintf.impl.AscTransferPointStatusEnum;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.model.api.IUnit;
import com.talbero.ecn4.model.impl.ChassisOperations;
import com.talbero.ecn4.model.impl.ChassisSwapOperations;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerHandler;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DispatcherDelegate;
import com.talbero.ecn4.model.impl.EcOperations;
import com.talbero.ecn4.model.impl.PulledData;
import com.talbero.ecn4.model.impl.SwapOperations;
import com.talbero.ecn4.model.impl.TbdUnit;
import com.talbero.ecn4.model.impl.TruckOperations;
import com.talbero.ecn4.model.impl.WorkAssignment;
import com.talbero.ecn4.model.impl.WorkAssignmentSwapState;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.standardmessage.api.IStandardMessageManager;
import com.talbero.ecn4.standardmessage.api.IStandardMessenger;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.xmlrdt.impl.StateAttributeKey;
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
import com.talbero.ecn4.xmlrdt.states.conditions.TbdUnitStateTransitionHelper;
import com.talbero.xpscache.constants.HasTrailer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.ListIterator;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Pull event when your cargo is a chassis.
 *
 */
public final class TruckPullAndSwapChassisTransitionEvent extends BasePullParkTransitionEvent {

    @Override
    public void perform(@NotNull StateId inFrom, @NotNull StateId inTo, @NotNull IStateContext inStateContext)
            throws StateMachineException {

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("Performing truck pull laden transition action from [%s] to [%s]...", inFrom, inTo));
        }

        //
        // Extract our basic parameters
        //

        IEcn4Context context = (IEcn4Context) inStateContext.getRequestAttribute(StateRequestAttributeKey.CONTEXT);
        if (context == null) {
            throw new IllegalArgumentException("State context does not have a valid CONTEXT attribute");
        }

        XmlRdtMessageWrapper message = (XmlRdtMessageWrapper) inStateContext.getRequestAttribute(StateRequestAttributeKey.MESSAGE);
        if (message == null) {
            throw new IllegalArgumentException("State context does not have a valid MESSAGE attribute");
        }

        CheNaturalKey itvName = message.getCheName();
        // The pull is always tied to a named CHE; every later lookup (trailer state, dispatch,
        // user messages) keys on this name.
        if (itvName == null) {
            throw new IllegalArgumentException("Cannot pull when the CHE name has not been supplied.");
        }

        final String formId = message.getFormId();
        final XmlRdtActionType rdtActionType = message.getActionEnum();

        // Determine which format we received; a message without a form id is a PDS message
        boolean isPdsMessage = StringUtils.isBlank(formId);

        // Honor &unit elements, if they exist; otherwise, pull the chassis from the id's
        List<XmlRdtUnit> xmlRdtUnits = message.getUnits();
        List<String> unitKeys = new ArrayList<String>();
        for (XmlRdtUnit xmlRdtUnit : xmlRdtUnits) {
            if (StringUtils.isNotBlank(xmlRdtUnit.getEquipmentId())) {
                unitKeys.add(xmlRdtUnit.getEquipmentId());
            }
        }
        List<XmlRdtPosition> xmlRdtPositions = message.getChePositions();
        // Explicit unit elements win; chassis ids from the CHE positions are only consulted when
        // no unit element carried an equipment id.
        if (unitKeys.isEmpty()) {
            for (XmlRdtPosition position : xmlRdtPositions) {
                String chassisID = position.getChassisID();
                if (StringUtils.isNotBlank(chassisID)) {
                    assert chassisID != null;
                    // A chassis id that resolves to a container record is pulled itself; otherwise
                    // every container mounted on that chassis is pulled instead, so one position
                    // can add several keys.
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
        // Check the trailer status of the CHE
        Che che = ChassisOperations.getCheFromNaturalKey(itvName, context);
        if (che == null) {
            throw new IllegalArgumentException("No che found with natural key >" + itvName + "<");
        }
        boolean isTrailerAttached = che.getCheECState().isTrailerAttached();
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("check the trailer status %s for the che %s", isTrailerAttached, che.toLogString()));
        }
        // The chassis id from the CHE element is only a last resort: it is added just when neither
        // units nor positions produced a key.
        String chassisIdPds = message.getChe() != null ? handlePullChassisRequest(message.getChe(), context, che) : null;
        if (StringUtils.isNotBlank(chassisIdPds) && unitKeys.isEmpty()) {
            unitKeys.add(chassisIdPds);
        }

        // With no keys from any source there is nothing to pull, so the transition is rejected
        // instead of resolving empty pulled data.
        if (unitKeys.isEmpty()) {
            throw new XmlRdtStateTransitionException(XmlRdtError.create(XmlRdtErrorCode.NO_UNITS_SPECIFIED_FOR_TRUCK_PULL, null), true);
        }

        String firstPosition = getPositionString(itvName, xmlRdtUnits, xmlRdtPositions);

        //
        // Resolve the pulled data and merge any TBD units before swapping
        //
        PulledData pulledData = PulledData.getPulledData(itvName, unitKeys, context);
        // TBD units must be merged before the swap branch is chosen, because the bare-chassis
        // check below requires the dispatched unit to be a container, not a TBD placeholder.
        handleTbdUnitMerge(pulledData, context);
        // Check if the chassis pulled is a bare chassis, then do a specific agent message
        if(isSwapPulledBareChassisAllowed(che, pulledData, context))
        {
          // The bare-chassis path releases and reverts the dispatched plan itself; the general
          // path below reports failures to the tablet instead of throwing.
          swapPulledBareChassis(pulledData, rdtActionType, firstPosition, inStateContext, context);
          if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("...performed truck bare chassis pull swap transition action from [%s] to [%s]", inFrom, inTo));
          }
        } else {
          swapPulledChassis(inFrom, inTo, pulledData, rdtActionType, firstPosition, isPdsMessage, inStateContext, context);
          if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("...performed truck pull swap transition action from [%s] to [%s]", inFrom, inTo));
          }
        }
    }

    /**
     * Checks whether the pulled unit is a bare chassis and the dispatched item is a bare chassis
     * @param inChe
     * @param inPulledData
     * @param inContext
     * @return true, if a bare chassis pull triggers a bare chassis swap with the dispatched item
     */
    private boolean isSwapPulledBareChassisAllowed(@NotNull Che inChe, @NotNull PulledData inPulledData, @NotNull IEcn4Context inContext) {
      // Only a one-for-one swap qualifies: exactly one pulled unit and exactly one dispatched
      // unit, both containers, so a pull of two units always takes the general swap path.
      if(inPulledData.getPulledUnits().size() != 1) {
        //Not a single item pull
        if (LOGGER.isDebugEnabled()) {
          LOGGER.debug("....not pulling a bare chassis");
        }
        return false;
      }
      final IUnit pulledUnit =  inPulledData.getPulledUnits().get(0);
      final Container pulledChassis = pulledUnit != null && pulledUnit.isAContainer() ? (Container) pulledUnit : null;
      if(pulledChassis == null) {
        if (LOGGER.isDebugEnabled()) {
          LOGGER.debug("... pull unit is not of type container");
        }
        return false;
      }

      // check the dispatched unit for bare chassis and plan
      if(inPulledData.getDispatchedUnits().size() != 1) {
        //Single item pulls only
        if (LOGGER.isDebugEnabled()) {
          LOGGER.debug("....not dispatched a bare chassis");
        }
        return false;
      }
      final IUnit dispatchedUnit =  inPulledData.getDispatchedUnits().get(0);
      final Container dispatchedChassis = dispatchedUnit != null && dispatchedUnit.isAContainer() ? (Container) dispatchedUnit : null;
      if(dispatchedChassis == null) {
        if (LOGGER.isDebugEnabled()) {
          LOGGER.debug("... dispatched unit is not of type container");
        }
        return false;
      }
      // The final decision on whether the two chassis may be exchanged rests with this call; the
      // checks above only rule out shapes it cannot handle.
      return ChassisSwapOperations.canSwapBareChassisWithDispatchedChassis(inChe, pulledChassis, dispatchedChassis, inContext);
    }

  /**
   * Performs Bare chassis swap
   * @param inPulledData - pulled data message
   * @param inXmlRdtActionType -action type (pull/swap)
   * @param inFirstPosition - first position string
   * @param inStateContext - state context object
   * @param inContext - db datasource
   * @throws StateMachineException if an error occurs
   */
  private void swapPulledBareChassis(@NotNull PulledData inPulledData, XmlRdtActionType inXmlRdtActionType, String inFirstPosition, @NotNull IStateContext inStateContext, @NotNull IEcn4Context inContext) throws StateMachineException {
    // The CHE is looked up again from the pulled data rather than reused from the caller, so an
    // unknown key fails here with a state machine error.
    Che pullChe = ChassisOperations.getCheFromNaturalKey(inPulledData.getChe(), inContext);
    if(pullChe == null) {
      throw new StateMachineException("Unknown pull CHE");
    }

    final IUnit chassisToSwap = inPulledData.getPulledUnits().isEmpty() ? null : inPulledData.getPulledUnits().get(0);
    final Container pulledChassis = chassisToSwap != null && chassisToSwap.isAContainer() ? (Container) chassisToSwap : null;
    if(pulledChassis == null) {
      throw new StateMachineException("Cannot determine swap chassis");
    }
    // The pulled chassis must carry no active plan and the dispatched one must carry one; the swap
    // moves that plan from the dispatched chassis to the pulled one.
    if(!ChassisSwapOperations.isUnplannedBareChassis(pulledChassis, inContext)) {
      throw new StateMachineException("Swap chassis has active plans");
    }

    final IUnit dispatchedUnit =  inPulledData.getDispatchedUnits().isEmpty() ? null : inPulledData.getDispatchedUnits().get(0);
    final Container dispatchedChassis = dispatchedUnit != null && dispatchedUnit.isAContainer() ? (Container) dispatchedUnit : null;
    if(dispatchedChassis == null) {
      throw new StateMachineException("Cannot determine dispatched chassis");
    }
    if(!ChassisSwapOperations.isPlannedBareChassis(dispatchedChassis, inContext)) {
      throw new StateMachineException("Dispatch chassis has no active plans");
    }
    // The dispatched work instruction is captured before the swap, since after the exchange it can
    // no longer be found from the dispatched chassis and is needed to undispatch and revert.
    final WorkInstruction dispatchedWI = getDispatchedWorkInstruction(dispatchedChassis, inContext);
    if(dispatchedWI == null) {
      throw new StateMachineException("Dispatch chassis has no active plan");
    }

    // Time to swap
    try {
      // Swap bare chassis
      ChassisSwapOperations.swapBareChassisWithDispatchedChassis(pulledChassis, dispatchedChassis, inContext);

      // Redispatch chassis
      final DispatcherDelegate dispatcherDelegate = new DispatcherDelegate(inContext);
      // After the chassis swap the pulled chassis owns the plan, so its next work instruction is
      // what gets dispatched to the CHE.
      final WorkInstruction newWorkInstructionForChassis = getNextWorkInstruction(pulledChassis, inContext);
      final WorkAssignment newWorkAssignment = dispatcherDelegate.dispatchWorkInstructions(pullChe.getNaturalKey(), Arrays.asList(newWorkInstructionForChassis.getKeyHolder()), null);

      // Release existing WI and users notification
      final EcOperations ecOperations = new EcOperations(inContext);
      // The old instruction is released only once the new assignment exists, so the CHE is not
      // left without work between the two calls.
      ecOperations.undispatchWorkInstruction(newWorkAssignment, dispatchedWI);

      // Tablet dispatch
      dispatchCheAfterChassisSwap(inPulledData, newWorkAssignment, inXmlRdtActionType, inFirstPosition, inStateContext, inContext);

      // Revert plans for the released work
      final IStandardMessageManager standardMessageManager = inContext.getStandardMessageManager();
      final IStandardMessenger standardMessenger = standardMessageManager.getStandardMessenger();
      // The plan revert runs last, after the tablet dispatch, so a failure in dispatch leaves the
      // released plan unreverted and surfaces as a state machine error.
      standardMessenger.revertPlan(dispatchedWI);
    }
    catch(Ecn4Exception ecn4Exception) {
      LOGGER.error(ecn4Exception.getMessage());
      throw new StateMachineException(ecn4Exception.getMessage());
    }
    catch (IOException ioException) {
      LOGGER.error(ioException.getMessage());
      throw new StateMachineException(ioException.getMessage());
    }
  }


  /**
     * Handles chassis and work assignment swap
     *
     * @param inFrom               source state
     * @param inTo                 target state
     * @param inPulledData         pulled data
     * @param inXmlRdtActionType   rdt action type
     * @param inFirstPosition      first position of che
     * @param inIsPdsMessage       whether the request is a PDS message
     * @param inStateContext       state context
     * @param inContext            ecn4 context
     * @throws StateMachineException   if an error occurs
     */

    private void swapPulledChassis(@NotNull StateId inFrom, @NotNull StateId inTo, @NotNull PulledData inPulledData,
                                   XmlRdtActionType inXmlRdtActionType, String inFirstPosition, boolean inIsPdsMessage,
                                   @NotNull IStateContext inStateContext, @NotNull IEcn4Context inContext)
            throws StateMachineException {

        HasTrailer trailerStatus = inPulledData.getTrailerStatus(); //set the trailer status
        String chassisID = inPulledData.getChassisId(); //mainly for getting the details of laden chassis
        // Two stages run in order: the chassis and its assignment are swapped first, then the
        // pulled container is swapped with the dispatched one; a null from either stops the pull
        // with a trailer-invalid message to the tablet and no exception.
        WorkAssignment newSwappedAssignment = swapChassisAndWorkAssignment(inPulledData, inStateContext, inContext);
        if (newSwappedAssignment == null) {
            //Send error message to Tablet
            XmlRdtError xmlRdtSwapMessage = XmlRdtError.create(XmlRdtErrorCode.TRAILER_INVALID_FOR_JOB, null, null, inPulledData.getChe(), true);
            XmlRdtHelper.setUserMessage(inPulledData.getChe(), xmlRdtSwapMessage, inContext);
            return;
        }
        // This stage reads the first pulled and dispatched units directly, relying on the first
        // stage having already confirmed exactly one dispatched container.
        WorkAssignment pulledWorkAssignment = swapPulledContainerWithDispatchedContainer(inContext, inPulledData);
        if (pulledWorkAssignment == null) {
            //Send error message to Tablet
            XmlRdtError xmlRdtSwapMessage = XmlRdtError.create(XmlRdtErrorCode.TRAILER_INVALID_FOR_JOB, null, null, inPulledData.getChe(), true);
            XmlRdtHelper.setUserMessage(inPulledData.getChe(), xmlRdtSwapMessage, inContext);
            return;
        }
        WorkAssignment selectedWorkAssignment = pulledWorkAssignment;

        //
        // Dispatch the new WorkAssignment
        //
        try {
            dispatchCheAfterChassisSwap(inPulledData, selectedWorkAssignment, inXmlRdtActionType, inFirstPosition, inStateContext, inContext);
        } catch (Ecn4Exception e) {
            // For PDS messages the trailer status is still recorded when the chassis exists, so a
            // failed dispatch does not leave the CHE looking trailerless.
            if (inIsPdsMessage) {
                if (StringUtils.isNotBlank(chassisID)) {
                    Container chassis = ChassisOperations.getContainerFromNaturalKey(ContainerNaturalKey.get(chassisID), inContext);
                    if (chassis != null) {
                        //set the trailer status to hastrailer
                        if (LOGGER.isDebugEnabled()) {
                            LOGGER.debug(String.format("...Error during pull, but setting to has trailer %s", chassisID));
                        }
                        setTrailerStatus(trailerStatus, inStateContext, chassisID);
                    }
                }
            }
           // The error is handed to the shared handler after the trailer status update, so that
           // update happens even when the handler throws.
           handleExecutionException(e, "Error becoming laden", XmlRdtErrorCode.INVALID_PAYLOAD_TRANSITON, LOGGER);
        }
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("...performed truck pull swap transition action from [%s] to [%s]", inFrom, inTo));
        }

    }
    /**
     * Swaps the pulled container with dispatched one
     *
     * @param inContext                a reference to the persistence context
     * @param inPulledData             pulled data
     * @throws XmlRdtStateTransitionException if an error occurs getting the pulled WI for SWAP TRAILER message
     * @return workAssignment for swapped container
     */
    @Nullable
    private WorkAssignment swapPulledContainerWithDispatchedContainer(IEcn4Context inContext, PulledData inPulledData) throws XmlRdtStateTransitionException {
        // The casts assume both first units are containers; the earlier swap stage returns null
        // before reaching here when the dispatched unit is not one.
        IUnit unitToSwap = inPulledData.getPulledUnits().get(0);
        final Container pulledContainer = (Container) unitToSwap;
        IUnit dispatchedUnit = inPulledData.getDispatchedUnits().get(0);
        final Container dispatchedContainer = (Container) dispatchedUnit;

        final Che carryChe = ChassisOperations.getCheFromNaturalKey(inPulledData.getChe(), inContext);
        // A false result means the chassis is not attached to this CHE; null is returned so the
        // caller shows the trailer-invalid message.
        if (!validateChassisPullAttached( inContext, carryChe, pulledContainer)) {
            return null;
        }
        // Guaranteed by the validation call, which returns false rather than true for a missing
        // CHE.
        assert carryChe!=null;

        final List<WorkInstruction> dispatchedWorkInstructions = getWorkInstructionsFromWorkAssignment(inPulledData.getDispatchedWorkAssignment(), inContext);
        assert dispatchedWorkInstructions != null;
        final WorkInstruction pulledWorkInstruction = getNextWorkInstruction(pulledContainer, inContext);
        List<WorkInstruction> pulledWorkInstructions =  new ArrayList<WorkInstruction>();
        pulledWorkInstructions.add(pulledWorkInstruction);
        WorkAssignment workAssignment = swapPulledForDispatched(inPulledData.getDispatchedWorkAssignment(), pulledWorkInstructions, inContext);

        // Send info message if appropriate
        if (!workAssignment.equalsByKey(inPulledData.getDispatchedWorkAssignment())) {
            // A missing pulled instruction is shown as an empty summary rather than failing the
            // message.
            XmlRdtError xmlRdtSwapMessage = XmlRdtError.create(XmlRdtErrorCode.SWAPPED_EMPTY_DELIVERY, null, dispatchedContainer.getEquipmentId(), pulledWorkInstruction != null ? pulledWorkInstruction.toSummaryString() : "");
            XmlRdtHelper.setUserMessage(carryChe.getNaturalKey(), xmlRdtSwapMessage, inContext);
        }
        return workAssignment;
    }


    /**
     * Swaps the dispatched and pulled workInstructions.
     *
     * @param inWorkAssignment             The workAssignment to swap
     * @param inNewWorkInstructions        A list of WorkInstructions to dispatch against
     * @param inContext                    The persistence context
     * @return swapped workAssignment, null if it fails to swap workInstruction
     */
    @Nullable
    protected  static WorkAssignment swapPulledForDispatched(@NotNull final WorkAssignment inWorkAssignment,@NotNull final Collection<WorkInstruction> inNewWorkInstructions,
                                                    @NotNull final IEcn4Context inContext) {
        // The swap runs inside a write action so it is applied in one unit; an Ecn4Exception is
        // stored in the result and rethrown after execute.
        AbstractAction<WorkAssignment> writeAction = new AbstractWriteAction<WorkAssignment>(inContext) {

            @Override
            protected void run(ActionResult<WorkAssignment> inResult) {
                SwapOperations swpOperations = new SwapOperations(inContext);

                try {
                    WorkAssignment swapWorkAssignment = swpOperations.swapWorkAssignmentOnLift(inWorkAssignment, inNewWorkInstructions, WorkAssignmentSwapState.SWAPPABLE);
                    if (LOGGER.isInfoEnabled()) {
                        LOGGER.info(String.format("WorkAssignment Swapped on pull from %s to %s", inWorkAssignment.toLogString(), swapWorkAssignment.toLogString()));
                    }

                    // A replicate of the swapped assignment is returned rather than the instance
                    // used inside the action.
                    inResult.setResultValue((WorkAssignment) swapWorkAssignment.replicate(0));
                } catch (Ecn4Exception e) {
                    inResult.setException(e);
                }
            }
        };

        ActionResult<WorkAssignment> result = writeAction.execute();
        // Any stored exception is thrown here, so the null return documented above only occurs if
        // no value was set.
        result.throwExceptionIfExists();
        WorkAssignment workAssignment = result.getResultValue();
        return workAssignment;
    }
    /**
     * Swaps the dispatched and pulled WorkInstructions and WorkAssignments
     * Pre-Condition: Carry che is required, chassis which was loaded or supported by che, dispatched WorkAssignment
     *
     * @param inPulledData             pulled data
     * @param inStateContext           state context
     * @param inContext                ecn4 context
     * @return workAssignment swapped work Assignment
     * @throws XmlRdtStateTransitionException if an error occurs getting the pulled WI for SWAP TRAILER message
     */
    @Nullable
    private WorkAssignment swapChassisAndWorkAssignment(@NotNull PulledData inPulledData,@NotNull IStateContext inStateContext,
                                                        @NotNull IEcn4Context inContext)
            throws XmlRdtStateTransitionException {

        // We need to be cautious about the operations we perform here
        // perform them only when the carried is a chassis pull

        IUnit unitToSwap = inPulledData.getPulledUnits().get(0);

        // The pulled unit may be a chassis or a container mounted on one; anything else leaves
        // nothing to swap.
        final Container chassisToSwap = getChassis(unitToSwap);

        if (chassisToSwap == null) {
            LOGGER.warn("....No container, nothing to swap, also something is wrong");
            return null;
        }

        final Che carryChe = ChassisOperations.getCheFromNaturalKey(inPulledData.getChe(), inContext);

        if (carryChe == null) {
            LOGGER.warn("....No che pull, nothing to swap, also something is wrong");
            return null;
        }

        try {
            final List<WorkInstruction> dispatchedWorkInstructions = getWorkInstructionsFromWorkAssignment(inPulledData.getDispatchedWorkAssignment(), inContext);

            assert dispatchedWorkInstructions != null;
            // Only a single dispatched unit can be exchanged for the pulled chassis; zero or
            // several ends the swap with null.
            if (inPulledData.getDispatchedUnits().isEmpty()) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("....No dispatched units, nothing to swap");
                }
                return null;
            }

            if (inPulledData.getDispatchedUnits().size() > 1) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("....dispatched more than one unit, not a chassis swap");
                }
                return null;
            }

            // A non-container dispatched unit would fail this cast; the TBD merge earlier is
            // relied on to have replaced TBD units.
            final Container dispatchedChassis = (Container) inPulledData.getDispatchedUnits().get(0);

            if (dispatchedChassis == null) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("....No intended container, nothing to swap");
                }
                return null;
            }

            final WorkInstruction workInstructionToSwap = getNextWorkInstruction(dispatchedChassis, inContext);
            if (workInstructionToSwap == null) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("....No workInstructions to swap");
                }
                return null;
            }

            // Pulling a different chassis than the one planned is allowed; the user is told and
            // the message is also kept on the state context for later display.
            if (!workInstructionToSwap.getContainer().equalsByKeyUnit(chassisToSwap)) {
                // Notify the user that a different chassis was pulled
                XmlRdtError xmlRdtUserMessage =
                        XmlRdtError.create(XmlRdtErrorCode.SWAPPED_EMPTY_DELIVERY, null, chassisToSwap.getNaturalKey(), workInstructionToSwap.toSummaryString());
                XmlRdtHelper.setUserMessage(inPulledData.getChe(), xmlRdtUserMessage, inContext);
                inStateContext.setAttribute(StateAttributeKey.CONTAINER_MESSAGE, xmlRdtUserMessage);
            }

            // Any earlier swap work instruction stored for this CHE is cleared before a new
            // assignment is dispatched.
            XmlRdtHelper.clearStateAttribute(inPulledData.getChe(), StateAttributeKey.SWAP_WI_KEY_HOLDER, inContext);

            final DispatcherDelegate dispatcherDelegate = new DispatcherDelegate(inContext);
            final WorkInstruction newWorkInstructionForChassis = getNextWorkInstruction(chassisToSwap, inContext);
            if (newWorkInstructionForChassis == null) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(String.format("....No workInstruction found for chassis %s", chassisToSwap.getEquipmentId()));
                }
                return null;
            }

            // The CHE is given the pulled chassis's own next instruction, and only then is the
            // dispatched chassis's instruction undispatched.
            final WorkAssignment newWorkAssignment =
                    dispatcherDelegate.dispatchWorkInstructions(carryChe.getNaturalKey(), Arrays.asList(newWorkInstructionForChassis.getKeyHolder()), null);

            // Release existing WI and users notification
            final EcOperations ecOperations = new EcOperations(inContext);
            ecOperations.undispatchWorkInstruction(newWorkAssignment, workInstructionToSwap);

            return newWorkAssignment;
        } catch (Ecn4Exception e) {
            // The shared error handler is only reached when debug logging is on; otherwise the
            // failure is silent and the caller just sees null.
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("....Swap chassis is not possible");
                handleExecutionException(e, "Error becoming laden", XmlRdtErrorCode.INVALID_PAYLOAD_TRANSITON, LOGGER);
            }
            return null;
        }

    }
    /**
     * Gets the active work instruction on the dispatched chassis
     * @param inDispatchedChassis
     * @param inContext db connection
     * @return work instruction
     * @throws StateMachineException if an error occurs
     */
    @Nullable
  private WorkInstruction getDispatchedWorkInstruction(@NotNull final Container inDispatchedChassis, @NotNull final IEcn4Context inContext) throws StateMachineException {
    AbstractReadAction<WorkInstruction> action = new AbstractReadAction<WorkInstruction>(inContext) {
      @Override
      protected void run(ActionResult<WorkInstruction> inResult) {
        final ContainerHandler containerHandler = new ContainerHandler(inContext);
        // The chassis is reread in its current version so a plan changed since the pull data was
        // built is seen.
        final Container currentDispatchedChassis = containerHandler.getCurrentVersion(inDispatchedChassis);
        if(currentDispatchedChassis == null) {
          return;

        }
        final WorkInstruction dispatchedChassisWI = currentDispatchedChassis.getActiveWorkInstruction(inContext);
        if(dispatchedChassisWI == null) {
          return;
        }
        inResult.setResultValue(dispatchedChassisWI);
      }
    };
    ActionResult<WorkInstruction> actionResult = action.execute();
    // A missing chassis or instruction yields a null value, not an exception; only a failure
    // inside the read action throws.
    if (actionResult.hasException()) {
      String message = "Retrieval of dispatched chassis WI failed";
      Throwable actionException = actionResult.getException();
      LOGGER.error(Ecn4Util.buildErrorMessage("Retrieval of dispatched chassis WI failed", actionException), actionException);
      throw new StateMachineException ("Retrieval of dispatched chassis WI failed", actionException);
    }
    return actionResult.getResultValue();
  }

    /**
     * Dispatches CHE that a chassis swap occurred.
     * Will re-dispatch the work for the pulled data to the user
     * @param inPulledData            pulled data
     * @param inWorkAssignment        swapped work assignment which shall replace pulled work assignment for processing truck pull
     * @param inXmlRdtActionType      rdt action type
     * @param inFirstPosition         first position of che
     * @param inStateContext          state context
     * @param inContext               ecn4 context
     * @throws Ecn4Exception          if an error occurs
     */
    private void dispatchCheAfterChassisSwap(@NotNull PulledData inPulledData, @NotNull WorkAssignment inWorkAssignment, XmlRdtActionType inXmlRdtActionType,
                                             String inFirstPosition, @NotNull IStateContext inStateContext, @NotNull IEcn4Context inContext) throws Ecn4Exception {
        List<IKeyHolder<WorkInstruction>> pulledWorkInstructions = inPulledData.getPulledWorkInstructions();
        HasTrailer trailerStatus = inPulledData.getTrailerStatus();
        String chassisID = inPulledData.getChassisId();

        // Process the lift for the carry action
        final EcOperations ecOperations = new EcOperations(inContext);

        // The lift is processed before any inventory or trailer updates so those act on the
        // swapped assignment.
        ecOperations.processLiftForCarryAction(inWorkAssignment, inFirstPosition, pulledWorkInstructions);

        int pulledSize;
        List<IUnit> pulledUnits = inPulledData.getPulledUnits();
        pulledSize = pulledUnits.size();
        if (pulledSize == 0) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("No pulled unit details are found  %s", pulledSize));
            }
        }
        //Invoke inventory update only when we have chassis.
        if (StringUtils.isNotBlank(inPulledData.getChassisId())) {
            final Container ladenChassis = ChassisOperations.getLadenChassis(inPulledData.getChassisId(), inContext);
            if (ladenChassis == null) {
                LOGGER.error(String.format("invalid chassis id %s found skipping the location update for laden chassis ", inPulledData.getChassisId()));
            } else {
                if(LOGGER.isDebugEnabled())  {
                    LOGGER.debug(String.format("pulling the laden chassis %s",inPulledData.getChassisId()));
                }
                inventoryLadenChassis(inWorkAssignment, ladenChassis, inFirstPosition, inXmlRdtActionType != null ? inXmlRdtActionType.getName() : null, inContext);
            }
        }
        //set trailer status
        setTrailerStatus(trailerStatus, inStateContext, chassisID);

        //
        // When pulling at an Asc transfer point, mark the transfer point of the earliest work instruction as unoccupied.
        //

        final Boolean isTransferZone = TruckOperations.isASCTransferZonePosition(inFirstPosition, inContext);
        // At an ASC transfer point, pulling frees the point of the earliest instruction; elsewhere
        // no transfer point is touched.
        if (isTransferZone) {
            AbstractAction<Void> action = new AbstractReadAction<Void>(inContext) {
                @Override
                protected void run(ActionResult<Void> inResult) {
                    WorkInstruction earliestWorkInstruction = inWorkAssignment.getEarliestWorkInstruction(inContext);
                    updateTransferPoint(earliestWorkInstruction, null, inFirstPosition, AscTransferPointStatusEnum.UnOccupied, inContext);
                }
            };

            ActionResult<Void> actionResult = action.execute();
            // A failure in the transfer point update is rethrown as Ecn4Exception to the caller.
            actionResult.throwExceptionIfExists();
        }
    }

    /**
     * Pulled and dispatched units are paired by position; pairing stops at the shorter list, so
     * extra units on either side are left alone.
     */
    private void handleTbdUnitMerge(@NotNull PulledData inPulledData, @NotNull IEcn4Context inContext) throws XmlRdtStateTransitionException {
        List<IUnit> dispatchedUnits = inPulledData.getDispatchedUnits();
        List<IUnit> pulledUnits =  inPulledData.getPulledUnits();
        CheNaturalKey itvName = inPulledData.getChe();
        ListIterator<IUnit> dispatchedUnitsIterator = dispatchedUnits.listIterator();
        ListIterator<IUnit> unitIterator = pulledUnits.listIterator();

        while (unitIterator.hasNext() && dispatchedUnitsIterator.hasNext()) {
            IUnit pulledunit = unitIterator.next();
            IUnit dispatchedunit = dispatchedUnitsIterator.next();
            // Only a pulled container matched against a dispatched TBD placeholder is merged; the
            // cast assumes every non-container dispatched unit is a TbdUnit.
            if (pulledunit.isAContainer() && !dispatchedunit.isAContainer()) {
                TbdUnitStateTransitionHelper.handleTbdUnitDispatch(itvName, (Container) pulledunit, (TbdUnit) dispatchedunit,inContext);
            }
        }
    }

    /*
     * Returns the chassis on which the unit is based, judged by whether it is chassis-like or has a chassis
     * @param inIUnitToSwap the unit to make a check on
     * @return chassis the unit is based on; could be the unit itself - if this unit itself is a chassis;
     * null if the unit is not based on a chassis.
     */
    @Nullable
    private Container getChassis(@Nullable IUnit inIUnitToSwap) {
        if (inIUnitToSwap == null) {
            return null;
        }
        if (!inIUnitToSwap.isAContainer()) {
            return null;
        }
        final Container chassisOrContainer = (Container) inIUnitToSwap;

        // it is possible that the unit itself is a chassis
        if (chassisOrContainer.isChassisLike()) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("pulling the chassis %s ",chassisOrContainer.getEquipmentId()));
            }
            return chassisOrContainer;
        }

        // if a unit has a chassis value, it should be mounted on a chassis;
        // more strict check would result in complicated domain semantics
        if (StringUtils.isNotBlank(chassisOrContainer.getChassis())) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("pulling the mounted chassis chassis %s ", chassisOrContainer.getEquipmentId()));
            }
            return chassisOrContainer;
        }

        // it is certainly not carried by a chassis
        return null;
    }

    private static final Logger LOGGER = Logger.getLogger(TruckPullAndSwapChassisTransitionEvent.class);
}
