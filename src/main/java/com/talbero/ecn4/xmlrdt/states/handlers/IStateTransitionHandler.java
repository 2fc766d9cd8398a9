package com.talbero.ecn4.xmlrdt.states.handlers;

import com.talbero.ecn4.extensions.api.IExtension;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.ecn4.xmlrdt.states.StateMachineException;
import com.talbero.ecn4.xmlrdt.states.post.IStateTransitionPostEvent;
import com.talbero.ecn4.xmlrdt.states.pre.IStateTransitionPreEvent;
import com.talbero.ecn4.xmlrdt.states.transitions.IStateTransitionEvent;

import org.jetbrains.annotations.NotNull;

/**
 * Controls how a transition is run: first the pre event with {@link IStateTransitionPreEvent#preProcess},
 * then the transition with {@link IStateTransitionEvent#perform},
 * then finally the transition post event with {@link IStateTransitionPostEvent#postProcess}.
 */
public interface IStateTransitionHandler
        extends IExtension {

  /**
   * Controls the pre-transition processing for a transition.  This will delegate to the {@link IStateTransitionPreEvent#preProcess} method.
   *
   * @param inTransitionPreEvent The event to receive the preProcess call
   * @param inFrom         The state this is transitioning from.
   * @param inTo           The state this is transitioning to.
   * @param inStateContext The context of the state machine.
   * @throws StateMachineException On state exception
   */
  void preProcess(@NotNull IStateTransitionPreEvent inTransitionPreEvent, @NotNull StateId inFrom, @NotNull StateId inTo, @NotNull IStateContext inStateContext) throws StateMachineException;

  /**
   * Controls the transition processing for a transition.  This will delegate to the {@link IStateTransitionEvent#perform} method.
   *
   * @param inTransitionEvent The event to receive the perform call
   * @param inFrom         The state this is transitioning from.
   * @param inTo           The state this is transitioning to.
   * @param inStateContext The context of the state machine.
   * @throws StateMachineException On state exception
   */
  void perform(@NotNull IStateTransitionEvent inTransitionEvent, @NotNull StateId inFrom, @NotNull StateId inTo, @NotNull IStateContext inStateContext) throws StateMachineException;

  /**
   * Controls the post-transition processing for a transition.  This will delegate to the {@link IStateTransitionPostEvent#postProcess} method.
   *
   * @param inTransitionPostEvent The event to receive the postProcess call
   * @param inFrom         The state this is transitioning from.
   * @param inTo           The state this is transitioning to.
   * @param inStateContext The context of the state machine.
   * @throws StateMachineException On state exception
   */
  void postProcess(@NotNull IStateTransitionPostEvent inTransitionPostEvent, @NotNull StateId inFrom, @NotNull StateId inTo, @NotNull IStateContext inStateContext) throws StateMachineException;

}
