/*
 * Decides, as a state-transition condition, whether a pull reported by a CHE should become a swap
 * of the pulled unit for the unit dispatched to that CHE. accept reads the context and message
 * from the state context and collects equipment ids from three sources in turn: the pull position,
 * the message units and, if both gave nothing, the chassis ids on the CHE positions. It builds a
 * PulledData from those ids and returns false when the pulled equipment is the dispatched one.
 * Otherwise it tries the bare-chassis check first and then the general unit check. Reads and the
 * swap check run inside AbstractReadAction or AbstractWriteAction wrappers whose ActionResult
 * carries back a value or an exception, so some refusals surface as thrown exceptions rather than
 * false.
 */
package com.talbero.ecn4.xmlrdt.states.conditions;

import com.talbero.ecn4.Ecn4Exception;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.AbstractWriteAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.model.api.IUnit;
import com.talbero.ecn4.model.impl.ChassisOperations;
import com.talbero.ecn4.model.impl.ChassisSwapOperations;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheHandler;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerHandler;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DomainObjectHandler;
import com.talbero.ecn4.model.impl.PulledData;
import com.talbero.ecn4.model.impl.SwapOperations;
import com.talbero.ecn4.model.impl.WorkAssignment;
import com.talbero.ecn4.model.impl.WorkAssignmentSwapState;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.xmlrdt.impl.StateRequestAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtError;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtErrorCode;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtHelper;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtMessageWrapper;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtPosition;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtUnit;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.ecn4.xmlrdt.states.XmlRdtStateTransitionException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Holds no instance state; every method works from its arguments and the static LOGGER.
 */
public class IsPulledChassisSwapAllowedCondition extends AbstractStateTransitionCondition {
  /**
   * Returns true only when a swap is allowed, and false both when no swap is needed and when one
   * is refused. Throws IllegalArgumentException when the CONTEXT or MESSAGE attribute, the CHE tag
   * or the CHE name is missing.
   */
  @Override
  public boolean accept(@NotNull StateId inFrom, @NotNull StateId inTo, @NotNull IStateContext inStateContext) {

    // The cast assumes the CONTEXT attribute holds an IEcn4Context; a missing attribute stops the
    // transition at once.
    IEcn4Context context = (IEcn4Context) inStateContext.getRequestAttribute(StateRequestAttributeKey.CONTEXT);
    if (context == null) {
      throw new IllegalArgumentException("State context does not have a valid CONTEXT attribute");
    }
    XmlRdtMessageWrapper message = (XmlRdtMessageWrapper) inStateContext.getRequestAttribute(StateRequestAttributeKey.MESSAGE);

    if (message == null) {
      throw new IllegalArgumentException("State context does not have a valid MESSAGE attribute");
    }

    if (message.getChe() == null) {
      throw new IllegalArgumentException("Cannot pull when the CHE tag information has not been supplied.");
    }

    // The CHE natural key is later passed to PulledData, which resolves the pulled and dispatched
    // data for this CHE.
    final CheNaturalKey itvName = message.getCheName();
    if (itvName == null) {
      throw new IllegalArgumentException("Cannot pull when the CHE name has not been supplied.");
    }

    XmlRdtMessageWrapper messageWrapper = (XmlRdtMessageWrapper) inStateContext.getRequestAttribute(StateRequestAttributeKey.MESSAGE);

    if (messageWrapper == null) {
      throw new IllegalArgumentException("State context does not have a valid MESSAGE attribute");
    }

    String formId = messageWrapper.getFormId();
    // A blank form id counts as a PDS message; the flag only decides whether the debug line below
    // is written.
    boolean isPdsMessage = StringUtils.isBlank(formId);
    if (!isPdsMessage && LOGGER.isDebugEnabled()) {
      LOGGER.debug("No PDS message found");
    }

    // Collect the equipment ids of the units being pulled
    List<String> unitKeys = new ArrayList<String>();

    // When the pull names a position, the primary units in that slot are read inside a read action
    // and their equipment ids become the first pull candidates.
    String pullPosition = getPositionFromPullMessage(message.getChe());
    if (StringUtils.isNotBlank(pullPosition)) {
      final ContainerHandler containerHandler = new ContainerHandler(context);
      AbstractAction<List<Container>> action = new AbstractReadAction<List<Container>>(context) {
        @Override
        protected void run(@NotNull ActionResult<List<Container>> inResult) {
          // The anonymous action captures pullPosition and context, so both must stay effectively
          // final.
          inResult.setResultValue(containerHandler.getPrimaryUnitsFromLocSlot(pullPosition, context));
        }
      };
      ActionResult<List<Container>> actionResult = action.execute();

      List<Container> primaryUnitsInPos = actionResult.getResultValue();

      // A null result adds nothing, and the later sources still run.
      if (primaryUnitsInPos != null) {
        for (Container primaryUnit : primaryUnitsInPos) {
          unitKeys.add(primaryUnit.getEquipmentId());
        }
      }
    }
    //PDS sends EQUIPMENT_ID tag if pulling equipment other than from yard position
    List<XmlRdtUnit> xmlRdtUnits = message.getUnits();
    // Message unit ids are appended after the slot ids without de-duplication. If slot X is
    // reported and the message also lists X, the list becomes [X, X].
    for (XmlRdtUnit xmlRdtUnit : xmlRdtUnits) {
      if (StringUtils.isNotBlank(xmlRdtUnit.getEquipmentId())) {
        unitKeys.add(xmlRdtUnit.getEquipmentId());
      }
    }

    //When no unit was found so far, fall back to the known chassis ids from the CHE positions
    List<XmlRdtPosition> xmlRdtPositions = message.getChePositions();
    // Chassis ids from the CHE positions are used only when both earlier sources produced nothing,
    // and only ids that resolve to an existing container are kept.
    if (unitKeys.isEmpty()) {
      for (XmlRdtPosition position : xmlRdtPositions) {
        String chassisID = position.getChassisID();
        if (StringUtils.isNotBlank(chassisID) && ChassisOperations.getContainerFromNaturalKey(ContainerNaturalKey.get(chassisID), context) != null) {
          unitKeys.add(chassisID);
        }
      }
    }

    CheHandler cheHandler = new CheHandler(context);
    Che itv = cheHandler.getChe(message.getChe());

    // The trailer-attached flag is read only for the debug log; it does not affect the decision.
    boolean isTrailerAttached = itv.getCheECState().isTrailerAttached();
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug(String.format("trailer status for %s is %s", itv.toLogString(), isTrailerAttached));
    }

