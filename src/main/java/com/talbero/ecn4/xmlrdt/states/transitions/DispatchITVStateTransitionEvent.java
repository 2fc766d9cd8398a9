/*
 * Dispatches the next work instruction of the single container named in an XML RDT message to the
 * ITV named in that message. perform reads the context and the message from the state context and
 * insists on exactly one container and an ITV id. readDomaiModelValues then checks the driver CHE,
 * the container, its next work instruction, the ITV's kind and availability, and the move stage,
 * all inside one read action. The read hands back only the ITV natural key and the work
 * instruction's key holder, and perform passes these to DispatcherDelegate outside the read
 * action. Any validation failure stops the transition before dispatch.
 */
package com.talbero.ecn4.xmlrdt.states.transitions;

import com.talbero.ecn4.Ecn4Exception;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheHandler;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerHandler;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DispatcherDelegate;
import com.talbero.ecn4.model.impl.ItvContainerAvailability;
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.ecn4.model.impl.WorkExecutionMoveStage;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.util.DoubleValue;
import com.talbero.ecn4.xmlrdt.impl.StateRequestAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtContainer;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtError;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtErrorCode;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtMessageWrapper;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.ecn4.xmlrdt.states.XmlRdtStateTransitionException;

import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Dispatches the named container's work instruction to an ITV
 * 
 */
public final class DispatchITVStateTransitionEvent extends AbstractStateTransitionEvent {
    
