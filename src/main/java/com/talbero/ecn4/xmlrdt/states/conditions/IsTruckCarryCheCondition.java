/*
 * Decides whether any container listed in the message is currently carried by a CHE of TT kind.
 * The context and message come from the state context's request attributes, and a missing CHE
 * element or an empty container list rejects before any model lookup. A read action then goes
 * through the containers in order and follows each one from its active work instruction to its
 * work execution's carry CHE ID, then to that CHE. Any exception captured by the action is
 * rethrown, and its Boolean result becomes the answer.
 */
package com.talbero.ecn4.xmlrdt.states.conditions;

import com.google.common.base.Joiner;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheHandler;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerHandler;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.xmlrdt.impl.StateRequestAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtChe;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtMessageWrapper;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateId;

import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class IsTruckCarryCheCondition extends AbstractStateTransitionCondition {
     @Override
    public boolean accept(@NotNull final StateId inFrom, @NotNull final StateId inTo, @NotNull final IStateContext inStateContext) {

          final IEcn4Context context = (IEcn4Context) inStateContext.getRequestAttribute(StateRequestAttributeKey.CONTEXT);

          // A missing CONTEXT or MESSAGE attribute throws, while a missing CHE element or name
          // below only logs and rejects.
          if (context == null) {
               throw new IllegalArgumentException("inStateContext does not have a valid CONTEXT attribute");
          }
          final XmlRdtMessageWrapper message = (XmlRdtMessageWrapper) inStateContext.getRequestAttribute(StateRequestAttributeKey.MESSAGE);
          if (message == null) {
               throw new IllegalArgumentException("inStateContext does not have a valid MESSAGE attribute");
          }

          final XmlRdtChe xmlChe = message.getChe();
          final CheNaturalKey cheName = message.getCheName();
          if (xmlChe == null || cheName == null) {
               LOGGER.error("message did not contain CHE element");
               return false;
          }
		
          final List<ContainerNaturalKey> containerKeys = message.getContainerIds();

          // With no container IDs, the condition rejects without opening a read action.
          if(containerKeys.isEmpty()){
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(String.format("Standard PDS Lift message for %s does not contain the container ID. Assuming it is not carry underway before lift.", cheName));
                }
                return false;
          }
	
          final ContainerHandler containerHandler = new ContainerHandler(context);
          final CheHandler cheHandler = new CheHandler(context);
          // All model lookups run inside this read action's run method, which reports through
          // inResult; each early return sets the value first, so run always leaves a value.
          final AbstractAction<Boolean> readAction = new AbstractReadAction<Boolean>(context) {
               @Override
               protected void run(final ActionResult<Boolean> inResult) {
                    // The first container that cannot be resolved ends the whole check with false,
                    // even if a later container is carried by a TT. Example: for keys [C1, C2], if
                    // C1 is carried by a non-TT CHE and C2 by a TT, C1 passes on and C2 yields
                    // true; if C1 had no active work instruction, the result would be false
                    // without C2 being examined.
                    for (ContainerNaturalKey naturalKey : containerKeys) {
                         final Container container = containerHandler.getContainerByNaturalKey(naturalKey);
                         if (container == null) {
                              if (LOGGER.isDebugEnabled()) {
                                LOGGER.debug(String.format("container %s not found", naturalKey));
                              }
                              inResult.setResultValue(false);
                              return;
                         }

                         final WorkInstruction workInstruction = container.getActiveWorkInstruction(context);
                         if (workInstruction == null) {
                             LOGGER.error(String.format("container %s has no WI", naturalKey));
                             inResult.setResultValue(false);
                             return;
                         }

                         final WorkExecution workExecution = workInstruction.getWorkExecution();
                          // The carry CHE is found by ID from the work execution, and a lookup
                          // that finds no CHE rejects below.
                          Long carryCheId = workExecution.getCarryCheId();
                            final Che carryChe = cheHandler.getCheByCheID(carryCheId);
                            if(carryChe == null){
                                LOGGER.error(String.format("%s - no che is carry che", naturalKey));


                                inResult.setResultValue(false);
                                return;
                            }

                            // The first carry CHE whose kind passes CheKind.isTT ends the loop
                            // with true.
                            if(CheKind.isTT(carryChe.getCheKind())) {
                                LOGGER.error(String.format("Container %s, Carried by che %s", naturalKey, carryChe.toLogString()));
                               inResult.setResultValue(true);
                               return;                              
                            }
                     }
                      // Reached only when every container was found with a work instruction and a
                      // carry CHE, and none of those CHEs is of TT kind.
                      if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(String.format("%s is NOT carried by a TT ", Joiner.on(", ").join(containerKeys)));
                }
                inResult.setResultValue(false);
              }
          };

          // throwExceptionIfExists runs before the value is read, so a failure inside run
          // propagates instead of being reported as a false result.
          final ActionResult<Boolean> actionResult = readAction.execute();
          actionResult.throwExceptionIfExists();

          final Boolean result = actionResult.getResultValue();
          // A null result value is mapped to false.
          return  result != null ? result : false;

     }


     private static final Logger LOGGER = Logger.getLogger(IsTruckCarryCheCondition.class);
}
