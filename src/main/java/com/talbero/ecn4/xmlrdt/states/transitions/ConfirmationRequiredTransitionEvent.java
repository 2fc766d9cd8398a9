/*
 * Handles the transition into a state where the lifted container must be confirmed by the
 * operator. doPerform reads the RDT message from the state context, clears the CHE's inventory,
 * clears the payload work instruction keys and stores the option list. For LIFT and CORRECT_LIFT
 * actions it also rebuilds the accept-container list and its spreader mode. It ends by setting a
 * user message that names the lifted containers and why the lift could not be determined. The
 * helpers run read actions against the context to collect work instructions for a truck or lifting
 * CHE and to pick a spreader type from the CHE's current work assignment.
 */
package com.talbero.ecn4.xmlrdt.states.transitions;

import com.google.common.collect.ImmutableBiMap;
import com.google.common.collect.MapDifference;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.model.impl.AcceptContainerOperations;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheHandler;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerHandler;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DomainObjectHandler;
import com.talbero.ecn4.model.impl.EcOperations;
import com.talbero.ecn4.model.impl.WorkAssignment;
import com.talbero.ecn4.model.impl.WorkAssignmentPayloadView;
import com.talbero.ecn4.model.impl.WorkExecutionMoveStage;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkInstructionHandler;
import com.talbero.ecn4.model.impl.WorkInstructionMoveKind;
import com.talbero.ecn4.xmlrdt.impl.StateAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.StateRequestAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtActionType;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtError;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtErrorCode;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtException;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtHelper;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtJposType;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtMessageWrapper;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtOptionList;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtOptionListType;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtPayloadView;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtPosition;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtSposType;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.PayloadSummary;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.ecn4.xmlrdt.states.XmlRdtStateTransitionException;
import com.talbero.ecn4.xmlrdt.states.conditions.IsContainerCarryUnderwayByNonTTCondition;
import com.talbero.ecn4.xmlrdt.states.conditions.IsContainerOnVesselMoveNotAllowedCondition;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Only doPerform is overridden here; the lifted, reported, planned and diff arguments are computed
 * before it is called.
 */
public final class ConfirmationRequiredTransitionEvent extends BaseLiftContainerTransitionEvent {

