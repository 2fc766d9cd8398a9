package com.talbero.ecn4.xmlrdt.states.exit;

import com.talbero.ecn4.extensions.api.IExtension;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.ecn4.xmlrdt.states.StateMachineException;

import org.jetbrains.annotations.NotNull;

/**
 * This is a simple method to execute an action as a part of an exit call prior to the state exiting the machine.  This
 * will be called with the from and to states.  If it is a self transition then both states will be the same.
 */
public interface IStateExit
        extends IExtension {

  /**
   * Performs processing
   * @param inFrom    The source state
   * @param inTo      The destination
   * @param inStateContext The context of the machine
   * @return True to continue processing, false to halt all further execution.
   * @throws StateMachineException On machine error
   */
  boolean process(@NotNull StateId inFrom, @NotNull StateId inTo, @NotNull IStateContext inStateContext) throws StateMachineException;

}
