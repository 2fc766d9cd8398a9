/*
 * Runs the become-available-and-set-trailer-status transition through one static instance. It then
 * reads the MESSAGE and CONTEXT attributes and refreshes the user messages of the equipment queue
 * that belongs to the message's CHE.
 */
package com.talbero.ecn4.xmlrdt.states.transitions;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.equipment.api.IEquipmentQueue;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.EcOperations;
import com.talbero.ecn4.xmlrdt.impl.StateRequestAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtMessageWrapper;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.ecn4.xmlrdt.states.XmlRdtStateTransitionException;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Becomes available (setting the trailer status) and then refreshes the user messages of the CHE's equipment queue.
 */
public final class BecomeAvailableAndCheckQueueStatusStateTransitionEvent extends AbstractBecomeAvailableStateTransitionEvent {

  /**
   * A single instance, held statically and reused for every perform call.
   */
  private static final BecomeAvailableAndSetTrailerStatusStateTransitionEvent
          BECOME_AVAILABLE_AND_SET_TRAILER_STATUS_STATE_TRANSITION_EVENT = new BecomeAvailableAndSetTrailerStatusStateTransitionEvent();
  private static final Logger LOGGER = Logger.getLogger(BecomeAvailableAndCheckQueueStatusStateTransitionEvent.class);

  @Override
  public void perform(@NotNull final StateId inFrom, @NotNull final StateId inTo, @NotNull final IStateContext inStateContext) throws XmlRdtStateTransitionException {
    // The delegate runs before this method checks the MESSAGE and CONTEXT attributes, so its work
    // is already done when either check throws.
    BECOME_AVAILABLE_AND_SET_TRAILER_STATUS_STATE_TRANSITION_EVENT.perform(inFrom,inTo,inStateContext);
    final XmlRdtMessageWrapper message = (XmlRdtMessageWrapper) inStateContext.getRequestAttribute(StateRequestAttributeKey.MESSAGE);
    if (message == null) {
      throw new IllegalArgumentException("State context does not have a valid MESSAGE attribute");
    } else {
      IEcn4Context context = (IEcn4Context) inStateContext.getRequestAttribute(StateRequestAttributeKey.CONTEXT);
      if (context == null) {
        throw new IllegalArgumentException("State context does not have a valid CONTEXT attribute");
      } else {
        final CheNaturalKey cheName = message.getCheName();
        // A missing CHE name is only logged as an error, and no queue is refreshed.
        if (cheName == null) {
          LOGGER.error("Invalid CHE from message");
        } else {
          EcOperations ecOperations = new EcOperations(context);
          IEquipmentQueue equipmentQueue = ecOperations.getEquipmentQueueFromChe(cheName);
          // A CHE with no equipment queue is not an error; the method just returns.
          if (equipmentQueue == null) {
            return;
          }
          ecOperations.updateEquipmentQueueUserMessagesInContext(equipmentQueue);
        }
      }
    }

  }
}