  /**
   * Works only through side effects on the context and state attributes; the one value it reads
   * back from its helpers is the user message chosen by getErrorForPreviousContainer.
   */
  @Override
  protected void doPerform(@NotNull StateId inTo, @NotNull StateId inFrom,
                           @NotNull ImmutableBiMap<XmlRdtJposType, IKeyHolder<WorkInstruction>> inLiftedWIKeys,
                           @NotNull XmlRdtPayloadView inReported,
                           @NotNull WorkAssignmentPayloadView inPlanned,
                           @NotNull MapDifference<XmlRdtJposType, IKeyHolder<WorkInstruction>> inLiftedVsPlannedDiff,
                           @NotNull IStateContext inStateContext,
                           @NotNull IEcn4Context inContext) throws XmlRdtStateTransitionException {

    //get the message from the context
    XmlRdtMessageWrapper message = (XmlRdtMessageWrapper) inStateContext.getRequestAttribute(StateRequestAttributeKey.MESSAGE);
    // Every later step needs the CHE name carried by this message, so a missing MESSAGE attribute
    // stops the transition before anything is changed.
    if (message == null) {
      throw new IllegalArgumentException("State context does not have a valid MESSAGE attribute");
    }
    // One operations instance serves both the LIFT and CORRECT_LIFT branches for list building and
    // POW lookup.
    AcceptContainerOperations acceptContainerOperations = new AcceptContainerOperations(inContext);

    CheNaturalKey cheName = message.getCheName();

    // The assert runs only when JVM assertions are enabled; otherwise a null CHE name is passed on
    // unchecked.
    assert (cheName != null);
    // Inventory clearing comes first, and any failure is handed to handleExecutionException with
    // this class's logger.
    try {
      getCheClearedInventoriedByChe(inContext, cheName);
    } catch (Exception e) {
      handleExecutionException(e, "Error becoming available", XmlRdtErrorCode.CANNOT_CANCEL_MANUAL_REHANDLE_CONTAINER, LOGGER);
    }

    // Removes the payload work instruction keys from the state context before the accept lists
    // below are rebuilt.
    PayloadSummary.clearPayloadWorkInstructionKeys(inStateContext);

    //set the option list from the message
    XmlRdtOptionList xmlRdtOptionList = message.getOptionList();
    // A missing option list becomes an empty Container-type list, so OPTION_LIST is set on every
    // pass.
    if (xmlRdtOptionList == null) {
      xmlRdtOptionList = XmlRdtOptionList.createEmpty(XmlRdtOptionListType.Container);
    }
    XmlRdtHelper.setStateRequestAttribute(cheName, StateRequestAttributeKey.OPTION_LIST, xmlRdtOptionList, inContext);

    XmlRdtActionType rdtActionType = message.getActionEnum();
    // The spreader mode is chosen in order: the mode already stored in the state, then the
    // message's spreader position, then the CHE's work assignment.
    if (XmlRdtActionType.LIFT.equals(rdtActionType)){
      //check if an accept container list mode has been already determined
      XmlRdtSposType sposType = (XmlRdtSposType) inStateContext.getAttribute(StateAttributeKey.ACCEPT_CONTAINER_WI_LIST_MODE);
      if (sposType == null) {
        sposType = message.getSpreaderPositionEnum();
        // An UNKNOWN spreader position in the message is treated like an absent one.
        if (sposType == null || XmlRdtSposType.UNKNOWN.equals(sposType)) {
          sposType = determineSposFromWorkAssigment(cheName, inContext);
        }
        // The mode is written only when it was not already stored, so a mode chosen on an earlier
        // lift is kept.
        AcceptContainerOperations.setAcceptContainerListMode(cheName, sposType, inContext);
      }

      // Find WIList sources - TT on truck, RTG/ReachStacker list
      List<List<WorkInstruction>> listOflist = (List<List<WorkInstruction>>) inStateContext.getAttribute(StateAttributeKey.ACCEPT_CONTAINER_WI_LIST);
      // Containers on the truck, when found, replace any stored list; the quay list is used only
      // when no list is stored yet.
      List<WorkInstruction> containersOnTruck = getContainersListFromTruckIfApplicable(message, inContext);

      if (!containersOnTruck.isEmpty()) {
        listOflist = acceptContainerOperations.getWIListOfList(containersOnTruck, sposType);
        AcceptContainerOperations.setAcceptContainerList(cheName, listOflist, inContext);
      }
      // Don't replace the list if there are already WIs
      else if (listOflist == null || listOflist.isEmpty()) {
        // Falls back to the quay containers for the CHE's POW or pool name, grouped by the chosen
        // spreader mode.
        String powOrPoolName = acceptContainerOperations.getChePowName(cheName);
        listOflist = acceptContainerOperations.getContainersInQuay(powOrPoolName, sposType);
        AcceptContainerOperations.setAcceptContainerList(cheName, listOflist, inContext);
      }
    }

    //on a corrected lift, build the accept container list from the reported payload WIs
    if (XmlRdtActionType.CORRECT_LIFT.equals(rdtActionType)){
      // A corrected lift resets the mode to UNKNOWN and rebuilds the list from the reported
      // payload, whatever was stored before.
      AcceptContainerOperations.setAcceptContainerListMode(cheName, XmlRdtSposType.UNKNOWN, inContext);
      Map<XmlRdtJposType, WorkInstruction> plannedPayload = inReported.asWIs();
      Collection<WorkInstruction> workInstructions = plannedPayload.values();
      // The payload values are copied into a new ArrayList before grouping.
      List<List<WorkInstruction>> listOflist = acceptContainerOperations.getWIListOfList(new ArrayList<>(workInstructions), XmlRdtSposType.UNKNOWN);
      AcceptContainerOperations.setAcceptContainerList(cheName, listOflist, inContext);
    }

    XmlRdtError xmlRdtUserMessage = getErrorForPreviousContainer(message, inLiftedWIKeys, inReported, inPlanned,
      inLiftedVsPlannedDiff, inStateContext, inContext, inTo, inFrom);

    // A null result means the message listed no containers, so the plain CANNOT_DETERMINE_LIFTED
    // code is sent without container text.
    if (xmlRdtUserMessage == null) {
      XmlRdtHelper.setUserMessage(cheName, XmlRdtError.create(XmlRdtErrorCode.CANNOT_DETERMINE_LIFTED, null), inContext);
    } else {
      XmlRdtHelper.setUserMessage(cheName, xmlRdtUserMessage, inContext);
    }

    if (LOGGER.isInfoEnabled()) {
      LOGGER.info("Proceed to confirm container");
    }
  }

