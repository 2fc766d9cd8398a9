/*
 * Reads the context and the message from the state request attributes. It then runs every lookup
 * and update in a single write action that returns depth-0 replicas of the CHE and the container,
 * and works on the replicated CHE after the action. The container key is stored under
 * REHANDLED_CONTAINER_IDS, so a later getRehandledContainer call for the same CHE takes it from
 * state instead of the message. A LIFT action also records the lifted rehandle message, but only
 * after the write action has succeeded.
 */
package com.talbero.ecn4.xmlrdt.states.transitions;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractWriteAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheHandler;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerHandler;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DomainObjectHandler;
import com.talbero.ecn4.util.DoubleValue;
import com.talbero.ecn4.xmlrdt.impl.StateAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.StateRequestAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtActionType;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtError;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtErrorCode;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtHelper;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtMessageWrapper;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.ecn4.xmlrdt.states.XmlRdtStateTransitionException;

import java.util.Collection;
import java.util.Collections;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * A transition event for doing an immediate rehandle of a container. It:
 * <ul>
 * <li>Resolves the rehandled container; if it cannot be found it throws an exception.</li>
 * <li>Rejects the rehandle if the container is already inventoried by another CHE.</li>
 * <li>Sets the inventoried CHE to the CHE that sent the message and remembers the rehandled container.</li>
 * </ul>
 */
public final class AutoRehandleStateTransitionEvent extends AbstractRehandleStateTransitionEvent {

  private static final Logger LOGGER = Logger.getLogger(AutoRehandleStateTransitionEvent.class);

  /**
   * {@inheritDoc}
   */
  @Override
  public void perform(@NotNull final StateId inFrom, @NotNull final StateId inTo, @NotNull final IStateContext inStateContext)
          throws XmlRdtStateTransitionException {

    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug(String.format("Performing auto rehandle transition action from [%s] to [%s]", inFrom, inTo));
    }

    // Both request attributes are required; a missing one is reported as IllegalArgumentException
    // rather than as an XML RDT error.
    final IEcn4Context context = (IEcn4Context) inStateContext.getRequestAttribute(StateRequestAttributeKey.CONTEXT);
    if (context == null) {
      throw (new IllegalArgumentException("State context does not have a valid CONTEXT attribute"));
    }

    final XmlRdtMessageWrapper message = (XmlRdtMessageWrapper) inStateContext.getRequestAttribute(StateRequestAttributeKey.MESSAGE);
    if (message == null) {
      throw (new IllegalArgumentException("State context does not have a valid MESSAGE attribute"));
    }

    final CheNaturalKey cheName = message.getCheName();
    AbstractAction<DoubleValue<Che, Container>> validateAutoRehandleAction = new AbstractWriteAction<DoubleValue<Che, Container>>(
            context) {
      @Override
      protected void run(final ActionResult<DoubleValue<Che, Container>> inResult)
              throws XmlRdtStateTransitionException {
        CheHandler cheHandler = new CheHandler(context);
        // A message without a CHE name and a name with no matching CHE both end in UNKNOWN_CHE.
        Che che = (cheName != null ? cheHandler.getCheByNaturalKey(cheName) : null);

        if (che == null) {
          XmlRdtError xmlRdtError = XmlRdtError.create(XmlRdtErrorCode.UNKNOWN_CHE, null, cheName);
          throw (new XmlRdtStateTransitionException(xmlRdtError, true));
        }

        // Resolves from stored state first and then from the message; it throws UNKNOWN_CONTAINER
        // when neither yields a known container.
        final Container rehandledContainer = getRehandledContainer(che.getNaturalKey(), message, context);
        final ContainerHandler containerHandler = new ContainerHandler(context);
        // The ownership check and the inventory update use the container returned by
        // getRequiredCurrentVersion, not the one resolved above.
        Container currentRehandledContainer = containerHandler.getRequiredCurrentVersion(rehandledContainer);

        Che inventoriedByChe = currentRehandledContainer.getInventoriedByChe();
        // A container already inventoried by the sending CHE passes, so the same CHE may repeat
        // the rehandle; only a different owner is rejected. For example, a container held by CHE A
        // is rejected when CHE B sends the message.
        if (inventoriedByChe != null && !inventoriedByChe.getNaturalKey().equals(cheName)) {
          throw new XmlRdtStateTransitionException(XmlRdtError.create(XmlRdtErrorCode.CONTAINER_ALREADY_INVENTORIED, null, currentRehandledContainer
                  .getNaturalKey(), inventoriedByChe.getNaturalKey()), true);
        }

        containerHandler.setIsInventoriedByChe(che, currentRehandledContainer);
        // Replaces any stored keys with a one-element list, which getRehandledContainer later
        // reads back as its first entry.
        Collection<ContainerNaturalKey> containerNaturalKeys = Collections.singletonList(currentRehandledContainer.getNaturalKey());
        XmlRdtHelper.setStateAttribute(che.getNaturalKey(), StateAttributeKey.REHANDLED_CONTAINER_IDS, containerNaturalKeys, context);

        DoubleValue<Che, Container> result = new DoubleValue<Che, Container>(DomainObjectHandler.replicate(che, 0), DomainObjectHandler
                .replicate(currentRehandledContainer, 0));
        inResult.setResultValue(result);
      }
    };

    ActionResult<DoubleValue<Che, Container>> actionResult = validateAutoRehandleAction.execute();
    // Any exception from the action is passed to the inherited handleInputException with
    // CANNOT_DO_AUTO_REHANDLE before the result is read.
    this.handleInputException(actionResult, "Error processing auto rehandle request", XmlRdtErrorCode.CANNOT_DO_AUTO_REHANDLE, LOGGER);
    DoubleValue<Che, Container> result = actionResult.getResultValue();

    final Che che = result.getFirst();

    assert (che != null);

    final XmlRdtActionType rdtActionType = message.getActionEnum();
    assert (rdtActionType != null);
    // Only LIFT messages record the lifted rehandle message; other action types end after the
    // inventory update.
    if (XmlRdtActionType.LIFT.equals(rdtActionType)) {
      XmlRdtHelper.setLiftedRehandleMessage(che.getNaturalKey(), inStateContext, context);
    }

    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug(String.format("...performed auto rehandle transition action from [%s] to [%s]", inFrom, inTo));
    }
  }


}
