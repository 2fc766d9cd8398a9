package com.talbero.ecn4.xmlrdt.states.transitions;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.WorkAssignmentPayloadView;
import com.talbero.ecn4.xmlrdt.impl.StateRequestAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtMessageWrapper;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.ecn4.xmlrdt.states.XmlRdtStateTransitionException;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Dispatches and lifts in one transition, then rebuilds the work assignments for the CHE so the
 * lifted user message reflects the post-lift state.
 */
public class DispatchAndLiftStateTransitionEvent extends AbstractStateTransitionEvent {

  /* (non-Javadoc)
   * @see com.talbero.ecn4.xmlrdt.states.transitions.AbstractStateTransitionEvent#perform(
   * com.talbero.ecn4.xmlrdt.states.StateId,
   * com.talbero.ecn4.xmlrdt.states.StateId,
   * com.talbero.ecn4.xmlrdt.states.IStateContext)
   */
  @Override
  public void perform(final @NotNull StateId inFrom, final @NotNull StateId inTo, 
      final @NotNull IStateContext inStateContext) throws XmlRdtStateTransitionException, RejectedStateTransitionException {
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug( String.format("Performing auto rehandle transition action from [%s] to [%s]", inFrom, inTo));
    }
    // Dispatch first, then lift
    _dispatchStateTransition.perform( inFrom, inTo, inStateContext);
    // The context and message attributes are checked only after dispatch and lift have run, so a
    // missing attribute fails after those changes are already made.
    _liftStateTransition.perform( inFrom, inTo, inStateContext);
    // Get the Ecn4 context
    final IEcn4Context context = (IEcn4Context)inStateContext.getRequestAttribute(StateRequestAttributeKey.CONTEXT); 
    if (context == null) {
      throw new IllegalArgumentException( "State context does not have a valid CONTEXT attribute");
    }
    // Get the original message
    final XmlRdtMessageWrapper contextMessage = (XmlRdtMessageWrapper)inStateContext.getRequestAttribute(StateRequestAttributeKey.MESSAGE);
    if (contextMessage == null) {
      throw new IllegalArgumentException( "State context does not have a valid MESSAGE attribute");
    }
    // Get the che name from he context message tag
    final CheNaturalKey cheName = contextMessage.getCheName();
    // Assertions may be disabled at runtime, so a null CHE name can reach the payload constructor
    // below.
    assert(cheName != null);
    // Re-read the work assignments for the CHE
    final WorkAssignmentPayloadView lifted = new WorkAssignmentPayloadView(cheName, context);
    // Now set the lifted user message
    _liftStateTransition.setLiftedUserMessage( cheName, inStateContext, context, lifted );
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug( String.format("...performed dispatch and auto rehandle transition action from [%s] to [%s]", inFrom, inTo));
    }
  }
  
  /**
   * The state transition event we use to go from planned to dispatched
   */
  private final DispatchStateTransitionEvent _dispatchStateTransition = new DispatchStateTransitionEvent();
  /**
   * The logic that we use to handle a lift message
   */
  private final LiftTransitionEvent _liftStateTransition = new LiftTransitionEvent();
  /**
   * The common logger
   */
  private static final Logger LOGGER = Logger.getLogger(DispatchAndLiftStateTransitionEvent.class);

}