  /**
   * Look at the first CHE position of the message; if its position name is a no slot position,
   * collect the work instructions of the containers on the truck or CHE it names
   * @param inMessage RDT message
   * @param inContext configured ECN context
   * @return list of WorkInstructions for all containers on truck if available, empty list if none found
   */
  @NotNull
  private List<WorkInstruction> getContainersListFromTruckIfApplicable(@NotNull final XmlRdtMessageWrapper inMessage,
                                                                       @NotNull final IEcn4Context inContext) {
      if (inMessage.getChePositions().isEmpty()) {
        if (LOGGER.isTraceEnabled()) {
          LOGGER.trace(String.format("No Che Position in message"));
        }
        return Collections.emptyList();
      }

    // Only the first CHE position in the message is examined.
    final XmlRdtPosition position = inMessage.getChePositions().get(0);
    // matches() requires the whole position name to fit NO_SLOT_PATTERN, not just a part of it.
    final Matcher m = EcOperations.NO_SLOT_PATTERN.matcher(position.getPositionName());

    if (!m.matches()) {
      if (LOGGER.isTraceEnabled()) {
        LOGGER.trace(String.format("position did not match no_slot %s", position.toLogString()));
      }
      return Collections.emptyList();
    }

    final String cheId = position.getCheId();

    final AbstractAction<List<WorkInstruction>> getWIAction = new AbstractReadAction<List<WorkInstruction>>(inContext) {

      @Override
      protected void run(ActionResult<List<WorkInstruction>> inResult) throws XmlRdtStateTransitionException {
            //use the special NO_SLOT syntax that PDS sends us to find lifted from CHE
          try{
           // With no CHE id in the position, the truck licence is used to find the containers
           // instead.
           if (StringUtils.isBlank(cheId)) {
              String truckLicense = position.getTruckLicense();
              if(StringUtils.isNotBlank(truckLicense)) {
                 //list of containers
                 ContainerHandler containerHandler = new ContainerHandler(inContext);
                 List<Container> containers = containerHandler.getContainersByTruck(truckLicense);
                 List<WorkInstruction> workInstructions = new ArrayList<>();
                  // Keeps only containers whose active work instruction is a receive; for example,
                  // three containers on the truck with one RECV instruction give a one-element
                  // list.
                  for(Container container : containers) {
                      //get WI for  container
                      WorkInstruction workInstruction = container.getActiveWorkInstruction(inContext);
                      //if null or not receive, do nothing
                      if(workInstruction!=null && WorkInstructionMoveKind.RECV.equals(workInstruction.getMoveKindEnum())) {
                         workInstructions.add(workInstruction);
                      }
                  }
                  inResult.setResultValue(DomainObjectHandler.replicate(workInstructions, 1));
                  return;
              }
              // A blank CHE id together with a blank truck licence yields an empty list.
              inResult.setResultValue(Collections.<WorkInstruction>emptyList());
              return;
            }
          //NO_SLOT with a CHE id: assume the ITV named by the position carries the lifted container
          final CheNaturalKey cheNaturakKey = CheNaturalKey.get(cheId);
          // getChe comes from the base class; an unknown CHE id leads to an empty result rather
          // than an error.
          Che inLiftedFromChe = getChe(inContext, cheNaturakKey);
          if(inLiftedFromChe == null) {
            if (LOGGER.isTraceEnabled()) {
              LOGGER.trace(String.format("PDS lift from NO_SLOT, specified lifted from CHE %s does not exist", position.getCheId()));
            }
            inResult.setResultValue(Collections.<WorkInstruction>emptyList());
            return;
          }

          // The lifting CHE's current work assignment supplies the work instructions.
          WorkAssignment itvWorkAssignment = inLiftedFromChe.getCurrentWorkAssignment(inContext);
          if (itvWorkAssignment == null){
            if (LOGGER.isTraceEnabled()) {
              LOGGER.trace(String.format("PDS lift from NO_SLOT, specified lifted from CHE %s which has not been dispatched a container", position.getCheId()));
            }
            inResult.setResultValue(Collections.<WorkInstruction>emptyList());
            return;
          }
          List<WorkInstruction> itvWorkInstructions = itvWorkAssignment.getWorkInstructions(inContext);
          if (itvWorkInstructions.isEmpty()) {
            // Unlike the other early exits, this case is logged at error level with no level
            // check.
            LOGGER.error(String.format("Work assignment attached to CHE %s has no work instructions", position.getCheId()));
            inResult.setResultValue(Collections.<WorkInstruction>emptyList());
            return;
          }
          // Make sure if the ITV instructions are carry underway instructions.
          WorkInstructionHandler workInstructionHandler = new WorkInstructionHandler(inContext);
          workInstructionHandler.filterWIListByMoveStage(itvWorkInstructions, WorkExecutionMoveStage.CARRY_UNDERWAY);

          inResult.setResultValue(DomainObjectHandler.replicate(itvWorkInstructions, 1));
        }catch(IllegalArgumentException e) {
          inResult.setResultValue(Collections.<WorkInstruction>emptyList());
        }
      }
    };
    final ActionResult<List<WorkInstruction>> actionResult = getWIAction.execute();
    // A null result value is turned into an empty list so that callers can test isEmpty directly.
    if(actionResult.getResultValue()==null) {
      return Collections.emptyList();
    }
    return actionResult.getResultValue();

  }

