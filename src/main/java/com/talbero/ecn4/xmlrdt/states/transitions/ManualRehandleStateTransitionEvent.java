/*
 * Handles a manual rehandle reported from a CHE during a state transition. perform reads the
 * message and ECN4 context from the state context and builds or reuses the payload summary. Before
 * changing anything, it refuses TBD-unit payloads, on-vessel moves and containers already
 * dispatched to the CHE. It then works out which reported containers were not planned and marks
 * them as inventoried by the CHE inside one write action. It records their keys and, for lifts,
 * the lifted-rehandle message on the CHE's state, and finally updates container door directions.
 * Lookups run inside read actions built on the shared context, and errors travel as
 * XmlRdtStateTransitionException, either thrown directly or set on an ActionResult and raised
 * after execute.
 */
package com.talbero.ecn4.xmlrdt.states.transitions;

import com.google.common.collect.ImmutableBiMap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.AbstractWriteAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.model.api.IDomainObject;
import com.talbero.ecn4.model.api.LocOrientation;
import com.talbero.ecn4.model.impl.AbstractNaturalKey;
import com.talbero.ecn4.model.impl.ChassisOperations;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheHandler;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerHandler;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.Dispatcher;
import com.talbero.ecn4.model.impl.EcOperations;
import com.talbero.ecn4.model.impl.WorkAssignment;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.util.DoubleNotNullableValue;
import com.talbero.ecn4.xmlrdt.impl.StateAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.StateRequestAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtActionType;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtContainer;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtContainerPosition;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtDoorDirection;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtError;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtErrorCode;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtHelper;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtJposType;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtMessageWrapper;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtPayloadView;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.PayloadSummary;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.ecn4.xmlrdt.states.XmlRdtStateTransitionException;
import com.talbero.ecn4.xmlrdt.states.conditions.IsContainerOnVesselMoveNotAllowedCondition;

import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This class is for manual rehandling
 *
 */
public final class ManualRehandleStateTransitionEvent extends AbstractStateTransitionEvent {

  /**
   * One instance shared by every transition. When it accepts the transition, perform refuses the
   * request with CANNOT_REHANDLE_ON_VESSEL and lists the reported keys in the error.
   */
  static final IsContainerOnVesselMoveNotAllowedCondition IS_CONTAINER_ON_VESSEL_MOVE_NOT_ALLOWED_CONDITION =
    new IsContainerOnVesselMoveNotAllowedCondition();

  /**
   * Steps run in a fixed order. Every check that can refuse the request (TBD units, vessel move,
   * unknown CHE, dispatched container) runs before setRehandledContainers writes inventory. Door
   * directions are set last, after inventory.
   */
  @Override
  public void perform(@NotNull final StateId inFrom,
                      @NotNull final StateId inTo,
                      @NotNull final IStateContext inStateContext)
    throws XmlRdtStateTransitionException {

    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug(String.format("Performing manual rehandle transition action from [%s] to [%s]", inFrom, inTo));
    }

    // Both attributes are read as raw objects and cast. A missing one is a caller error, reported
    // as IllegalArgumentException rather than as an RDT error.
    XmlRdtMessageWrapper message = (XmlRdtMessageWrapper)inStateContext.getRequestAttribute(StateRequestAttributeKey.MESSAGE);
    IEcn4Context context = (IEcn4Context)inStateContext.getRequestAttribute(StateRequestAttributeKey.CONTEXT);

    if (message == null) {
      throw new IllegalArgumentException("inStateContext does not have a valid MESSAGE attribute");
    }
    if (context == null) {
      throw new IllegalArgumentException("inStateContext does not have a valid CONTEXT attribute");
    }

    //figure out if there is a PDS message or free input
    final String formId = message.getFormId();
    // A blank or null form id marks the message as a PDS message, and any non-blank form id marks
    // free input. Only the PDS case can take the twin-lift path when the unplanned keys are
    // computed.
    boolean isPdsMessage = StringUtils.isBlank(formId);
    XmlRdtActionType actionEnum = message.getActionEnum();
    if (!isPdsMessage && LOGGER.isDebugEnabled()) {
      LOGGER.debug(String.format("No PDS message found %s ", isPdsMessage));
    }