    // Everything below works from this PulledData: its pulled and dispatched units, the pulled
    // work instructions, the dispatched work assignment and the CHE key.
    PulledData pulledData = PulledData.getPulledData(itvName, unitKeys, context);

    //if dispatched and pulling same no swap required;jut normal pull swap
    boolean isDispatchedAndPulledSame = isPullingDispatchedEquipment(pulledData, context);
    // Picking up exactly what was dispatched is a normal pull, so the condition returns false and
    // no swap check runs.
    if (isDispatchedAndPulledSame) {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug("Pulled and dispatched containers the same no swap required");
      }

      return false;
    }

    boolean isSwapAllowed = isSwappable(pulledData, inStateContext, context);
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug(String.format("validate for swappable  %s ", isSwapAllowed));
    }

    // The PULL_NOT_ALLOWED error here feeds only the debug text. Its detail is the first pulled
    // id, or a fixed phrase when nothing was pulled.
    if (!isSwapAllowed) {
      XmlRdtError xmlRdtError = XmlRdtError.create(XmlRdtErrorCode.PULL_NOT_ALLOWED,
              null,
              pulledData.getPulledUnits().isEmpty() ? " no equipments found to pull " : pulledData.getPulledUnits().get(0).getEquipmentId()

      );
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug(String.format("swap not allowed %s", xmlRdtError.getDescription()));
      }
    }
    return isSwapAllowed;

  }


  /**
   * The result is the OR of both checks: the bare-chassis path is tried first, and only if it
   * refuses does the general unit path run with its extra checks.
   */
  private boolean isSwappable(PulledData inPulledData, @NotNull IStateContext inStateContext, IEcn4Context inContext) {


    // . Pull dispatched container(nothing to swap)
    // . Pull dispatched chassis (nothing to swap)
    // . Pull other chassis or container but dispatched container(swap)
    // . Pull other container but dispatched chassis -- NOT SUPPORTED

    //  Swap validations for unplanned bare chassis move to chassis house-keeping and swap chassis jobs
    if (isPulledUnplannedBareChassisSwappable(inPulledData, inStateContext, inContext)) {
      return true;
    }

    return isPulledUnitSwappable(inPulledData, inStateContext, inContext);
  }


  /**
   * Needs exactly one pulled and exactly one dispatched unit, both containers, plus a CHE that
   * resolves. For example, pulled [C1] with dispatched [C2, C3] fails at the dispatched-size
   * check. The final verdict comes from ChassisSwapOperations.
   */
  private boolean isPulledUnplannedBareChassisSwappable(PulledData inPulledData, @NotNull IStateContext inStateContext, IEcn4Context inContext) {
    // - exactly one container is pulled and exactly one container is dispatched
    // - whether these can be swapped is decided by ChassisSwapOperations
    if (inPulledData.getPulledUnits().size() != 1) {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug("....not pulling a bare chassis");
      }
      return false;
    }

    IUnit pulledUnit = inPulledData.getPulledUnits().get(0);
    // A null unit or one that is not a container both become null, so the single test below covers
    // both cases.
    Container pulledChassis = pulledUnit != null && pulledUnit.isAContainer() ? (Container) pulledUnit : null;
    if (pulledChassis == null) {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug("... pull unit is not of type container");
      }
      return false;
    }

    if (inPulledData.getDispatchedUnits().size() != 1) {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug("....not dispatched a bare chassis");
      }
      return false;
    }

    IUnit dispatchedUnit = inPulledData.getDispatchedUnits().get(0);
    Container dispatchedChassis = dispatchedUnit != null && dispatchedUnit.isAContainer() ? (Container) dispatchedUnit : null;
    if (dispatchedChassis == null) {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug("... dispatched unit is not of type container");
      }
      return false;
    }


    // The CHE key stored in PulledData is resolved to a Che; an unknown CHE ends this path with
    // false.
    Che pullChe = ChassisOperations.getCheFromNaturalKey(inPulledData.getChe(), inContext);
    if (pullChe == null) {
      return false;
    }

    return ChassisSwapOperations.canSwapBareChassisWithDispatchedChassis(pullChe, pulledChassis, dispatchedChassis, inContext);
  }


  /**
   * The checks run in this order: structural match, at most one pulled work instruction,
   * attachment and plan check, then chassis validity. Only the last one writes a user message to
   * the CHE when it fails.
   */
  private boolean isPulledUnitSwappable(PulledData inPulledData, @NotNull IStateContext inStateContext, IEcn4Context inContext) {

    if (!canSwapPulledAndDispatchedChassis(inPulledData, inStateContext, inContext)) {
      return false;
    }

    // Zero or one pulled work instruction passes; two or more refuse the swap.
    if (inPulledData.getPulledWorkInstructions().size() > 1) {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug(".... pulling more than one WI, not swapping to housekeeping");
      }
      return false;
    }


    // canSwapPulledAndDispatchedChassis has already ensured a non-null container at index 0, so
    // the placeholder only guards the log text.
    IUnit unitToSwap = inPulledData.getPulledUnits().get(0) != null ? inPulledData.getPulledUnits().get(0) : null;
    String pulledUnitEquipmentId = unitToSwap != null ? unitToSwap.getEquipmentId() : "<unknown pulled unit>";

    boolean isPulledContainerAbleToSwap = iSPulledContainerSwappableWithDispatchedContainer(inContext, inPulledData);
    if (!isPulledContainerAbleToSwap) {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug(String.format("pulled equipment %s not able to swap", pulledUnitEquipmentId));
      }
      return false;
    }


    boolean isSwappable = isChassisValidForSwap(inPulledData, inStateContext, inContext);
    if (!isSwappable) {
      // The TRAILER_INVALID_FOR_JOB error is pushed to the CHE as a user message before refusing.
      XmlRdtError xmlRdtSwapMessage = XmlRdtError.create(XmlRdtErrorCode.TRAILER_INVALID_FOR_JOB, null, pulledUnitEquipmentId, inPulledData.getChe(), true);
      XmlRdtHelper.setUserMessage(inPulledData.getChe(), xmlRdtSwapMessage, inContext);
      return false;
    }

    return true;
  }

  /**
   * Accepts only when there is exactly one dispatched unit and at least one pulled unit, the first
   * of each is a container, their keys differ, and both or neither are chassis-like. For example,
   * dispatched chassis CH1 with pulled box BOX1 is refused with a warning.
   */
  private boolean canSwapPulledAndDispatchedChassis(PulledData inPulledData, @NotNull IStateContext inStateContext, IEcn4Context inContext) {

    if (inPulledData.getDispatchedUnits().isEmpty()) {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug(".... not dispatched any WI, not chassis housekeeping");
      }
      return false;
    }
    if (inPulledData.getDispatchedUnits().size() > 1) {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug("....dispatched more than 1 WI, not dispatched chassis move");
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

    Container pulledContainer = unitToSwap != null && unitToSwap.isAContainer() ? (Container) unitToSwap : null;

    if (pulledContainer == null) {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug("....No container pull, nothing to swap");
      }
      return false;
    }

    IUnit dispatchedUnit = inPulledData.getDispatchedUnits().get(0);
    Container dispatchedContainer = dispatchedUnit != null && dispatchedUnit.isAContainer() ? (Container) dispatchedUnit : null;

    if (dispatchedContainer == null) {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug("....No intended container, nothing to swap");
      }
      return false;
    }

    // carryChe may be null here; it is only used by the attachment check, which returns false for
    // a null CHE.
    Che carryChe = ChassisOperations.getCheFromNaturalKey(inPulledData.getChe(), inContext);

    // Same key means nothing to swap. The attachment check still runs for its error log about
    // another CHE holding a chassis-like unit, and its result is ignored.
    if (dispatchedContainer.equalsByKey(pulledContainer)) {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug("....Pulling dispatched container, nothing to swap");
      }
      //verify if pulled container is chassis like and attached to some other truck
      isChassisPulledAttachedAllowed(inContext, carryChe, pulledContainer);
      return false;
    }

    // A chassis-like unit paired with a plain container is an unsupported mix and is refused.
    if (dispatchedContainer.isChassisLike() != pulledContainer.isChassisLike()) {
      //if one of them is chassis like and the other is a container, swapping them is not supported
      LOGGER.warn(String.format("...Trying to swap %s for %s which is a not supported case", dispatchedContainer.toLogString(), pulledContainer.toLogString()));
      return false;
    }

    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug(String.format("... swap of pulled chassis %s and dispatched chassis %s is permitted", pulledContainer.getEquipmentId(), dispatchedContainer.getEquipmentId()));
    }
    return true;
  }

  @Nullable
  private Container getChassis(@Nullable IUnit inIUnitToSwap, @NotNull IEcn4Context inContext) {
    if (inIUnitToSwap == null) {
      return null;
    }
    if (!inIUnitToSwap.isAContainer()) {
      return null;
    }

    Container chassisOrContainer = (Container) inIUnitToSwap;
    if (chassisOrContainer.isChassisLike()) {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug(String.format("pulling the chassis %s ", chassisOrContainer.getEquipmentId()));
      }
      return chassisOrContainer;
    }

    // A laden container counts as a chassis carrier only when its chassis id is non-blank.
    if (StringUtils.isNotBlank(chassisOrContainer.getChassis())) {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug(String.format("pulling the mounted chassis chassis %s ", chassisOrContainer.getEquipmentId()));
      }
      return chassisOrContainer;
    }
    return null;
  }


  /**
   * Validates the pulled chassis against the dispatched work instructions and against truck
   * pull-job rules. Any non-OK code is thrown as XmlRdtStateTransitionException. After that it
   * needs exactly one dispatched unit that has a next work instruction. An Ecn4Exception from the
   * reads is logged and yields false.
   */
  private boolean isChassisValidForSwap(@NotNull PulledData inPulledData,
                                        @NotNull IStateContext inStateContext,
                                        @NotNull IEcn4Context inContext) {
    IUnit unitToSwap = inPulledData.getPulledUnits().get(0);
    Container chassisToSwap = getChassis(unitToSwap, inContext);

    if (chassisToSwap == null) {
      LOGGER.warn("....No container, nothing to swap, also something is wrong");
      return false;
    }

    Che carryChe = ChassisOperations.getCheFromNaturalKey(inPulledData.getChe(), inContext);
    if (carryChe == null) {
      LOGGER.warn("....No che pull, nothing to swap, also something is wrong");
      return false;
    }

    try {

      // Any read failure inside this helper is rethrown here by throwExceptionIfExists.
      List<WorkInstruction> dispatchedWorkInstructions = getWorkInstructionsFromWorkAssignment(inPulledData.getDispatchedWorkAssignment(), inContext);
      assert dispatchedWorkInstructions != null;
      XmlRdtError xmlRdtError = ChassisOperations.getValidChassisForPull(chassisToSwap.getEquipmentId(), carryChe, dispatchedWorkInstructions, inContext);

      // Errors are compared by id, so any code other than OK raises an exception that carries the
      // error.
      if (XmlRdtErrorCode.OK.getId() != xmlRdtError.getId()) {
        throw new XmlRdtStateTransitionException(xmlRdtError, true);
      }
      if (XmlRdtErrorCode.OK.getId() == xmlRdtError.getId()) {

        // The truck pull-job check is reached only after the chassis-for-pull check returned OK.
        XmlRdtError xmlRdtPullSwapError = ChassisOperations.getIsTruckPullJobSwappable(chassisToSwap, carryChe, inContext);
        if (XmlRdtErrorCode.OK.getId() != xmlRdtPullSwapError.getId()) {
          if (LOGGER.isDebugEnabled())
            LOGGER.debug(String.format("trailer %s not valid for pull ", chassisToSwap.getEquipmentId()));
          throw new XmlRdtStateTransitionException(xmlRdtPullSwapError, true);
        }
      }

      if (inPulledData.getDispatchedUnits().isEmpty()) {
        if (LOGGER.isDebugEnabled()) {
          LOGGER.debug("....No dispatched units, nothing to swap");
        }
        return false;
      }

      if (inPulledData.getDispatchedUnits().size() > 1) {
        if (LOGGER.isDebugEnabled()) {
          LOGGER.debug("....dispatched more than one unit, not a chassis swap");
        }
        return false;
      }

      // The cast assumes the single dispatched unit is a Container, which
      // canSwapPulledAndDispatchedChassis checked on this call path.
      Container dispatchedChassis = (Container) inPulledData.getDispatchedUnits().get(0);

      if (dispatchedChassis == null) {
        if (LOGGER.isDebugEnabled()) {
          LOGGER.debug("....No intended container, nothing to swap");
        }
        return false;
      }

      // The swap goes ahead only when the dispatched container still has a next work instruction
      // to hand over.
      WorkInstruction workInstructionToSwap = getNextWorkInstruction(dispatchedChassis, inContext);

      if (workInstructionToSwap != null)
        return true;

      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug("....No workInstructions to swap");
      }
      return false;
    } catch (Ecn4Exception e) {
      LOGGER.error(String.format("Error occured swap chassis is not possible %s", e.getMessage()));
      return false;
    }
  }

  /**
   * Runs the attachment check first, then the plan check. A chassis-like pulled unit with no next
   * work instruction is refused outright while units are dispatched. Otherwise SwapOperations
   * decides, given a one-element list holding the pulled work instruction.
   */
  private boolean iSPulledContainerSwappableWithDispatchedContainer(IEcn4Context inContext, PulledData inPulledData) {

    IUnit unitToSwap = inPulledData.getPulledUnits().get(0);
    // The cast relies on canSwapPulledAndDispatchedChassis having confirmed a container at index
    // 0.
    Container pulledContainer = (Container) unitToSwap;
    Che carryChe = ChassisOperations.getCheFromNaturalKey(inPulledData.getChe(), inContext);

    if (!isChassisPulledAttachedAllowed(inContext, carryChe, pulledContainer)) {
      return false;
    }

    assert carryChe != null; // isChassisPulledAttachedAllowed(..) returns false when carryChe is null

    List<WorkInstruction> dispatchedWorkInstructions = getWorkInstructionsFromWorkAssignment(inPulledData.getDispatchedWorkAssignment(), inContext);
    assert dispatchedWorkInstructions != null;

    WorkInstruction pulledWorkInstruction = getNextWorkInstruction(pulledContainer, inContext);
    List<WorkInstruction> pulledWorkInstructions = new ArrayList<WorkInstruction>();

    // Example: pulling bare chassis CH9 with no plan while one unit is dispatched returns false
    // without consulting SwapOperations. A plain container without a plan does not stop here and
    // continues.
    if (pulledWorkInstruction == null && !inPulledData.getDispatchedUnits().isEmpty() && pulledContainer.isChassisLike()) {
      return false;
    }

    // When there is no plan, this adds a null element, so the swap check receives [null].
    pulledWorkInstructions.add(pulledWorkInstruction);

    Boolean isPullAllowed = isSwapPullableForDispatched(inPulledData.getDispatchedWorkAssignment(),
            pulledWorkInstructions,
            pulledContainer,
            inContext);

    if (!isPullAllowed) {
      String pulledUnit = pulledContainer.getNaturalKey().toString();
      // The log line names a missing plan only when the pulled unit had no next work instruction.
      String noWorkInstructionMessage = pulledWorkInstruction != null ? "" : String.format("%s doesn't have a plan.", pulledUnit);
      String errorMessage = String.format("Tried to pull %s but failed to swap. %s", pulledUnit, noWorkInstructionMessage);
      LOGGER.error(errorMessage);
    }

    return isPullAllowed;
  }

  /**
   * <p/>
   * Checks if an equipment is swappable if the current transaction performed is a lift/pull.
   *
   * @return <b>TRUE</b> if the equipment in question is swappable otherwise <b>FALSE</b>
   */
  protected static boolean isSwapPullableForDispatched(
          @NotNull final WorkAssignment inWorkAssignment,
          @NotNull final Collection<WorkInstruction> inNewWorkInstructions,
          final Container inPulledContainer,
          @NotNull final IEcn4Context inContext) {

    // Asks SwapOperations.checkForSwapOnLift inside a write action. A swappable state gives true.
    // Any other state gives false and also stores a PULL_NOT_ALLOWED exception, except for the
    // no-work-instruction state, which only logs a warning.
    AbstractAction<Boolean> writeAction = new AbstractWriteAction<Boolean>(inContext) {
      @Override
      protected void run(ActionResult<Boolean> inResult) {
        SwapOperations swpOperations = new SwapOperations(inContext);

        try {
          WorkAssignmentSwapState swapState = swpOperations.checkForSwapOnLift(
                  inWorkAssignment,
                  inNewWorkInstructions);

          /* If it's swappable, report success */
          if (WorkAssignmentSwapState.isSwappable(swapState)) {
            inResult.setResultValue(true);
          } else {
            LOGGER.error(String.format("WorkAssignment (%s) not Swapped on pull", swapState.getDescription()));
            inResult.setResultValue(false);
            // States are matched by their description text, not by identity.
            if (!WorkAssignmentSwapState.CONTAINER_HAS_NO_WORKINSTRUCTION.getDescription().equals(swapState.getDescription())) {
              XmlRdtStateTransitionException pullNotAllowed =
                      new XmlRdtStateTransitionException(XmlRdtError.create(XmlRdtErrorCode.PULL_NOT_ALLOWED, null,
                              inPulledContainer.getEquipmentId() + " " + swapState.getDescription()));
              inResult.setException(pullNotAllowed);
            } else {
              //A unit without a work instruction is not swapped, but no exception is reported for it
              LOGGER.warn(String.format("pulling the chassis %s which has no workInstruction", inPulledContainer.getEquipmentId()));
              inResult.setResultValue(false);
              return;
            }
          }
        } catch (Ecn4Exception e) {
          inResult.setException(e);
        }
      }
    };

    ActionResult<Boolean> result = writeAction.execute();
    // A stored exception is rethrown here, so a refused swap usually reaches the caller as
    // XmlRdtStateTransitionException rather than as false.
    result.throwExceptionIfExists();

    // A null result value counts as false.
    return result.getResultValue() != null ? result.getResultValue() : false;
  }


  /**
   * Reads the assignment's work instructions inside a read action and returns them through
   * DomainObjectHandler.replicate with argument 0. Failures are rethrown to the caller.
   */
  @Nullable
  private static List<WorkInstruction> getWorkInstructionsFromWorkAssignment(@NotNull final WorkAssignment inWorkAssignment, @NotNull final IEcn4Context inContext) {
    AbstractAction<List<WorkInstruction>> action = new AbstractReadAction<List<WorkInstruction>>(inContext) {
      @Override
      protected void run(ActionResult<List<WorkInstruction>> inResult) {
        List<WorkInstruction> workInstructions = inWorkAssignment.getWorkInstructions(inContext);
        inResult.setResultValue(DomainObjectHandler.replicate(workInstructions, 0));
      }
    };

    ActionResult<List<WorkInstruction>> actionResult = action.execute();
    actionResult.throwExceptionIfExists();

    return actionResult.getResultValue();
  }

  /**
   * Reads the container's next work instruction inside a read action and returns it through
   * replicate(0), or null when there is none. No throwExceptionIfExists call follows, so the
   * caller receives only the result value.
   */
  @Nullable
  protected WorkInstruction getNextWorkInstruction(@NotNull final Container inContainer,
                                                   @NotNull final IEcn4Context inContext) {
    AbstractAction<WorkInstruction> getNextWorkInstruction = new AbstractReadAction<WorkInstruction>(inContext) {
      @Override
      protected void run(ActionResult<WorkInstruction> inResult) {
        WorkInstruction workInstruction = inContainer.getNextWorkInstruction(inContext);
        if (workInstruction != null) {
          inResult.setResultValue((WorkInstruction) workInstruction.replicate(0));
        } else {
          inResult.setResultValue(null);
        }
      }
    };

    ActionResult<WorkInstruction> actionResult = getNextWorkInstruction.execute();
    return actionResult.getResultValue();
  }


  /**
   * This method will check the chassis is already attached with other CHE
   *
   * @throws IllegalStateException
   */
  private boolean isChassisPulledAttachedAllowed(@NotNull IEcn4Context inContext,
                                                 @Nullable Che inCarryChe,
                                                 @NotNull Container inPulledContainer) throws IllegalStateException {

    // Without a carrying CHE the pull cannot be checked, so it is refused.
    if (inCarryChe == null) {
      LOGGER.warn("....No che pull, nothing to swap, also something is wrong");
      return false;
    }

    // Only chassis-like units are checked for another CHE. A match builds a
    // TRAILER_INVALID_ALREADY_BEING_USED exception that is logged but not thrown, and false is
    // returned instead.
    if (inPulledContainer.isChassisLike()) {
      CheNaturalKey cheNaturalKey = getOtherCheAttachedToChassis(inContext, inPulledContainer, inCarryChe);
      if (cheNaturalKey != null) {
        XmlRdtStateTransitionException errorMsg =
                new XmlRdtStateTransitionException(XmlRdtError.create(XmlRdtErrorCode.TRAILER_INVALID_ALREADY_BEING_USED,
                        null, inPulledContainer.getNaturalKey(), cheNaturalKey), true);

        LOGGER.error(errorMsg.getMessage(), errorMsg);
        return false;
      }
    }

    return true;
  }

  @Nullable
  private CheNaturalKey getOtherCheAttachedToChassis(IEcn4Context inContext, final Container inPulledContainer,
                                                     final Che inCarryChe) {
    // Returns the key of a CHE other than the carrying one that holds this chassis, or null when
    // none does. Read failures are rethrown.
    AbstractAction<CheNaturalKey> abstractAction = new AbstractReadAction<CheNaturalKey>(inContext) {
      @Override
      protected void run(ActionResult<CheNaturalKey> inResult) {
        CheNaturalKey cheNaturalKey =
                ChassisOperations.otherCheAttachedToChassis(inCarryChe, inPulledContainer.getNaturalKey(), inContext);
        inResult.setResultValue(cheNaturalKey);
      }
    };

    ActionResult<CheNaturalKey> actionResult = abstractAction.execute();
    actionResult.throwExceptionIfExists();

    return actionResult.getResultValue();
  }


  /**
   * Shares the size and type preconditions of canSwapPulledAndDispatchedChassis. It also returns
   * true when the dispatched container sits on the chassis id recorded in PulledData. For example,
   * dispatched BOX1 mounted on CH5 with a pull of CH5 counts as pulling the dispatched equipment.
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
    }
    if (inPulledData.getDispatchedUnits().size() > 1) {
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

    // Matches the dispatched container's chassis id against the pulled chassis id by exact string
    // equality.
    if (dispatchedContainer.isAContainer() && StringUtils.isNotBlank(dispatchedContainer.getChassis()) && dispatchedContainer.getChassis().equals(inPulledData.getChassisId())) {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug(String.format("dispatched container %s and pulled laden container %s are same", dispatchedContainer.getEquipmentId(), inPulledData.getChassisId()));
      }
      return true;
    }

    // Otherwise only an identical natural key counts as pulling the dispatched equipment.
    return dispatchedContainer.equalsByKey(pulledContainer);
  }

  /**
   * The static isSwapPullableForDispatched uses this logger too, so it must stay static.
   */
  private static final Logger LOGGER = Logger.getLogger(IsPulledChassisSwapAllowedCondition.class);
}