  /**
   * Builds the container text from the message, then tests two conditions in order against the
   * given states and state context: on-vessel first, then carry underway by a non-TT. If neither
   * accepts, it returns the unknown-reason code, so the first condition that accepts decides the
   * error.
   */
  @Nullable
  public XmlRdtError getErrorForPreviousContainer(@NotNull XmlRdtMessageWrapper inMessage, @NotNull ImmutableBiMap<XmlRdtJposType, IKeyHolder<WorkInstruction>> inLiftedWIKeys, @NotNull XmlRdtPayloadView inReported, @NotNull WorkAssignmentPayloadView inPlanned, @NotNull MapDifference<XmlRdtJposType, IKeyHolder<WorkInstruction>> inLiftedVsPlannedDiff, @NotNull IStateContext inStateContext, @NotNull IEcn4Context inContext, @NotNull StateId inFrom, @NotNull StateId inTo) {
    List<ContainerNaturalKey> containersLifted = inMessage.getContainerIds();

    // Returns null when the message reports no containers, which doPerform handles with its own
    // default message.
    if (containersLifted.isEmpty()) {
      return null;
    }
    StringBuilder containerString = new StringBuilder();
    // With one container the text is just its key; with several, a space follows each key, so keys
    // A and B give "A B ".
    for (ContainerNaturalKey naturalKey : containersLifted) {

      containerString.append(naturalKey.toString());
      if (containersLifted.size() != 1) {
        containerString.append(" ");
      }
    }

    if (IS_CONTAINER_ON_VESSEL_MOVE_NOT_ALLOWED_CONDITION.accept(inFrom, inTo, inStateContext)) {
      return XmlRdtError.create(XmlRdtErrorCode.CANNOT_DETERMINE_LIFTED__ON_VESSEL, null, containerString);
    }

    if (IS_CONTAINER_CARRY_UNDERWAY_BY_NON_TT.accept(inFrom, inTo, inStateContext)) {
      return XmlRdtError.create(XmlRdtErrorCode.CANNOT_DETERMINE_LIFTED_CARRY_UNDERWAY, null, containerString);
    }

    return XmlRdtError.create(XmlRdtErrorCode.CANNOT_DETERMINE_LIFTED_UNKNOWN_REASON, null, containerString);

  }

