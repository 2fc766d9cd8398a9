/*
 * Guards the step after a lift by checking that the slot named in the message's CHE element holds
 * exactly one container. accept never returns true. It returns false when any Che position matches
 * the no-slot pattern, when the CHE element or Che name is missing, when the CHE element has no
 * positions, and when exactly one container is found. Inside a read action it throws
 * XmlRdtStateTransitionException when the slot holds no container or several containers.
 */
package com.talbero.ecn4.xmlrdt.states.conditions;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerHandler;
import com.talbero.ecn4.model.impl.EcOperations;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.xmlrdt.impl.StateRequestAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtChe;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtError;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtErrorCode;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtMessageWrapper;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtPosition;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.ecn4.xmlrdt.states.XmlRdtStateTransitionException;

import java.util.List;
import java.util.regex.Matcher;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Guard condition that checks whether the lift is ambiguous because we can't determine which
 * container was lifted.
 */
public class IsAmbiguousLiftCondition extends AbstractStateTransitionCondition {

  /**
   * Checks the lifted slot of a lift message.
   * <p/>
   * Throws an XmlRdtStateTransitionException when no container or more than one container
   * is found at the lifted slot; otherwise returns false.
   */
  @Override
  public boolean accept(@NotNull StateId inFrom, @NotNull StateId inTo, @NotNull IStateContext inStateContext) {
    final IEcn4Context context = (IEcn4Context) inStateContext.getRequestAttribute(StateRequestAttributeKey.CONTEXT);
    if (context == null) {
      throw new IllegalArgumentException("inStateContext does not have a valid CONTEXT attribute");
    }

    final XmlRdtMessageWrapper message = (XmlRdtMessageWrapper) inStateContext.getRequestAttribute(StateRequestAttributeKey.MESSAGE);

    if (message == null) {
      throw new IllegalArgumentException("inStateContext does not have a valid MESSAGE attribute");
    }
    //
    // Determine whether the request is slotOnly
    //
    final List<XmlRdtPosition> chePositions = message.getChePositions();
    // A single Che position matching EcOperations.NO_SLOT_PATTERN ends the check with false,
    // before the CHE element is examined.
    for ( XmlRdtPosition position : chePositions) {
      Matcher m = EcOperations.NO_SLOT_PATTERN.matcher(position.getPositionName());
      if (m.matches()) {
        return false;
      }
    }

    final XmlRdtChe xmlChe = message.getChe();
    final CheNaturalKey cheName = message.getCheName();

    // Both the CHE element and the Che name are needed. If either is null, only an error is logged
    // and the method falls through to return false.
    if (xmlChe != null && cheName != null) {
      final List<XmlRdtPosition> xmlRdtPositions = xmlChe.getPositions();
      if (xmlRdtPositions.isEmpty()) {
        LOGGER.error("lift message did not contain position elements");
        return false;
      }
      final ContainerHandler containerHandler = new ContainerHandler(context);
      final AbstractAction<Void> readAction = new AbstractReadAction<Void>(context) {
        @Override
        protected void run(final ActionResult<Void> inResult) throws XmlRdtStateTransitionException {
          // Only the first position of the CHE element is used to look up containers, and any
          // further positions are ignored.
          final XmlRdtPosition xmlRdtPosition = xmlRdtPositions.get(0);

          //  find the containers at the lifted slot
          final List<Container> containers = containerHandler.getContainerListFromLocSlot(xmlRdtPosition.getPositionName(), context);
          // Zero containers raise UNKNOWN_CONTAINER_LIFTED naming the first Che position, or
          // CANNOT_DETERMINE_LIFTED when the message has no Che positions to name.
          if (containers.isEmpty()) {
              if (chePositions.isEmpty()) {
                LOGGER.error(String.format("PDS lift on %s has null position", cheName));
                XmlRdtError xmlRdtUserMessage = XmlRdtError.create(XmlRdtErrorCode.CANNOT_DETERMINE_LIFTED, null);
                throw new XmlRdtStateTransitionException(xmlRdtUserMessage, true);
              }
              final XmlRdtPosition position = chePositions.get(0);
              final String positionName = position.getPositionName();
              if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("PDS lift on %s at %s has no container at that slot", cheName, positionName));
              }
              XmlRdtError xmlRdtUserMessage = XmlRdtError.create(XmlRdtErrorCode.UNKNOWN_CONTAINER_LIFTED, null, positionName);
              throw new XmlRdtStateTransitionException(xmlRdtUserMessage, true);
          } else if (containers.size() > 1) {
              final XmlRdtPosition position = chePositions.get(0);
              final String positionName = position.getPositionName();
              if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("PDS lift on %s at %s contains multiple containers: %s",
                  cheName, positionName, Ecn4Util.concatenateNaturalKeys(containers)));
              }
              XmlRdtError xmlRdtUserMessage = XmlRdtError.create(XmlRdtErrorCode.MULTIPLE_CONTAINERS_LIFTED, null, positionName, Ecn4Util.concatenateNaturalKeys(containers));
              throw new XmlRdtStateTransitionException(xmlRdtUserMessage, true);
          }

        }
      };
      // The action has no result value and is executed only for its checks. throwExceptionIfExists
      // surfaces a recorded failure to the caller, and a slot with exactly one container falls
      // through to return false.
      final ActionResult<Void> actionResult = readAction.execute();
      actionResult.throwExceptionIfExists();
    } else {
      LOGGER.error("lift message did not contain CHE element");
    }
    return false;
  }

  private static final Logger LOGGER = Logger.getLogger(IsAmbiguousLiftCondition.class);
}