    //get the payload summary from the state context to look for information not found in the message
    PayloadSummary payloadSummary = (PayloadSummary)inStateContext.getRequestAttribute(StateRequestAttributeKey.PAYLOAD_SUMMARY);
    if (payloadSummary == null) { //create payload summary if it has not been created yet
      try {
        payloadSummary = PayloadSummary.createPayloadSummary(message, inStateContext, context);
        inStateContext.setRequestAttribute(StateRequestAttributeKey.PAYLOAD_SUMMARY, payloadSummary);
      } catch (RuntimeException e) {
        // handlePayloadSummaryException always throws, so payloadSummary is non-null whenever
        // execution reaches the assert below.
        handlePayloadSummaryException(e);
      }
    }

    assert payloadSummary != null : "payload does not exists";
    XmlRdtPayloadView reportedXmlRdtPayloadView = payloadSummary.getReported();

    // Payloads with TBD units are refused with TBDUNIT_INVENTORY_NOT_ALLOWED before any unit key
    // is read.
    if (reportedXmlRdtPayloadView.isPayloadTBDUnits()) {
      final XmlRdtError xmlRdtError = XmlRdtError.create(XmlRdtErrorCode.TBDUNIT_INVENTORY_NOT_ALLOWED, null);
      final XmlRdtStateTransitionException rdtStateTransitionException = new XmlRdtStateTransitionException(xmlRdtError, true);
      throw rdtStateTransitionException;
    }


    // Maps each reported position to the natural key of the unit there. Because it is a bimap, a
    // key can sit at only one position. The CENTER, FWD and AFT positions are read later.
    ImmutableBiMap<XmlRdtJposType, AbstractNaturalKey<? extends IDomainObject>> containerPayloadKeys = reportedXmlRdtPayloadView.asUnitKeys();

    if (IS_CONTAINER_ON_VESSEL_MOVE_NOT_ALLOWED_CONDITION.accept(inFrom, inTo, inStateContext)) {
      final XmlRdtError xmlRdtError = XmlRdtError.create(XmlRdtErrorCode.CANNOT_REHANDLE_ON_VESSEL, null,
                                                         containerPayloadKeys.values().toString());
      final XmlRdtStateTransitionException rdtStateTransitionException = new XmlRdtStateTransitionException(xmlRdtError, true);
      throw rdtStateTransitionException;
    }

    // The CHE is needed here for its kind and twin-lift flag. validateManualRehandle and
    // validateDispatchedContainer each look it up again from the same message.
    CheNaturalKey cheName = message.getCheName();
    if (cheName == null) {
      throw new IllegalArgumentException(String.format("che name not set within message >%s<", message.getMessage()));
    }
    Che che = lookupChe(cheName, context);
    // Stores the reported keys on the state context through PayloadSummary before any container is
    // changed.
    PayloadSummary.setPayloadContainerKeys(containerPayloadKeys, inStateContext);
    // For a PDS LIFT on a twin-lift-capable RMG or RTG, every reported unit counts as unplanned.
    // Otherwise only reported units missing from the plan count. Example: reported {A, B} and
    // planned {B} give {A} in the normal case and {A, B} in the twin-lift case. Sets.difference
    // returns a view over the two freshly built sets.
    Set<AbstractNaturalKey<? extends IDomainObject>> unplannedContainerNaturalKeys =
      XmlRdtActionType.LIFT.equals(actionEnum) && isPdsMessage &&
      TWIN_JOBLIST_CHE_KINDS.contains(che.getCheKindEnum()) &&
      che.getTwinLiftCapable() ?
      Sets.newHashSet(reportedXmlRdtPayloadView.asUnitKeys().values()) :
      Sets.difference(Sets.newHashSet(reportedXmlRdtPayloadView.asUnitKeys().values()),
                      Sets.newHashSet(payloadSummary.getPlanned().asUnitKeys().values()));