  /**
   * Returns TWIN when the CHE's current work assignment is twinned for carry, and UNKNOWN when it
   * is not twinned or there is no assignment. An unknown CHE raises UNKNOWN_CHE inside the read
   * action.
   */
  private XmlRdtSposType determineSposFromWorkAssigment(@NotNull final CheNaturalKey inCheName, @NotNull final IEcn4Context inContext) {

    final CheHandler cheHandler = new CheHandler(inContext);

    AbstractAction<XmlRdtSposType> action = new AbstractReadAction<XmlRdtSposType>(inContext) {
      @Override
      protected void run(ActionResult<XmlRdtSposType> inResult) throws XmlRdtException {
        final Che che = cheHandler.getCheByNaturalKey(inCheName);
        if (che == null) {
          throw new XmlRdtException(XmlRdtError.create(XmlRdtErrorCode.UNKNOWN_CHE, null, inCheName.value()));
        }

        WorkAssignment currentWorkAssignment = che.getCurrentWorkAssignment(inContext);
        if (currentWorkAssignment != null) {
          XmlRdtSposType sposType = currentWorkAssignment.isTwinnedForCarry(inContext) ? XmlRdtSposType.TWIN : XmlRdtSposType.UNKNOWN;
          if (LOGGER.isInfoEnabled()) {
            LOGGER.info(String.format("SPOS '%s' determined based on WorkAssignment first WI %s", sposType.toString(), currentWorkAssignment.toLogString()));
          }
          inResult.setResultValue(sposType);
        } else {
          if (LOGGER.isInfoEnabled()) {
            LOGGER.info("SPOS 'XmlRdtSposType.UNKNOWN' determined as there is no current WorkAssigment");
          }
          inResult.setResultValue(XmlRdtSposType.UNKNOWN);
        }
      }
    };

    // Any exception recorded by the action is checked before the value is read, and a null value
    // falls back to UNKNOWN.
    ActionResult<XmlRdtSposType> actionResult = action.execute();
    actionResult.throwExceptionIfExists();
    XmlRdtSposType xmlRdtSposType = actionResult.getResultValue();
    return (xmlRdtSposType != null) ? xmlRdtSposType : XmlRdtSposType.UNKNOWN;
  }

  /**
   * Exposes the class-level logger that this class also passes to handleExecutionException.
   */
  @Override
  public Logger getLogger() {
    return LOGGER;
  }

  private static final Logger LOGGER = Logger.getLogger(ConfirmationRequiredTransitionEvent.class);
  /**
   * Both condition instances are shared by all calls of getErrorForPreviousContainer and are
   * tested in its fixed order.
   */
  static final IsContainerCarryUnderwayByNonTTCondition IS_CONTAINER_CARRY_UNDERWAY_BY_NON_TT = new IsContainerCarryUnderwayByNonTTCondition();
  static final IsContainerOnVesselMoveNotAllowedCondition IS_CONTAINER_ON_VESSEL_MOVE_NOT_ALLOWED_CONDITION = new IsContainerOnVesselMoveNotAllowedCondition();
}