  /* (non-Javadoc)
   * @see com.talbero.ecn4.xmlrdt.states.transitions.AbstractStateTransitionEvent#perform(com.talbero.ecn4.xmlrdt.states.StateId, 
   * com.talbero.ecn4.xmlrdt.states.StateId, com.talbero.ecn4.xmlrdt.states.IStateContext)
   */
  @Override
  public void perform(final @NotNull StateId inFrom, final @NotNull StateId inTo, 
      final @NotNull IStateContext inStateContext) throws XmlRdtStateTransitionException {

    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug( String.format("Peforming dispatch ITV transition action from [%s] to [%s]...", inFrom, inTo));
    }
    // Get the Ecn4 context
    final IEcn4Context context = (IEcn4Context)inStateContext.getRequestAttribute(StateRequestAttributeKey.CONTEXT); 
    if (context == null) {
      // A missing CONTEXT is an unchecked IllegalArgumentException, not an
      // XmlRdtStateTransitionException, and the same is true for a missing MESSAGE below.
      throw new IllegalArgumentException( "State context does not have a valid CONTEXT attribute");
    }
    // Get the original message
    final XmlRdtMessageWrapper message = (XmlRdtMessageWrapper)inStateContext.getRequestAttribute(StateRequestAttributeKey.MESSAGE);
    if (message == null) {
      throw new IllegalArgumentException( "State context does not have a valid MESSAGE attribute");
    }
    // Get the che name from he context message tag
    final CheNaturalKey cheName = message.getCheName();
    // This assert is checked only when assertions are enabled; otherwise a null name goes on to
    // the CHE lookup.
    assert(cheName != null);
    // We expect exactly one container
    final List<XmlRdtContainer> xmlRdtContainers = message.getContainers();
    // Reject if there are no containers
    if (xmlRdtContainers.isEmpty()) {
      // An empty container list is reported as NO_POSITION_SPECIFIED with no further arguments.
      throw new XmlRdtStateTransitionException(
            XmlRdtError.create(
                XmlRdtErrorCode.NO_POSITION_SPECIFIED, null));

    }
    // Get the first one.  
    final XmlRdtContainer firstXmlRdtContainer = xmlRdtContainers.get(0);
    // See if we have more than one  
    if (xmlRdtContainers.size() > 1) {
      // With two or more containers, for example A then B, the error names only A, the first in
      // the message.
      throw new XmlRdtStateTransitionException(
            XmlRdtError.create(
                XmlRdtErrorCode.MORE_THAN_ONE_CONTAINER, null,
                firstXmlRdtContainer.getEquipmentId())); // We include the container that they named first
    }
    // Get the ITV id from the first container
    final String itvID = message.getFirstContainerITVid();
    // See if we have a valid ITV
    if (itvID == null) {
      // A message without an ITV id on its first container is rejected as NO_CHE_SPECIFIED.
      throw new XmlRdtStateTransitionException(
                XmlRdtError.create(
                XmlRdtErrorCode.NO_CHE_SPECIFIED, null), true);
    }
    // Make a super key
    final CheNaturalKey itvName = CheNaturalKey.get(itvID);
    // Now... check everything
    final DoubleValue<CheNaturalKey,IKeyHolder<WorkInstruction>> result = readDomaiModelValues(
            cheName, firstXmlRdtContainer, itvName, context);
    // Pull out the ITV name
    final CheNaturalKey itvNaturalKey = result.getFirst();
    // And the WI we need to dispatch
    final IKeyHolder<WorkInstruction> workInstruction = result.getSecond();
    // Both values come from the read action, which sets its result only after every check has
    // passed.
    assert(itvNaturalKey != null);
    assert(workInstruction != null);
    final DispatcherDelegate dispatcherDelegate = new DispatcherDelegate(context);
    // Now dispatch the container to the ITV
    try {
        // The ITV key used here is the one read back from the domain model, not the one built from
        // the message. The single key holder is wrapped in a one-element list.
        dispatcherDelegate.dispatchWorkInstructionsIgnoreThreadRestrictions(
            itvNaturalKey, 
            Arrays.asList(workInstruction));
    }
    catch (Ecn4Exception ecn4Exception) {
        // A dispatch failure is rethrown as CANNOT_DISPATCH, with the original Ecn4Exception as
        // its cause.
        final String error = String.format("unable to Dispatch %s to %s", itvNaturalKey, workInstruction);
        throw new XmlRdtStateTransitionException(XmlRdtError.create(
                XmlRdtErrorCode.CANNOT_DISPATCH,
                ecn4Exception,
                error));
    }
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug( String.format("...performed complete transition action from [%s] to [%s]", inFrom, inTo));
    }
  }
  
  /**
   * Validates the request against the domain model and returns the pair of ITV natural key and
   * work instruction key holder that perform dispatches. The checks run in a fixed order: driver
   * CHE, container, next work instruction, ITV existence, ITV kind, move stage, then ITV
   * availability. The first check that fails decides which error the caller sees.
   */
  private DoubleValue<CheNaturalKey,IKeyHolder<WorkInstruction>> readDomaiModelValues(
        @NotNull final CheNaturalKey inCheName,
        @NotNull final XmlRdtContainer inXmlRdtContainer,
        @NotNull final CheNaturalKey inITVName,
        @NotNull final IEcn4Context inContext) throws XmlRdtStateTransitionException {
      // Make an action to read and check everything
      final CheHandler cheHandler = new CheHandler(inContext);
      final ContainerHandler containerHandler = new ContainerHandler(inContext);
      // The handlers are created outside the action and captured by it, so all lookups share this
      // context.
      final AbstractAction<DoubleValue<CheNaturalKey,IKeyHolder<WorkInstruction>>> validateDispatchAction = 
          new AbstractReadAction<DoubleValue<CheNaturalKey,IKeyHolder<WorkInstruction>>>(inContext) {
        @Override
        protected void run(ActionResult<DoubleValue<CheNaturalKey,IKeyHolder<WorkInstruction>>> inResult) throws XmlRdtStateTransitionException {
          // Check the driver
          final Che che = cheHandler.getCheByNaturalKey( inCheName );
          // We look up the CHE
          if (che == null) {
           // The driver CHE named in the message must exist before the container or the ITV is
           // looked at.
           throw new XmlRdtStateTransitionException(
                        XmlRdtError.create(
                            XmlRdtErrorCode.UNKNOWN_CHE, null, 
                            inCheName), true);
          }
          // Check the container
          // We look up the container
          final String equipmentID = inXmlRdtContainer.getEquipmentId();
          // The container is looked up by the equipment id given in the message.
          final Container container = containerHandler.getContainerByNaturalKey(ContainerNaturalKey.get(equipmentID));
          if (container == null) {
           throw new XmlRdtStateTransitionException(
                  XmlRdtError.create(
                      XmlRdtErrorCode.UNKNOWN_CONTAINER, null,
                      equipmentID));
          }
          // Get the WI for this container
          final WorkInstruction workInstruction = container.getNextWorkInstruction(inContext);
          
          // A container with no next work instruction cannot be dispatched, so it is reported as
          // CANNOT_DISPATCH with the equipment id.
          if (workInstruction == null) 
          {
              throw new XmlRdtStateTransitionException(
                      XmlRdtError.create(
                          XmlRdtErrorCode.CANNOT_DISPATCH,
                          null, 
                          equipmentID));
          }
          // Check the ITV 
          final Che itv = cheHandler.getCheByNaturalKey(inITVName);
          // We look up the itv
          if (itv == null) {
           throw new XmlRdtStateTransitionException(
                        XmlRdtError.create(
                            XmlRdtErrorCode.UNKNOWN_CHE, null, 
                            inITVName), true);
          }
          // The ITV must be a TT
          if (!CheKind.isTT(itv.getCheKind())) {
              // The ITV must exist and its CHE kind must pass CheKind.isTT, otherwise
              // CANNOT_DISPATCH_NON_ITV is raised with the equipment id and the ITV name, which
              // appears twice.
              throw new XmlRdtStateTransitionException(
                          XmlRdtError.create(
                              XmlRdtErrorCode.CANNOT_DISPATCH_NON_ITV,
                              null, 
                              equipmentID,
                              inITVName,
                              inITVName), true);
          }
          // The WI must not already be underway
          final WorkExecution workExecution = workInstruction.getWorkExecution();
          final WorkExecutionMoveStage moveStage = workExecution.getMoveStageEnum();
          assert(moveStage != null);
          // The stage CARRY_UNDERWAY itself and any later stage are rejected, so only work that
          // has not started carrying can be dispatched.
          if (moveStage.isAfterOrEqual(WorkExecutionMoveStage.CARRY_UNDERWAY)) {
            throw new XmlRdtStateTransitionException(
                        XmlRdtError.create(
                            XmlRdtErrorCode.CANNOT_DISPATCH_ALREADY_UNDERWAY,
                            null, 
                            equipmentID,
                            inITVName), true);
          }
          // Make sure the ITV is able to take a container
          final ItvContainerAvailability itvContainerAvailability = cheHandler.isAbleToBeDispatchedContainer(itv);
          // Any availability other than ABLE_TO_TAKE_CONTAINER is rejected, including null,
          // because equals is called on the constant. The actual availability is included in the
          // error.
          if (!ItvContainerAvailability.ABLE_TO_TAKE_CONTAINER.equals(itvContainerAvailability)) {
            throw new XmlRdtStateTransitionException(
                        XmlRdtError.create(
                            XmlRdtErrorCode.CANNOT_DISPATCH_CHE_NOT_RIGHT_STATE,
                            null, 
                            equipmentID,
                            inITVName,
                            itvContainerAvailability), true);
          }
          // Return the ITV natural key and the workinstruction we decided to dispatch
          final DoubleValue<CheNaturalKey,IKeyHolder<WorkInstruction>> result = 
              new DoubleValue<CheNaturalKey,IKeyHolder<WorkInstruction>> (itv.getNaturalKey(),
                                            workInstruction.getKeyHolder());
          // Keys rather than the domain objects themselves are handed out of the read action, and
          // perform works only with these keys.
          inResult.setResultValue( result );
        }
      };
      // Perform the action
      final ActionResult<DoubleValue<CheNaturalKey,IKeyHolder<WorkInstruction>>> actionResult = validateDispatchAction.execute();
      // See what we've gotten back
      handleInputException(
          actionResult,
          "Error processing completion request", 
          XmlRdtErrorCode.CANNOT_DISPATCH,
          LOGGER);
      // handleInputException has already received the action result together with a message and
      // CANNOT_DISPATCH, so the value is read only after that handling has returned.
      final DoubleValue<CheNaturalKey,IKeyHolder<WorkInstruction>> result = actionResult.getResultValue();
      // Now return it
      return result;        
    }
  /**
   * The common logger
   */
  private static final Logger LOGGER = Logger.getLogger(DispatchITVStateTransitionEvent.class);

}
