package com.talbero.ecn4.xmlrdt.states.conditions;

import com.talbero.ecn4.Ecn4Exception;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheHandler;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.RehandleOperations;
import com.talbero.ecn4.model.impl.TbdUnit;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.util.QuadrupleValue;
import com.talbero.ecn4.xmlrdt.impl.StateAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.StateRequestAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtHelper;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtMessageWrapper;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateId;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Checks if re-handle is required or not
 */
public class IsAutoRehandleRequiredCondition extends AbstractStateTransitionCondition {
  /**
   * Checks if re-handle is required or not
   *
   * @param inFrom         - CurentState
   * @param inTo           - Target State
   * @param inStateContext - State context
   * @return - boolean true, when a re-handle is required else false
   */
  @Override
  public boolean accept(@NotNull StateId inFrom, @NotNull StateId inTo, @NotNull IStateContext inStateContext) {
    final IEcn4Context context = (IEcn4Context) inStateContext.getRequestAttribute(StateRequestAttributeKey.CONTEXT);
    assert context != null : "State context does not have a valid CONTEXT attribute";

    final XmlRdtMessageWrapper contextMessage = (XmlRdtMessageWrapper) inStateContext.getRequestAttribute(StateRequestAttributeKey.MESSAGE);
    assert contextMessage != null : "State context does not have a valid MESSAGE attribute";


    // The payload holds the Che, the unit, the containers and the work instructions.
    final QuadrupleValue<Che, TbdUnit, List<Container>, List<WorkInstruction>> payload = XmlRdtHelper.getPayload(contextMessage, context);

    final Che che = payload.getFirst();
    final List<Container> payloadContainers = payload.getThird();
    final List<WorkInstruction> workInstructions = payload.getForth();

    // Containers from the work instructions are added straight into the payload's container list,
    // so that list is changed here.
    for (final WorkInstruction workInstruction : workInstructions) {
        final Container container = workInstruction.getContainer();
        if (container != null) {
            payloadContainers.add(container);
        }
    }


    //
    // Check for rehandle on containers
    //
    return checkContainerRehandles(che, context, payloadContainers);
  }

  /**
   * Checks whether any container on the Che, or else any of the given containers, needs a re-handle
   *
   * @param inChe        - CHE
   * @param inContext    - Ecn4 context
   * @param inContainers - containers used when the Che carries none
   * @return true when a re-handle is required
   */
  private boolean checkContainerRehandles(@NotNull final Che inChe, final IEcn4Context inContext, final List<Container> inContainers) {
    final CheHandler cheHandler = new CheHandler(inContext);


    final AbstractAction<Boolean> readAction = new AbstractReadAction<Boolean>(inContext) {

      @Override
      protected void run(final ActionResult<Boolean> inResult) {
        final Che che = cheHandler.getRequiredCurrentVersion(inChe);
        List<Container> cheContainers = cheHandler.getCheContainers(che);

        // The payload containers are used only when the Che carries none; otherwise they are
        // ignored.
        if (cheContainers.isEmpty() && !inContainers.isEmpty()) {
          cheContainers = inContainers;
        }

        // Defaults to false so an empty container list still yields a value.
        inResult.setResultValue(Boolean.FALSE);

        for (Container container : cheContainers) {
          // Check rehandle for container
            if (checkForRehandle(inContext, inChe, container)) {
            if (LOGGER.isDebugEnabled()) {
              LOGGER.debug("Rehandle Required for :" + container.toLogString());
            }
            inResult.setResultValue(Boolean.TRUE);
            // Stops at the first container needing a re-handle, so only that container is recorded
            // in the state context.
            break;
          }

        }
      }

    };

    ActionResult<Boolean> actionResult = readAction.execute();
    actionResult.throwExceptionIfExists();

    // Unboxed without a null check, relying on the false default set in the run method.
    return actionResult.getResultValue();
  }

  /**
   * Check for re-handles
   *
   * @param inContext         - Ecn4 context
   * @param inChe             - CHE
   * @param inTargetContainter - container to check
   * @return true when the container needs a re-handle
   */
  protected boolean checkForRehandle(@NotNull IEcn4Context inContext, @NotNull Che inChe, @NotNull Container inTargetContainter) {
      RehandleOperations rehandleOperations = new RehandleOperations(inContext);
      Container rehandle;
      try {
          // Checks one container at a time by wrapping it in a one-element list.
          rehandle = rehandleOperations.checkContainerForRehandle(inChe, Arrays.asList(inTargetContainter));
          if (rehandle != null) {
              final Collection<ContainerNaturalKey> containerNaturalKeys = Collections.singletonList(rehandle.getNaturalKey());
              //Set re-handle container details in state context
              XmlRdtHelper.setStateAttribute(inChe.getNaturalKey(), StateAttributeKey.REHANDLED_CONTAINER_IDS, containerNaturalKeys, inContext);
          }
      } catch (Ecn4Exception exp) {
         // A failed check is logged and treated as no re-handle, so the transition continues
         // rather than failing.
         LOGGER.error("Error while checking for rehandles :" + exp);
         rehandle = null;
      }
    return rehandle != null;
  }

  public Logger getLogger() {
    return LOGGER;
  }

  private static final Logger LOGGER = Logger.getLogger(IsAutoRehandleRequiredCondition.class);

}