    // Runs before any inventory is written. A reported container that is the CHE's current
    // dispatched job stops the request before setRehandledContainers changes anything.
    validateDispatchedContainer(message, containerPayloadKeys, context);
    // An empty unplanned set makes this a no-op, and the rehandled ids and lifted message are then
    // left unset.
    setRehandledContainers(unplannedContainerNaturalKeys, message, context, containerPayloadKeys, inStateContext);
    // The unplanned keys are used here only when the message carries no XMLRDT containers.
    setContainerDoorDirection(message, unplannedContainerNaturalKeys, context);

    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug(String.format("...performed manual rehandle transition action from [%s] to [%s]", inFrom, inTo));
    }
  }

  /**
   * CHE kinds for which a twin-lift PDS lift treats the whole reported payload as unplanned. This
   * set is checked together with getTwinLiftCapable in perform.
   */
  private static final EnumSet<CheKind> TWIN_JOBLIST_CHE_KINDS = EnumSet.of(CheKind.RMG, CheKind.RTG);

  /**
   * Validates and inventories the unplanned containers. It then records on the CHE's state which
   * reported positions hold one of them. The stored collection holds container keys, not
   * containers.
   */
  private void setRehandledContainers(@NotNull final Set<AbstractNaturalKey<? extends IDomainObject>> inUnplannedContainerNaturalKeys,
                                      @NotNull final XmlRdtMessageWrapper inMessage,
                                      @NotNull final IEcn4Context inContext,
                                      @NotNull final ImmutableBiMap<XmlRdtJposType, AbstractNaturalKey<? extends IDomainObject>> inContainerPayloadKeys,
                                      @NotNull IStateContext inStateContext)
    throws XmlRdtStateTransitionException {
    if (inUnplannedContainerNaturalKeys.isEmpty()) {
      return; // all manually rehandled containers were planned, nothing to do
    }

    // Returns the CHE with replicas of the containers now inventoried by it, in the iteration
    // order of the unplanned set.
    DoubleNotNullableValue<Che, List<Container>> rehandles = validateManualRehandle(inMessage, inUnplannedContainerNaturalKeys, inContext);
    Che che = rehandles.getFirst();
    List<Container> containers = rehandles.getSecond();

    // Set rehandled containers on CHE state.
    Collection<ContainerNaturalKey> rehandledContainersIds = Lists.newLinkedList();

    // Positions are checked in the fixed order CENTER, FWD, AFT, so the stored ids follow that
    // order whatever the set order. Example: CENTER=A and FWD=B with no AFT, and only A unplanned,
    // gives [A]. An absent position yields a null key, which exists rejects.
    AbstractNaturalKey reportedContainer = inContainerPayloadKeys.get(XmlRdtJposType.CENTER);
    if (exists(containers, reportedContainer)) {
      rehandledContainersIds.add(ContainerNaturalKey.get(reportedContainer.value()));
    }

    reportedContainer = inContainerPayloadKeys.get(XmlRdtJposType.FWD);
    if (exists(containers, reportedContainer)) {
      rehandledContainersIds.add(ContainerNaturalKey.get(reportedContainer.value()));
    }

    reportedContainer = inContainerPayloadKeys.get(XmlRdtJposType.AFT);
    if (exists(containers, reportedContainer)) {
      rehandledContainersIds.add(ContainerNaturalKey.get(reportedContainer.value()));
    }

    // Stored even when no position matched, in which case the collection is empty.
    XmlRdtHelper.setStateAttribute(che.getNaturalKey(), StateAttributeKey.REHANDLED_CONTAINER_IDS, rehandledContainersIds, inContext);

    XmlRdtActionType rdtActionType = inMessage.getActionEnum();
    // Only lifts record the lifted-rehandle message. Other action types leave it untouched.
    if (XmlRdtActionType.LIFT.equals(rdtActionType)) {
      XmlRdtHelper.setLiftedRehandleMessage(che.getNaturalKey(), inStateContext, inContext);
    }

  }


  /**
   * Linear scan comparing natural keys with equals. A null key matches nothing, since equals
   * against null is false under the Java equals contract.
   */
  private boolean exists(@NotNull List<Container> inContainers, @Nullable AbstractNaturalKey inAbstractNaturalKey) {
    for (Container container : inContainers) {
      if (container.getNaturalKey().equals(inAbstractNaturalKey)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Always throws. A cause that is an XmlRdtStateTransitionException is unwrapped so the RDT error
   * reaches the caller. Any other runtime exception is rethrown unchanged.
   */
  private void handlePayloadSummaryException(@NotNull RuntimeException inException) throws XmlRdtStateTransitionException {
    //payload summary has encountered an exception, propagate it if it is an XmlRdtStateTransitionException
    Throwable cause = inException.getCause();
    if (cause instanceof  XmlRdtStateTransitionException) {
      throw (XmlRdtStateTransitionException)cause;
    } else {
      throw inException;
    }
  }



  /**
   * Resolves each key with lookupContainer inside one read action and returns replicas made with
   * replicate(0), not the looked-up objects. The list follows the set's iteration order, and an
   * unresolvable key stops the lookup with the error raised by lookupContainer.
   */
  @Nullable
  private List<Container> getContainers(@NotNull final Set<AbstractNaturalKey<? extends IDomainObject>> inContainerNaturalKeys,
                                        @NotNull final IEcn4Context inContext) {
    AbstractAction<List<Container>> readAction = new AbstractReadAction<List<Container>>(inContext) {
      @Override
      protected void run(ActionResult<List<Container>> inResult) {
        List<Container> containers = Lists.newLinkedList();
        for (AbstractNaturalKey containerNaturalKey : inContainerNaturalKeys) {
          Container container = lookupContainer(containerNaturalKey, inContext);
          containers.add((Container)container.replicate(0));
        }
        inResult.setResultValue(containers);
      }
    };
    ActionResult<List<Container>> actionResult = readAction.execute();
    List<Container> containerList = actionResult.getResultValue();
    return containerList;
  }

  /**
   * All unplanned containers are handled in one write action. Each container must not be
   * inventoried by a different CHE and must pass the CHE lift-capacity check. It is then marked as
   * inventoried by this CHE and divorced from a chassis where needed.
   */
  private DoubleNotNullableValue<Che, List<Container>> validateManualRehandle(@NotNull final XmlRdtMessageWrapper inMessage,
                                                                              @NotNull final Set<AbstractNaturalKey<? extends IDomainObject>> inContainerNaturalKeys,
                                                                              @NotNull final IEcn4Context inContext)
    throws XmlRdtStateTransitionException {

    final CheNaturalKey cheName = inMessage.getCheName();
    if (cheName == null) {
      throw new IllegalArgumentException(String.format("che name not set within message >%s<", inMessage.getMessage()));
    }

    Che che = lookupChe(cheName, inContext);

    //do manual rehandle and set inventory on undispatched containers
    final ContainerHandler containerHandler = new ContainerHandler(inContext);
    final Dispatcher dispatcher = new Dispatcher(inContext);

    AbstractAction<List<Container>> validateManualRehandleAction = new AbstractWriteAction<List<Container>>(inContext) {

      @Override
      protected void run(ActionResult<List<Container>> inResult) throws XmlRdtStateTransitionException {
        List<Container> rehandledContainers = Lists.newLinkedList();

        for (AbstractNaturalKey containerNaturalKey : inContainerNaturalKeys) {
          Container container = lookupContainer(containerNaturalKey, inContext);
          Che inventoriedByChe = container.getInventoriedByChe();
          // Only a different CHE, compared by natural key against the message's CHE name, causes a
          // refusal. A container not inventoried at all, or already inventoried by this CHE,
          // passes. The thrown error stops the loop at that container.
          if (inventoriedByChe != null && !inventoriedByChe.getNaturalKey().equals(cheName)) {
            throw new XmlRdtStateTransitionException(XmlRdtError.create(XmlRdtErrorCode.CONTAINER_ALREADY_INVENTORIED, null,
                                                                        container.getNaturalKey(),
                                                                        inventoriedByChe.getNaturalKey()), true);
          }

          //validate.
          dispatcher.doCheckCheLiftCapacity(ImmutableList.of(container), che);

          //if that passes, then set the inventory
          containerHandler.setIsInventoriedByChe(che, container);

          // Runs after the inventory is set, one container at a time, with a null second argument.
          ChassisOperations.divorceContainersIfNeeded(Arrays.asList(container), null, inContext);
          // The result collects replicas, not the updated containers themselves.
          rehandledContainers.add((Container)container.replicate(0));
        }
        inResult.setResultValue(rehandledContainers);
      }

    };

    ActionResult<List<Container>> actionResult = validateManualRehandleAction.execute();
    // The action result goes to handleInputException with CANNOT_DO_MANUAL_REHANDLE before its
    // value is read.
    handleInputException(actionResult,
                         "Error processing manual rehandle request",
                         XmlRdtErrorCode.CANNOT_DO_MANUAL_REHANDLE,
                         LOGGER);
    List<Container> containers = actionResult.getResultValue();
    // Pairs the CHE looked up before the action with the replicated containers.
    DoubleNotNullableValue<Che, List<Container>> validatedRehandles = new DoubleNotNullableValue<Che, List<Container>>(che, containers);
    return validatedRehandles;
  }




  /**
   * Resolves the CHE inside a read action and returns a replica. An unknown key is recorded on the
   * result as UNKNOWN_CHE and raised through throwExceptionIfExists after execute.
   */
  @NotNull
  private Che lookupChe(@NotNull final CheNaturalKey inCheNaturalKey, final IEcn4Context inContext) {
    AbstractReadAction<Che> readAction = new AbstractReadAction<Che>(inContext) {

      @Override
      protected void run(ActionResult<Che> inResult) {
        final CheHandler cheHandler = new CheHandler(inContext);
        final Che che = cheHandler.getCheByNaturalKey(inCheNaturalKey);
        if (che == null) {
          XmlRdtStateTransitionException unknownChe = new XmlRdtStateTransitionException(
            XmlRdtError.create(XmlRdtErrorCode.UNKNOWN_CHE, null, inCheNaturalKey), true);
          inResult.setException(unknownChe);
          return;
        }
        inResult.setResultValue((Che)che.replicate(0));
      }
    };
    ActionResult<Che> result = readAction.execute();
    result.throwExceptionIfExists();
    Che che = result.getResultValue();
    assert che != null : String.format("unexpected error, che not found for che natural key >%s<", inCheNaturalKey);
    return che;
  }




  /**
   * Tries the exact natural key first, then falls back to a partial-key search that must match
   * exactly one container. Example: no match gives UNKNOWN_CONTAINER, two matches give
   * MORE_THAN_ONE_CONTAINER, and a single match returns that container. Unlike lookupChe, the
   * container is returned without replicate(0). The key must be a ContainerNaturalKey, or the cast
   * fails.
   */
  @NotNull
  private Container lookupContainer(@NotNull final AbstractNaturalKey inContainerNaturalKey,
                                    IEcn4Context inContext) {
    AbstractReadAction<Container> readAction = new AbstractReadAction<Container>(inContext) {

      @Override
      protected void run(ActionResult<Container> inResult) {
        ContainerHandler containerHandler = new ContainerHandler(inContext);
        Container container = containerHandler.getContainerByNaturalKey((ContainerNaturalKey)inContainerNaturalKey);
        if (container == null) {
          List<Container> containers = containerHandler.getContainersByPartialNaturalKey((ContainerNaturalKey)inContainerNaturalKey);
          if (containers.isEmpty()) {
            XmlRdtError xmlRdtError = XmlRdtError.create(XmlRdtErrorCode.UNKNOWN_CONTAINER, null, inContainerNaturalKey);
            XmlRdtStateTransitionException rdtStateTransitionException = new XmlRdtStateTransitionException(xmlRdtError, true);
            inResult.setException(rdtStateTransitionException);
            return;
          } else if (containers.size() > 1) {
            XmlRdtError xmlRdtError = XmlRdtError.create(XmlRdtErrorCode.MORE_THAN_ONE_CONTAINER, null, inContainerNaturalKey);
            XmlRdtStateTransitionException rdtStateTransitionException = new XmlRdtStateTransitionException(xmlRdtError, true);
            inResult.setException(rdtStateTransitionException);
            return;
          } else {
            container = Iterables.getOnlyElement(containers);
          }
        }
        inResult.setResultValue(container);
      }
    };
    ActionResult<Container> result = readAction.execute();
    result.throwExceptionIfExists();
    Container container = result.getResultValue();
    assert container != null : String.format("unexpected error, container not found for container natural key >%s<", inContainerNaturalKey);
    return container;
  }


  /**
   * Refuses the request if any reported unit, planned or not, is the container of the first work
   * instruction in the CHE's current work assignment. Twinned assignments, assignments without a
   * first work instruction and instructions without a container are not checked.
   */
  private void validateDispatchedContainer(@NotNull final XmlRdtMessageWrapper inMessage,
                                           @NotNull final ImmutableBiMap<XmlRdtJposType, AbstractNaturalKey<? extends IDomainObject>> inContainerPayloadKeys,
                                           @NotNull final IEcn4Context inContext)
    throws XmlRdtStateTransitionException {

    final CheNaturalKey cheName = inMessage.getCheName();
    if (cheName == null) {
      throw new IllegalArgumentException(String.format("che name not set within message >%s<", inMessage.getMessage()));
    }

    final Che che = lookupChe(cheName, inContext);

    //reject reported containers that are already dispatched to the che
    AbstractReadAction<Void> readAction = new AbstractReadAction<Void>(inContext) {

      @Override
      protected void run(ActionResult<Void> inResult) throws XmlRdtStateTransitionException {
        Set<AbstractNaturalKey<? extends IDomainObject>> reportedContainers = inContainerPayloadKeys.values();
        for (AbstractNaturalKey<? extends IDomainObject> reportedContainer : reportedContainers) {
          Container container = lookupContainer(reportedContainer, inContext);

          //a container is dispatched if it appears in the first work instruction of che's current non-twinned work assignment
          final WorkAssignment workAssignment = che.getCurrentWorkAssignment(inContext);
          if (workAssignment != null && !workAssignment.isTwinned(inContext)) {
            final WorkInstruction firstWorkInstruction = workAssignment.getFirstWorkInstruction(inContext);
            if (firstWorkInstruction != null) { //a work assignment without any work instruction is ignored
              Container currentlyHandledContainer = firstWorkInstruction.getContainer();
              if (currentlyHandledContainer != null && currentlyHandledContainer.equalsByKey(container)) {
                XmlRdtError xmlRdtError =
                  XmlRdtError.create(XmlRdtErrorCode.CANNOT_REHANDLE_DISPATCHED_CONTAINER, null, container.getEquipmentId());
                throw new XmlRdtStateTransitionException(xmlRdtError, true);
              }
            }
          }
        }
      }
    };

    ActionResult<Void> actionResult = readAction.execute();
    // The result is passed to handleInputException with the same message and error code as in
    // validateManualRehandle. Nothing is returned, so this method only signals refusal.
    handleInputException(actionResult,
                         "Error processing manual rehandle request",
                         XmlRdtErrorCode.CANNOT_DO_MANUAL_REHANDLE,
                         LOGGER);
  }

  /**
   * Chooses a single source of door direction. XMLRDT containers in the message take precedence.
   * Without them, the first CHE location orientation is applied to the given keys, and with
   * neither, nothing changes.
   */
  private void setContainerDoorDirection(@NotNull final XmlRdtMessageWrapper inMessage,
                                         @NotNull final Set<AbstractNaturalKey<? extends IDomainObject>> inContainerKeys,
                                         @NotNull final IEcn4Context inContext) throws XmlRdtStateTransitionException {
    List<XmlRdtContainer> xmlRdtContainerList = inMessage.getContainers();
    if (!xmlRdtContainerList.isEmpty()) {
      setContainerDoorDirection(xmlRdtContainerList, inContext);
      return;
    }
    LocOrientation cheLocOrientation = inMessage.getFirstLocOrientation();
    if (cheLocOrientation == null) {
      return;
    }
    setContainerDoorDirection(cheLocOrientation, inContainerKeys, inContext);

  }

  //This function will be called for a message without XMLRDT container data. CHE location orientation's first value
  //determines the door direction.
  private void setContainerDoorDirection(@NotNull final LocOrientation inLocOrientation,
                                         @NotNull final Set<AbstractNaturalKey<? extends IDomainObject>> inContainerKeys,
                                         @NotNull final IEcn4Context inContext) throws XmlRdtStateTransitionException {
    // Each replica from getContainers is reloaded through getRequiredCurrentVersion in its own
    // read action before its orientation is updated. Every container receives the same
    // orientation.
    List<Container> containers = getContainers(inContainerKeys, inContext);
    if (containers == null || containers.isEmpty()) {
      return;
    }
    final ContainerHandler containerHandler = new ContainerHandler(inContext);
    final EcOperations ecOperations = new EcOperations(inContext);
    for (final Container listCntr : containers) {
      AbstractAction<Container> action  = new AbstractReadAction<Container>(inContext){
        @Override
        protected void run(final ActionResult<Container> inResult) {
          Container tempCntr = containerHandler.getRequiredCurrentVersion(listCntr);
          inResult.setResultValue(tempCntr);
        }
      };
      ActionResult<Container> actionResult = action.execute();
      Container container = actionResult.getResultValue();
      // A missing current version raises UNKNOWN_CONTAINER, naming the replica, and the remaining
      // containers in the list are not processed.
      if (container == null) {
        final XmlRdtError xmlRdtError = XmlRdtError.create(XmlRdtErrorCode.UNKNOWN_CONTAINER, null, listCntr.toString());
        throw new XmlRdtStateTransitionException(xmlRdtError);
      }
      // Called outside the read action, on the current version that the action returned.
      ecOperations.updateContainerLocOrientation(container, inLocOrientation, inContext);
      if (LOGGER.isTraceEnabled()) {
        LOGGER.trace(String.format("Set door direction %s during manual rehandle for container %s", inLocOrientation.name(), container.getEquipmentId()));
      }
    }
  }


  //This will be called when the incoming message contains XMLRDT containers; each XMLRDT container's door direction
  //attribute is translated to an Ec Container door direction.
  private void setContainerDoorDirection(@NotNull final List<XmlRdtContainer> inXmlRdtContainerList,
                                         @NotNull final IEcn4Context inContext) throws XmlRdtStateTransitionException {
    if (inXmlRdtContainerList.isEmpty()) {
      return;
    }

    final ContainerHandler containerHandler = new ContainerHandler(inContext);
    final EcOperations ecOperations = new EcOperations(inContext);
    // Entries without a position or without a door direction are skipped rather than refused.
    for (XmlRdtContainer xmlRdtContainer : inXmlRdtContainerList) {
      XmlRdtContainerPosition xmlRdtContainerPosition = xmlRdtContainer.getPosition();
      if (xmlRdtContainerPosition == null) {
        continue;
      }

      XmlRdtDoorDirection xmlRdtDoorDirection = xmlRdtContainerPosition.getDoorDirection();
      if (xmlRdtDoorDirection == null) {
        continue;
      }
      // The door direction is translated through its XMLRDT string into a LocOrientation, one
      // entry at a time.
      final LocOrientation locOrientation = LocOrientation.fromString(xmlRdtDoorDirection.getXmlRdtString());
      final String equipID = xmlRdtContainer.getEquipmentId();
      // Looks up by exact equipment id only, with no partial-key fallback as in lookupContainer.
      // It covers every container listed in the message, planned or not.
      final ContainerNaturalKey containerNaturalKey = ContainerNaturalKey.get(equipID);
      AbstractAction<Container> action  = new AbstractReadAction<Container>(inContext){
        @Override
        protected void run(final ActionResult<Container> inResult) {
          Container tempCntr = containerHandler.getContainerByNaturalKey(containerNaturalKey);
          Container container = (tempCntr != null)? containerHandler.getRequiredCurrentVersion(tempCntr):null;
          if (container == null) {
            XmlRdtError xmlRdtError = XmlRdtError.create(XmlRdtErrorCode.UNKNOWN_CONTAINER, null, containerNaturalKey.toString());
            // Recorded on the result and raised by throwExceptionIfExists after execute.
            inResult.setException(new XmlRdtStateTransitionException(xmlRdtError));
            return;
          }
          inResult.setResultValue(container);
        }
      };
      ActionResult<Container> actionResult = action.execute();
      actionResult.throwExceptionIfExists();
      Container container = actionResult.getResultValue();
      if (container == null) {
        final XmlRdtError xmlRdtError = XmlRdtError.create(XmlRdtErrorCode.UNKNOWN_CONTAINER, null, containerNaturalKey.toString());
        throw new XmlRdtStateTransitionException(xmlRdtError);
      }
      // Each container gets the orientation from its own XMLRDT entry, unlike the
      // single-orientation variant.
      ecOperations.updateContainerLocOrientation(container, locOrientation, inContext);
      if (LOGGER.isTraceEnabled()) {
        LOGGER.trace(String.format("Set door direction %s during manual rehandle for XMLRDT container %s",
                                   xmlRdtDoorDirection.getXmlRdtString(), equipID));
      }
    }
  }

  /**
   * Shared by every method for the debug and trace output, which is written only when that level
   * is enabled.
   */
  private static final Logger LOGGER = Logger.getLogger(ManualRehandleStateTransitionEvent.class);

}
